package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.PageListener;

/**
 * A dialog showing a web page: the web view with the id m4399_native_webview in the Builder's
 * layout loads the url, or shows the Builder's content as HTML when the url is empty. A title
 * view m4399_nav_title in the layout shows the Builder's title, or else the page's own title.
 */
public class HtmlDialog extends AbsDialog implements PageListener {
    protected final String url;
    protected AlWebView webView;

    /** The display scheme the callers pass (2, or 0 for the user-centre windows) changes nothing. */
    public HtmlDialog(Activity activity, String url, int scheme, AbsDialog.Builder builder) {
        super(activity, builder);
        this.url = url;
    }

    /** Binds the web view; subclasses add their JavaScript interfaces after calling this. */
    @Override
    protected void initViews() {
        webView = (AlWebView) findViewById(ResUtil.id("m4399_native_webview"));
        setViewText(ResUtil.id("m4399_nav_title"), builder.title);
    }

    /** Loads the page once the views, and the interfaces the subclasses add, are in place. */
    @Override
    protected void initData() {
        if (TextUtils.isEmpty(url)) {
            String html = builder.message == null ? "" : builder.message.toString();
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else {
            webView.load(url, this);
        }
    }

    @Override
    public void onPageFinished(String pageUrl, String title) {
        if (TextUtils.isEmpty(builder.title)) {
            setViewText(ResUtil.id("m4399_nav_title"), title);
        }
    }
}
