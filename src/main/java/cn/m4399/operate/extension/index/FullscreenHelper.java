/*
 * Ties a web view's pause and resume to the activities attached to it. register() subscribes it to
 * the application's activity lifecycle events, and unregister() ends that. attach() and detach()
 * keep the list of attached activities. When an attached activity resumes or pauses, the web view
 * does the same, and a destroyed activity leaves the list.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Application;

import cn.m4399.operate.support.component.LifecycleAdapter;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a web view's page playing while one of the activities attached to it is in front (the
 * user center's, or the one showing its video full screen), and pauses it when they leave.
 */
public class FullscreenHelper extends LifecycleAdapter implements FullscreenHost {
    private final Application application;
    private final AlWebView webView;
    private final List<Activity> attached = new ArrayList<>();
    /**
     * Guards register() and unregister() so the callbacks are added or removed only once.
     */
    private boolean registered;

    public FullscreenHelper(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
    }

    public void register() {
        if (!registered) {
            registered = true;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void unregister() {
        if (registered) {
            registered = false;
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void attach(Activity activity) {
        // The contains check keeps each activity in the list once, so a single detach() removes
        // it.
        if (!attached.contains(activity)) {
            attached.add(activity);
        }
    }

    @Override
    public void detach(Activity activity) {
        attached.remove(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Lifecycle events of activities that are not attached leave the web view alone.
        if (attached.contains(activity)) {
            webView.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (attached.contains(activity)) {
            webView.pause();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroyed activity is dropped even if detach() was never called, so the list does not
        // keep it.
        attached.remove(activity);
    }
}
