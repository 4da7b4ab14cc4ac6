package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A web page in a popup without a frame of its own: its layout's web view is transparent, so the
 * page's content gives the popup its shape.
 */
public class WebPopupDialog extends HtmlDialog {

    public WebPopupDialog(Activity activity, String url, int scheme, AbsDialog.Builder builder) {
        super(activity, url, scheme, builder);
    }
}
