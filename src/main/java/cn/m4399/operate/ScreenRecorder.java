package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import cn.m4399.operate.support.AppContext;

/**
 * Screen recording as the user center reaches it: whether the device can record its screen, and
 * the start of a recording, which begins with asking the player's consent to capture the screen.
 */
public class ScreenRecorder {
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    /** Screen capture (MediaProjection) exists from Android 5.0 on. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 21
                && AppContext.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE) != null;
    }

    public static void start(Activity activity) {
        MediaProjectionManager manager =
                (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }
}
