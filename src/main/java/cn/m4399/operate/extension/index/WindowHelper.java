package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import cn.m4399.operate.support.ResUtil;

import java.lang.ref.WeakReference;

/**
 * Window bookkeeping of the user center: its sizes as the page lays itself out, its loading
 * placeholder, and the one vice window (a second page opened beside the center).
 */
public class WindowHelper {
    private static WeakReference<Dialog> viceWindow = new WeakReference<>(null);

    /**
     * A size of the window in pixels: "width" and "height" of the window; "left", the width of the
     * main panel, a portrait phone's width (the short side); "viceWidth", the width beside it that
     * a vice window takes in landscape, or the whole width in portrait, where it covers the main
     * panel.
     */
    public static int getSize(Window window, String which) {
        View decor = window.getDecorView();
        DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        int width = decor.getWidth() > 0 ? decor.getWidth() : metrics.widthPixels;
        int height = decor.getHeight() > 0 ? decor.getHeight() : metrics.heightPixels;
        int left = Math.min(width, height);
        switch (which) {
            case "width":
                return width;
            case "height":
                return height;
            case "left":
                return left;
            case "viceWidth":
                return width > height ? width - left : width;
            default:
                return 0;
        }
    }

    public static void hideWindow(Activity activity) {
        WindowParamsFactory.hide(activity);
    }

    /** Shows or hides the mask that covers the user center until its page is loaded. */
    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        View placeholder = dialog.findViewById(ResUtil.id("m4399_ope_id_placeholder"));
        if (placeholder != null) {
            placeholder.setVisibility(visibility);
        }
    }

    /** Remembers the vice window being shown; a new one replaces it. */
    public static void setViceWindow(Dialog dialog) {
        viceWindow = new WeakReference<>(dialog);
    }

    /** Closes the vice window opened over the activity, if one is showing. */
    public static void closeViceWindow(Activity activity) {
        Dialog vice = viceWindow.get();
        if (vice != null && vice.getOwnerActivity() == activity && vice.isShowing()) {
            vice.dismiss();
        }
    }
}
