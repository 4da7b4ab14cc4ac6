package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.AppContext;

import org.json.JSONObject;

import java.util.Map;

/**
 * The SDK's web view: JavaScript on, the SDK's user agent appended to the default one, urls the
 * page navigates to offered to {@link UrlInterceptor}s first, and the end of each page load told
 * to a {@link PageListener}. It also calls page functions from Java.
 */
public class AlWebView extends WebView {
    private PageListener pageListener;
    /**
     * Starts empty so that shouldOverrideUrlLoading can loop before any load() call.
     */
    private UrlInterceptor[] interceptors = new UrlInterceptor[0];

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // AppContext must already be initialised when the view is built.
        settings.setUserAgentString(settings.getUserAgentString() + " " + AppContext.getInstance().userAgent);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Order matters: only the first interceptor that matches is asked, and its answer
                // is returned as it is.
                for (UrlInterceptor interceptor : interceptors) {
                    if (interceptor.matches(url)) {
                        return interceptor.intercept(view, url);
                    }
                }
                // No match: the web view loads the url itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pageListener != null) {
                    pageListener.onPageFinished(url, view.getTitle());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error code is one of WebViewClient's ERROR_ constants, passed on as text.
                if (pageListener != null) {
                    pageListener.onError(String.valueOf(errorCode), description);
                }
            }
        });
    }

    /** A web view of its own, in no layout. */
    public AlWebView(Context context) {
        this(context, null);
    }

    /**
     * Loads the url with the headers, in no layout: the listener hears a page that failed, the
     * interceptors get the urls the page goes to.
     */
    public void open(String url, Map<String, String> headers, final WebErrorListener listener,
                     UrlInterceptor[] interceptors) {
        // Finished pages are ignored here. Failed pages go to the listener, which must not be null
        // when an error comes.
        this.pageListener = new PageListener() {
            @Override
            public void onPageFinished(String url, String title) {
            }

            @Override
            public void onError(String errorCode, String description) {
                listener.onError(errorCode, description);
            }
        };
        // The array is kept, not copied.
        this.interceptors = interceptors;
        loadUrl(url, headers);
    }

    /** Stops the page and frees the web view. */
    public void dispose() {
        // The view must not be used after destroy().
        stopLoading();
        destroy();
    }

    /**
     * Loads the url; the listener hears each finished page and the interceptors, in order, get
     * the urls the page navigates to. A later call replaces both.
     */
    public void load(String url, PageListener listener, UrlInterceptor... interceptors) {
        this.pageListener = listener;
        // With no interceptors the varargs give an empty array, so every url loads in the view.
        this.interceptors = interceptors;
        loadUrl(url);
    }

    /** Loads the url, the listener and interceptors staying as they are. */
    public void load(String url) {
        loadUrl(url);
    }

    /** Loads the url again, as after a failed load. */
    public void reload(String url) {
        // Same as load(url); it keeps the current listener and interceptors.
        loadUrl(url);
    }

    /** The page shows over the window behind it where it has no background of its own. */
    public void prepare() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /** Settings for pages that lay out for the device and play media by themselves. */
    public void applySettings() {
        WebSettings settings = getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Lets pages start audio and video without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    /** Runs the script in the page on the main thread; the callback, if any, gets its value. */
    public void evaluateJs(final String script, final ValueCallback<String> callback) {
        // Always posted, even from the main thread, so the script runs after the current message.
        // evaluateJavascript must be called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, callback);
            }
        });
    }

    /** The web view's chrome client, for the page's progress and full-screen views. */
    public static class ChromeClient extends WebChromeClient {
        protected final AlWebView webView;

        public ChromeClient(AlWebView webView) {
            this.webView = webView;
        }
    }

    /** Exposes the object's {@code @JavascriptInterface} methods to pages under the name. */
    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object object, String name) {
        addJavascriptInterface(object, name);
    }

    /** Hands the page's downloads to the listener. */
    public void setDownloader(DownloadListener downloader) {
        setDownloadListener(downloader);
    }

    public String getUserAgent() {
        return getSettings().getUserAgentString();
    }

    /**
     * Goes one page back, unless the web view shows the start page or has no history.
     *
     * @return whether it went back
     */
    public boolean navigateBack(String startUrl) {
        // getUrl() must equal startUrl exactly. A start page reached by a redirect to another url
        // still goes back.
        if (canGoBack() && !TextUtils.equals(getUrl(), startUrl)) {
            goBack();
            return true;
        }
        return false;
    }

    /**
     * Calls the page function with the arguments: numbers and booleans as they are, everything
     * else as a JavaScript string.
     */
    public void callJs(String function, Object... args) {
        // Example: callJs("f", 1, "a\"b", null) gives javascript:f(1,"a\"b",null).
        StringBuilder script = new StringBuilder("javascript:").append(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            Object arg = args[i];
            // A null argument becomes JavaScript's null.
            if (arg == null || arg instanceof Number || arg instanceof Boolean) {
                script.append(arg);
            } else {
                // quote() wraps the text in double quotes and escapes quotes, backslashes and
                // control characters, so the text cannot end the argument.
                script.append(JSONObject.quote(arg.toString()));
            }
        }
        loadJs(script.append(')').toString());
    }

    /**
     * Runs a "javascript:" url on the main thread, so it may be called from the page's
     * JavaScript interfaces too.
     */
    public void loadJs(final String script) {
        // Always posted, so a call from a JavaScript interface thread reaches the web view on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadUrl(script);
            }
        });
    }
}
