/*
 * Both methods share one main-looper Handler; cancel removes only pending posts of the same
 * Runnable instance.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks later on the main thread. */
public class UiHandler {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable task, long delayMillis) {
        MAIN.postDelayed(task, delayMillis);
    }

    public static void cancel(Runnable task) {
        MAIN.removeCallbacks(task);
    }
}
