package cn.m4399.operate.extension.index;

import android.app.Activity;

/** What a full-screen video belongs to: it hears the activity that shows the video come and go. */
public interface FullscreenHost {
    void attach(Activity activity);

    void detach(Activity activity);
}
