package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.PageListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * A dialog showing a web page: the web view with the id m4399_native_webview in the Builder's
 * layout loads the url, or shows the Builder's content as HTML when the url is empty. A title
 * view m4399_nav_title in the layout shows the Builder's title, or else the page's own title.
 */
public class HtmlDialog extends AbsDialog implements PageListener {
    protected final String url;
    protected AlWebView webView;
    /** The layout's view shown when the page fails to load (m4399_webview_error_view), if it has one. */
    protected View errorView;
    /**
     * Kept after creation so subclasses can reach the inflated layout.
     */
    protected View contentView;

    /** The display scheme the callers pass (2, or 0 for the user-centre windows) changes nothing. */
    public HtmlDialog(Activity activity, String url, int scheme, AbsDialog.Builder builder) {
        super(activity, builder);
        this.url = url;
    }

    @Override
    protected View createContentView() {
        contentView = super.createContentView();
        return contentView;
    }

    /** Binds the web view; subclasses add their JavaScript interfaces after calling this. */
    @Override
    protected void initViews() {
        // Found here, which runs before initData, so the web view exists when the page loads.
        webView = findViewById(ResUtil.id("m4399_native_webview"));
        errorView = findViewById(ResUtil.id("m4399_webview_error_view"));
        // An unset title leaves the view for onPageFinished to fill with the page's title.
        setViewText(ResUtil.id("m4399_nav_title"), builder.title);
        initWebView();
    }

    /** Sets the web view up before the page loads. */
    protected void initWebView() {
    }

    /** The urls the page goes to that the dialog takes over; null for none. */
    protected UrlInterceptor[] interceptors() {
        return null;
    }

    /** Shows the error view in place of the page. */
    @Override
    public void onError(String errorCode, String description) {
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /** Loads the page once the views, and the interfaces the subclasses add, are in place. */
    @Override
    protected void initData() {
        if (TextUtils.isEmpty(url)) {
            // Without a url, the Builder's message is the page; a null message shows an empty
            // page.
            String html = builder.message == null ? "" : builder.message.toString();
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            UrlInterceptor[] interceptors = interceptors();
            // A null from interceptors() becomes an empty array.
            webView.load(url, this, interceptors == null ? new UrlInterceptor[0] : interceptors);
        }
    }

    @Override
    public void onPageFinished(String pageUrl, String title) {
        // Only when the Builder gave no title, so a set title is never overwritten.
        if (TextUtils.isEmpty(builder.title)) {
            setViewText(ResUtil.id("m4399_nav_title"), title);
        }
    }
}
