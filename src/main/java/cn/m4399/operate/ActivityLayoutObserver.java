/*
 * Reports size changes of one activity's content view, and that activity's start, stop and destroy
 * events, to a single listener. The layout listener is attached in the constructor, but nothing is
 * forwarded until register sets the callback. The lifecycle callbacks are application-wide, so
 * each handler compares the incoming activity with the observed one. When the observed activity is
 * destroyed, the listener is notified and then everything is unregistered.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

class ActivityLayoutObserver implements
        Application.ActivityLifecycleCallbacks,
        View.OnLayoutChangeListener {
    private final Activity activity;
    private final View contentView;
    private ActivityListener callback;
    /**
     * Set when the observed activity stops, and cleared by the first resume of a different
     * activity.
     */
    private boolean wasStopped;
    private boolean registered;

    ActivityLayoutObserver(Activity activity) {
        this.activity = activity;
        contentView = activity.findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(this);
    }

    void register(ActivityListener callback) {
        // A second register call is ignored, so the first callback stays in place until
        // unregister.
        if (registered) return;
        registered = true;
        this.callback = callback;

        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (callback == null || activity.isFinishing()) return;
        int screenWidth;
        int screenHeight;
        // Mode 0 reports the view's own size; other modes report its right and bottom edges.
        // Example: left 0, top 72, right 1080, bottom 1920 gives 1080 x 1848 in mode 0 and 1080 x
        // 1920 otherwise.
        if (DeviceUtil.getLayoutMode() == 0) {
            screenWidth = right - left;
            screenHeight = bottom - top;
        } else {
            screenWidth = right;
            screenHeight = bottom;
        }
        callback.onSizeChanged(screenWidth, screenHeight);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (callback != null && activity == this.activity) {
            callback.onStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Another activity came up after the observed one stopped.
        if (wasStopped && callback != null && activity != this.activity) {
            wasStopped = false;
            callback.onVisibilityChanged(true, true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (callback == null || activity != this.activity) return;
        // Visibility is reported before the flag is set and before onStopped.
        callback.onVisibilityChanged(false, true);
        wasStopped = true;
        callback.onStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (callback == null || activity != this.activity) return;
        callback.onDestroyed(activity);
        // Nulls the callback and detaches both listeners, so later events for any activity are
        // dropped.
        unregister();
    }

    void unregister() {
        if (!registered) return;
        registered = false;
        callback = null;

        contentView.removeOnLayoutChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    interface ActivityListener extends LayoutListener {
        void onStopped(Activity activity);
        void onVisibilityChanged(boolean focused, boolean appBacked);
        void onDestroyed(Activity activity);
        void onStarted(Activity activity);
    }

    interface LayoutListener {
        void onSizeChanged(int width, int height);
    }
}
