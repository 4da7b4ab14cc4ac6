package cn.m4399.operate.support.component.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.AppUtils;

/**
 * The client of an {@link AlWebView} in an SDK page: the page's web addresses load in the view,
 * other schemes go to the app that takes them.
 */
public class AlWebViewClient extends WebViewClient {
    private final Activity activity;
    private final AlWebView webView;

    public AlWebViewClient(Activity activity, AlWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // These stay in the view. Returning false lets the web view load them.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
            return false;
        }
        // Any other scheme, such as tel: or market:, is sent as ACTION_VIEW. When
        // AppUtils.startActivity returns false, loading stops.
        if (!AppUtils.startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
            webView.stopLoading();
        }
        // Non-web urls are never loaded by the view itself.
        return true;
    }
}
