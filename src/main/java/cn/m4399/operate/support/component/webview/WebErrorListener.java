package cn.m4399.operate.support.component.webview;

/** Hears that an {@link AlWebView}'s page failed to load. */
public interface WebErrorListener {
    /**
     * code is the web view's error code as text; desc is its description.
     */
    void onError(String code, String desc);
}
