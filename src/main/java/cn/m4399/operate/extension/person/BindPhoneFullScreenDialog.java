package cn.m4399.operate.extension.person;

import android.app.Activity;

/**
 * The bind-phone page at a given address, under the page's own title, for flows outside the
 * user center's settings (the coupon check); it reports like {@link BindPhoneDialog}.
 */
public class BindPhoneFullScreenDialog extends BindPhoneDialog {

    public BindPhoneFullScreenDialog(Activity activity, String url) {
        // No title (null), and the back key may leave the page.
        super(activity, null, url, true);
    }
}
