package cn.m4399.operate.support.component.webview;

/**
 * Hears when an {@link AlWebView} has finished loading a page.
 */
public interface PageListener {
    /**
     * @param url   the url of the page that finished loading
     * @param title the page's title, as the web view reports it
     */
    void onPageFinished(String url, String title);

    /** The page could not be loaded. */
    default void onError(String errorCode, String description) {
    }
}
