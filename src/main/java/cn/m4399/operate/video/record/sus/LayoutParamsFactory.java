package cn.m4399.operate.video.record.sus;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Window parameters of the views the recording adds over the game's activity: a small panel of
 * that activity's window, placed from its top left corner, that never takes the keyboard focus.
 */
class LayoutParamsFactory {
    static WindowManager.LayoutParams create() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // With TOP | START, params.x and params.y count from the top left corner, as DragView's
        // positions do.
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }
}
