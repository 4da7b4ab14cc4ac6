package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.m4399.operate.support.ResUtil;

import java.lang.ref.WeakReference;

/**
 * Window bookkeeping of the user center: its sizes as the page lays itself out, its loading
 * placeholder, and the one vice window (a second page opened beside the center).
 */
public class WindowHelper {
    /**
     * Held weakly, so a dismissed window never keeps its activity alive; get() may return null at
     * any time after.
     */
    private static WeakReference<Dialog> viceWindow = new WeakReference<>(null);
    private static WeakReference<Dialog> currentDialog = new WeakReference<>(null);
    /** The orientation the current user center was made in. */
    private static int currentOrientation;
    /**
     * True between setShowing(true) and unregisterReceiver; refresh does nothing otherwise.
     */
    private static boolean showing;

    /** Hears display changes (a rotation); subclasses call through to it. */
    public static class DisplayListener implements DisplayManager.DisplayListener {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    }

    /** The user center's window: see-through, over the whole screen, from the top left. */
    public static void initWindow(Window window) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.TOP | Gravity.START);
        fitWindow(window);
    }

    /** Fits the window to the screen as it is now (after a rotation too). */
    public static void fitWindow(Window window) {
        // MATCH_PARENT follows the screen, so the same call fits either orientation.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static void updateWindow(Window window) {
        fitWindow(window);
    }

    public static void setShowing(boolean isShowing) {
        showing = isShowing;
    }

    /** The user center being shown, and the orientation it is laid out for. */
    public static void setCurrentDialog(Dialog dialog) {
        currentDialog = new WeakReference<>(dialog);
        // Read from the dialog's own context, the one shouldRecreate compares with.
        currentOrientation = dialog.getContext().getResources().getConfiguration().orientation;
    }

    /** Whether the screen turned since the current user center was made: it is made anew then. */
    public static boolean shouldRecreate() {
        Dialog dialog = currentDialog.get();
        // With no current dialog, or an undefined saved orientation, nothing is made anew.
        return dialog != null && currentOrientation != Configuration.ORIENTATION_UNDEFINED
                && dialog.getContext().getResources().getConfiguration().orientation != currentOrientation;
    }

    /** Fits the showing user center again, as after a change of its content. */
    public static void refresh(Activity activity) {
        Dialog dialog = currentDialog.get();
        // Only the showing center of this activity with a window is refitted; a dialog of another
        // activity is left alone.
        if (showing && dialog != null && dialog.getOwnerActivity() == activity && dialog.getWindow() != null) {
            fitWindow(dialog.getWindow());
        }
    }

    /** Shows or hides the page's content (m4399_ope_id_content) of the dialog. */
    public static void setContentVisibility(Dialog dialog, int visibility) {
        View content = dialog.findViewById(ResUtil.id("m4399_ope_id_content"));
        if (content != null) {
            content.setVisibility(visibility);
        }
    }

    /** The size of the window's edge outside the user center's panel: a quarter of its width or height. */
    public static int edgeSize(Window window, String which) {
        // Any value but "right" uses the height; a window 1080 wide gives a right edge of 270px.
        return getSize(window, "right".equals(which) ? "width" : "height") / 4;
    }

    /** The dialog is dismissed when the user center windows are closed ({@link WindowParamsFactory#hide}). */
    public static BroadcastReceiver registerReceiver(Activity activity, final Dialog dialog, final String tag) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast arriving after the dialog closed does nothing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        // Registered on the activity, so unregisterReceiver must be given that same activity.
        register(activity, receiver, WindowParamsFactory.createIntentFilter());
        return receiver;
    }

    /** Registers one of the SDK's own receivers, which no other app reaches. */
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED, accepted from API 33, limits the receiver to broadcasts from this
        // app and the system.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiver(Activity activity, BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                // A second unregister throws IllegalArgumentException; catching it lets every
                // dismiss path call this.
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // already unregistered by an earlier dismiss
            }
        }
        // Cleared even when the receiver is null or already gone.
        showing = false;
    }

    public static void registerDisplayListener(Activity activity, DisplayListener listener) {
        DisplayManager manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // Events come on the main thread, so listeners may touch views.
        manager.registerDisplayListener(listener, new Handler(Looper.getMainLooper()));
    }

    public static void unregisterDisplayListener(Activity activity, DisplayListener listener) {
        if (listener != null) {
            ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(listener);
        }
    }

    public static void addDisplayListener(Activity activity, DisplayListener listener) {
        registerDisplayListener(activity, listener);
    }

    public static void removeDisplayListener(Activity activity, DisplayListener listener) {
        unregisterDisplayListener(activity, listener);
    }

    /**
     * A size of the window in pixels: "width" and "height" of the window; "left", the width of the
     * main panel, a portrait phone's width (the short side); "viceWidth", the width beside it that
     * a vice window takes in landscape, or the whole width in portrait, where it covers the main
     * panel.
     */
    public static int getSize(Window window, String which) {
        View decor = window.getDecorView();
        DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        // Before the first layout the decor view measures 0, so the screen's size stands in.
        int width = decor.getWidth() > 0 ? decor.getWidth() : metrics.widthPixels;
        int height = decor.getHeight() > 0 ? decor.getHeight() : metrics.heightPixels;
        // E.g. 2340x1080 in landscape: left 1080, viceWidth 1260; 1080x2340 in portrait: left
        // 1080, viceWidth 1080.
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
                // An unknown name gives 0.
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
        // The weak reference lets a dismissed vice window be collected without clearing it here.
        viceWindow = new WeakReference<>(dialog);
    }

    /** Closes the vice window opened over the activity, if one is showing. */
    public static void closeViceWindow(Activity activity) {
        Dialog vice = viceWindow.get();
        // A vice window over another activity, or one already closed, is left as it is.
        if (vice != null && vice.getOwnerActivity() == activity && vice.isShowing()) {
            vice.dismiss();
        }
    }
}
