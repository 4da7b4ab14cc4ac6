package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.support.ResUtil;

/**
 * The broadcast that closes every open window of the user center (the center itself and the
 * dialogs it opened): windows register for {@link #createIntentFilter()} and dismiss themselves
 * when {@link #hide(Activity)} sends it.
 */
public class WindowParamsFactory {
    /**
     * The action carries the package name, so only receivers registered with createIntentFilter
     * match it.
     */
    private static final String ACTION_CLOSE = "cn.m4399.operate.extension.index.ACTION_CLOSE_WINDOWS";

    /**
     * Each call gives a new filter. A window registers with it while it shows.
     */
    public static IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION_CLOSE);
    }

    /** Closes the user center windows opened over the activity. */
    public static void hide(Activity activity) {
        // setPackage keeps the broadcast inside this app, so receivers in other apps never get it.
        activity.sendBroadcast(new Intent(ACTION_CLOSE).setPackage(activity.getPackageName()));
    }

    public static void reset(Activity activity) {
        // Same as hide. Every window of the user center closes.
        hide(activity);
    }

    /** The user center page in the SDK's activity goes back: the windows it opened close. */
    public static void restore(Activity activity) {
        hide(activity);
    }

    public static IntentFilter closeFilter() {
        return createIntentFilter();
    }

    public static void close(Activity activity) {
        hide(activity);
    }

    /** The page's frame around its content: its close icon (m4399_ope_id_iv_close) shows when asked for and closes. */
    public static void setupParent(final Activity activity, View parent, boolean showCloseIcon) {
        // The id is looked up by its resource name. A frame without the icon is left as it is.
        View close = parent.findViewById(ResUtil.id("m4399_ope_id_iv_close"));
        if (close != null) {
            close.setVisibility(showCloseIcon ? View.VISIBLE : View.GONE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(activity);
                }
            });
        }
    }

    /** Closes the user center windows before a recording starts over the activity. */
    public static void apply(Activity activity) {
        hide(activity);
    }

    public static void attach(Activity activity) {
        hide(activity);
    }
}
