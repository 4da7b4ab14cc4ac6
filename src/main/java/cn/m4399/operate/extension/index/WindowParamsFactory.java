package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The broadcast that closes every open window of the user center (the center itself and the
 * dialogs it opened): windows register for {@link #createIntentFilter()} and dismiss themselves
 * when {@link #hide(Activity)} sends it.
 */
public class WindowParamsFactory {
    private static final String ACTION_CLOSE = "cn.m4399.operate.extension.index.ACTION_CLOSE_WINDOWS";

    public static IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION_CLOSE);
    }

    /** Closes the user center windows opened over the activity. */
    public static void hide(Activity activity) {
        activity.sendBroadcast(new Intent(ACTION_CLOSE).setPackage(activity.getPackageName()));
    }

    public static void reset(Activity activity) {
        hide(activity);
    }
}
