package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * The bind-phone page over the whole screen. The page reports through "bindPhoneCallback": 1 means
 * bound with the page staying open, 2 bound, any other code ends the page; {@link #result} keeps
 * the last code, 0 while the page reported none.
 */
public class BindPhoneDialog extends HtmlFullScreenDialog {
    /**
     * 0 until the page reports, then the last code it sent.
     */
    public int result;

    public BindPhoneDialog(Activity activity, String title, String url, boolean cancelable) {
        super(activity, url, new AbsDialog.Builder().title(title).cancelable(cancelable));
    }

    @Override
    protected void initViews() {
        super.initViews();
        webView.addJsInterface(new JsInterface(), "bindPhoneCallback");
    }

    private class JsInterface {
        @JavascriptInterface
        public void onResult(int code, String msg) {
            result = code;
            // Code 1 keeps the page open. 2 and every other code dismiss it. msg is not used.
            if (code != 1) {
                dismiss();
            }
        }
    }
}
