package cn.m4399.operate.provider;

import android.os.SystemClock;
import android.view.MotionEvent;

/** The player's touches on the SDK's anti-addiction countdown: when the last one was. */
public class TouchMonitor {
    private long lastTouch;

    /** A countdown starts: it counts as a touch. */
    public void begin() {
        // elapsedRealtime keeps counting through deep sleep and ignores changes to the wall clock.
        lastTouch = SystemClock.elapsedRealtime();
    }

    /**
     * Every touch counts, whatever its action.
     */
    public void onTouch(MotionEvent event) {
        lastTouch = SystemClock.elapsedRealtime();
    }
}
