package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/** Links of the card pay page that are no web page (an app's scheme) open in their app. */
class PayLinkInterceptor implements UrlInterceptor {
    private final PayWebDialog dialog;

    PayLinkInterceptor(PayWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean matches(String url) {
        return !url.startsWith("http://") && !url.startsWith("https://");
    }

    @Override
    public boolean intercept(WebView view, String url) {
        AppUtils.startActivity(dialog.getOwnerActivity(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The link is reported as handled.
        return true;
    }
}
