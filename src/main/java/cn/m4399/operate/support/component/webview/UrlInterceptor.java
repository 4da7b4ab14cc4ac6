package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over the urls an {@link AlWebView} is about to load: the first interceptor whose
 * {@link #matches(String)} accepts the url handles it.
 */
public interface UrlInterceptor {
    /**
     * @return whether this interceptor handles the url
     */
    boolean matches(String url);

    /**
     * Handles a matched url.
     *
     * @return true to stop the web view from loading the url itself, false to let it load
     */
    boolean intercept(WebView view, String url);
}
