/*
 * Watches the card pay page for its cancel link and turns it into a cancelled payment result for
 * the payment's caller.
 */
package cn.m4399.operate;

import android.webkit.WebView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/** The card pay page's cancel link (ac=cancel): closes the page, the payment is cancelled. */
class PayPageInterceptor implements UrlInterceptor {
    private final PayWebDialog dialog;

    PayPageInterceptor(PayWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean matches(String url) {
        // The text may appear anywhere in the URL, in its path or its query.
        return url.contains("ac=cancel");
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean intercept(WebView view, String url) {
        // The page closes before the caller hears code 1 with the cancelled message, in the same
        // order InquiryCallback uses.
        dialog.dismiss();
        dialog.callback.onResult(dialog.pay.toPayStatus(new AlResult<Void>(1, false,
                ResUtil.string("m4399_pay_status_cancelled_details"))));
        return true;
    }
}
