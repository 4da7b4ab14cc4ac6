package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.PageListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * A web page under a navigation bar, shown in a host activity. {@link #builder()} starts it with
 * the url and the title; without a title the bar shows the page's own. Back goes back through the
 * page history down to the start url, then closes the page.
 */
public class HtmlFragment extends AbsFragment implements PageListener {
    private static final String KEY_URL = "HtmlFragment.KEY_URL";
    private static final String KEY_TITLE = "HtmlFragment.KEY_TITLE";

    protected AlWebView webView;
    protected String startUrl;
    private String title;

    public static Builder builder() {
        return new Builder();
    }

    /** Starts a host activity showing an HtmlFragment (or a subclass) with a url and a title. */
    public static class Builder {
        /**
         * A subclass may be set in its place; the default is HtmlFragment itself.
         */
        private Class<? extends HtmlFragment> fragment = HtmlFragment.class;
        private String title;
        private String url;
        private int flags;

        public Builder fragment(Class<? extends HtmlFragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder title(int titleId) {
            return title(ResUtil.getString(titleId));
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** Intent flags for the host activity. */
        public Builder flags(int flags) {
            this.flags = flags;
            return this;
        }

        public void start(Activity activity, Class<? extends Activity> host) {
            AbsActivity.Starter starter = AbsActivity.with(activity, host)
                    .fragment(fragment)
                    .extra(KEY_URL, url)
                    .extra(KEY_TITLE, title);
            // The flags go onto the starter's intent, which is why Starter exposes it.
            starter.intent.addFlags(flags);
            starter.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view is made, so startUrl is set when onViewCreated loads it.
        if (!initArguments()) {
            close();
        }
    }

    /**
     * Reads the url and the title from the arguments.
     *
     * @return whether there is a url to show
     */
    protected boolean initArguments() {
        startUrl = getArguments().getString(KEY_URL);
        title = getArguments().getString(KEY_TITLE);
        // A missing or empty url makes this false; a null title is allowed.
        return !TextUtils.isEmpty(startUrl);
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_ope_support_fragment_html");
    }

    /** Binds the web view and the navigation bar; subclasses add their interfaces after this. */
    @Override
    protected void initView() {
        webView = findView(ResUtil.id("m4399_native_webview"));
        ((TextView) findView(ResUtil.id("m4399_nav_title"))).setText(title);
        findView(ResUtil.id("m4399_nav_return")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavBack();
            }
        });
    }

    /** Loads the start url once the views are bound. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded in onViewCreated, after initView has bound the web view and subclasses their
        // interfaces.
        webView.load(startUrl, this, urlInterceptors());
    }

    /** The interceptors the start url is loaded with; none by default. */
    protected UrlInterceptor[] urlInterceptors() {
        return new UrlInterceptor[0];
    }

    @Override
    public void onPageFinished(String url, String title) {
        // A title from the starter wins; only without one does the page's title show.
        if (TextUtils.isEmpty(this.title)) {
            ((TextView) findView(ResUtil.id("m4399_nav_title"))).setText(title);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Left to the web view, which stops at startUrl; false lets the host close the page.
        return webView.navigateBack(startUrl);
    }

    /** The navigation bar's return button: back, and close when back is not handled. */
    protected void onNavBack() {
        // The return button behaves like the back key, but closes the page itself when nothing
        // handles it.
        if (!onBackPressed()) {
            close();
        }
    }
}
