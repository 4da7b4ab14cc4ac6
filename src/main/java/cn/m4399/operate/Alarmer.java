package cn.m4399.operate;

import android.app.Activity;
import android.util.Log;

import cn.m4399.operate.support.Logger;

/**
 * Watches the game for the SDK at init. In a debug build it logs every crash, with the thread
 * and the stack trace, before the game's own crash handling runs.
 */
class Alarmer {
    /**
     * Static, so the handler is installed once per process even if init runs again; a second
     * install would log each crash twice.
     */
    private static boolean installed;

    void init(Activity activity, boolean debugEnabled, boolean forCloud) {
        if (!debugEnabled || installed) {
            return;
        }
        installed = true;
        final String scene = activity.getClass().getName() + (forCloud ? " (cloud)" : "");
        // The handler that was in place is kept and called after logging, so the game's own crash
        // handling still runs.
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Logger.e("Crash in thread %s, started from %s:\n%s", thread.getName(), scene,
                        Log.getStackTraceString(error));
                if (next != null) {
                    next.uncaughtException(thread, error);
                }
            }
        });
    }
}
