package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.support.AppContext;

/**
 * Fits an SDK activity's window to the device screen the way the game's own window is fitted.
 */
public class DeviceUtil {
    /** How a content view's layout gives the screen size: 0, its width and height. */
    public static int getLayoutMode() {
        return 0;
    }

    /**
     * When the game draws into the display cutout (its config's compatNotch), the window may use
     * the cutout area on the short edges too, so SDK pages line up with the game.
     */
    public static void adaptScreen(Activity activity) {
        // The cutout mode exists from API 28 (P); below that the window is left as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && AppContext.getInstance().compatNotch) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // setAttributes is what applies the changed params to the window.
            activity.getWindow().setAttributes(params);
        }
    }

    /** Hides the status bar over the activity's page. */
    public static void applyFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs after the fullscreen flag so a page without a status bar can also draw into the
        // cutout.
        adaptScreen(activity);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the platform has no such dimen, and the height is then 0.
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** The height of the display cutout over the game's window, 0 without one. */
    public static int getCutoutHeight() {
        // Measured on the game's activity held by AccountProvider, not on the SDK page.
        Activity activity = cn.m4399.operate.provider.AccountProvider.getInstance().getActivity();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity == null) {
            return 0;
        }
        View decor = activity.getWindow().getDecorView();
        // Root insets are null while the decor view isn't attached, which gives 0.
        WindowInsets insets = decor.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        // Only the top safe inset, so a cutout on a side edge (landscape) gives 0.
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }
}
