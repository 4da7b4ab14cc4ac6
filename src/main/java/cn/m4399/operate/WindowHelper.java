package cn.m4399.operate;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * The windows the floating ball's parts put over the game's activity: placed from the top left
 * corner, not taking the key focus, with the screen's size.
 */
class WindowHelper {
    static WindowManager.LayoutParams createLayoutParams(Context context) {
        // TYPE_APPLICATION rides on the game's activity, so no overlay permission is needed.
        // FLAG_NOT_FOCUSABLE leaves key input with the game.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With this gravity, x and y count from the top left corner.
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    /** The screen's width and height in pixels. */
    static Pair<Integer, Integer> getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }
}
