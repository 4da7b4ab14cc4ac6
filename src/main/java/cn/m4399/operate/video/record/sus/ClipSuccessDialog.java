/*
 * Shows a top-aligned translucent bubble after a clip succeeds. showDelayed posts its creation 3s
 * later through RecordContainer, and only if the activity is still alive. initView then posts a 3s
 * auto-dismiss, and any scroll gesture dismisses at once. Every dismiss restarts recording when
 * the container is not idle, so closing the bubble resumes capture.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.record.container.RecordContainer;

/**
 * Bubble shown after a successful clip, dismissed after 3s.
 */
class ClipSuccessDialog extends AbsDialog {
    private GestureDetector gestureDetector;
    /**
     * Set by the scroll handler so the pending auto-dismiss does nothing once the user has already
     * closed the bubble.
     */
    private boolean scrolled;

    ClipSuccessDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder
                .layout(ResUtil.layoutId("m4399_record_sus_bubble_clip_success"))
                .width(ResUtil.dimen("m4399_ope_record_dialog_width_big_elevation"))
                .animation(ResUtil.styleId("m4399.Operate.Anim.Record.ClipSuccess"))
                .theme(ResUtil.styleId("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess")));

        setOwnerActivity(activity);
    }

    @Override
    public void dismiss() {
        // Any state other than STATE_IDLE restarts recording on the owner activity before the
        // window goes.
        if (RecordContainer.getInstance().getState() != RecordContainer.STATE_IDLE) {
            RecordContainer.getInstance().startRecord(getOwnerActivity());
        }

        super.dismiss();
    }

    @Override
    protected void onSetupWindow() {
        setupDefaultWindow();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // In portrait on a device with a cutout, the status bar height is added. For example, a
        // 24px status bar puts the bubble 20dp plus 24px from the top.
        int delta = OperateCenter.getInstance().getConfig().isPortrait() && DeviceUtil.getCutoutHeight() != 0
                ? DeviceUtil.getStatusBarHeight(getOwnerActivity())
                : 0;
        params.y = ResUtil.dpToPx(20) + delta;
        window.setAttributes(params);
        window.setGravity(Gravity.TOP);
    }

    @Override
    protected void initView() {
        // Dismiss after 3s unless scrolled or already closed.
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isShowing check keeps a bubble that was closed some other way from being
                // dismissed again.
                if (!scrolled && isShowing()) {
                    dismiss();
                }
            }
        }, 3000);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                ClipSuccessDialog.this.dismiss();
                scrolled = true;
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        // Returning false reports the event as unhandled after the detector has seen it.
        return false;
    }

    /**
     * This is a delayed show. The activity is captured now and may be gone 3s later; then nothing
     * shows.
     */
    static void showDelayed(final Activity activity) {
        // Show after 3s.
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Liveness is checked when the runnable runs, not when it is posted.
                if (ActivityChecker.isAlive(activity)) {
                    new ClipSuccessDialog(activity, new AbsDialog.Builder()).show();
                }
            }
        }, 3000);
    }
}
