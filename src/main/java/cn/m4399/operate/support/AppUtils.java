/*
 * Shows short toasts from any thread and starts activities, reporting a missing handler as false
 * rather than throwing. The id and toast overloads all end in showToast(String), which moves to
 * the main thread when called off it.
 */
package cn.m4399.operate.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class AppUtils {
    /**
     * Created with the main looper at class load, so anything posted here runs on the UI thread,
     * whichever thread posts it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToast(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast shows at once; on any other thread it is posted to MAIN.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            MAIN.post(show);
        }
    }

    public static void showToast(int messageId) {
        showToast(ResUtil.getString(messageId));
    }

    public static void toast(int messageId) {
        showToast(messageId);
    }

    public static void toast(String message) {
        showToast(message);
    }

    /** Starts the activity; false when nothing on the device handles the intent. */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.warn("Nothing handles %s", intent);
            return false;
        }
    }
}
