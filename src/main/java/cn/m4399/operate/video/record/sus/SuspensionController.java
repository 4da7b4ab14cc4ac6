/*
 * Puts the floating record control into the game activity's window and keeps its window position
 * in one shared LayoutParams. show starts either the turning icon or a zeroed timer, places the
 * control a quarter of the way down the parent and adds it. hide stops the drag helper's snap, the
 * timer and the animation before removing it. Touches go to EdgeDragHelper, which moves the
 * control through moveBy and reports taps through clickAt. A tap becomes a clip request whose
 * result reaches the listener. The showing flag guards show and hide against repeats.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.container.RecordContainer;

/**
 * The floating record control in the game activity's window: shown with its timer (plain mode)
 * or its turning record icon (clip mode), dragged and snapped to an edge by EdgeDragHelper, and a
 * tap turned into the control's action for the listener.
 */
class SuspensionController extends SuspensionView implements DragView {

    /**
     * Hears each tap's outcome as the result's code and message, and is called on every finger
     * down through onDismissTip.
     */
    interface SuspensionListener {
        void onAction(int action, String tag);

        void onDismissTip();
    }

    private final Activity activity;
    private final SuspensionModel model;
    private final boolean clipMode;
    /**
     * The single source of the window position: moveBy changes x and y, and getViewX and getViewY
     * read them back, so the helper works in the same coordinates the window manager uses.
     */
    private final WindowManager.LayoutParams params = LayoutParamsFactory.create();
    private final EdgeDragHelper dragHelper;
    private SuspensionListener listener;
    /**
     * True from the addView in show until the removal in hide.
     */
    private boolean showing;

    SuspensionController(Activity activity, SuspensionModel model, boolean clipMode) {
        super(activity, model, clipMode);
        this.activity = activity;
        this.model = model;
        this.clipMode = clipMode;
        dragHelper = new EdgeDragHelper(this);
    }

    boolean isShowing() {
        return showing;
    }

    void setListener(SuspensionListener listener) {
        this.listener = listener;
    }

    void show() {
        // A repeated show returns here, so the view is never added to the window twice.
        if (showing) {
            return;
        }
        if (clipMode) {
            startRotation();
        } else {
            // In plain mode the timer text starts at the storage's format of a zero duration
            // before reset.
            model.render.text = RecordContainer.getInstance().storage.formatDuration(0);
            reset();
        }
        // Each show starts a quarter of the parent height down, e.g. y 480 for a 1920 pixel
        // parent; x is not reset, so a later show keeps the last horizontal position.
        params.y = getParentHeight() / 4;
        activity.getWindowManager().addView(this, params);
        // Set only after addView returns, so an addView that throws leaves the controller marked
        // hidden.
        showing = true;
    }

    void hide() {
        if (!showing) {
            return;
        }
        dragHelper.stopSnap();
        // The timer and the turning icon stop with the control.
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        // The view is detached at once, so showing can be cleared right after and a later show may
        // add it again.
        activity.getWindowManager().removeViewImmediate(this);
        showing = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every finger down first asks the listener to dismiss its tip; the drag helper's answer
        // then decides whether the event is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onDismissTip();
        }
        return dragHelper.handleTouch(event);
    }

    @Override
    public void moveBy(int dx, int dy) {
        // Offsets build up in the params even while hidden; the window itself is updated only
        // while attached.
        params.x += dx;
        params.y += dy;
        if (showing) {
            activity.getWindowManager().updateViewLayout(this, params);
        }
    }

    @Override
    public void clickAt(int xInView) {
        // The tap's x within the control goes to requestClip; the result's code becomes the action
        // and its message the tag.
        requestClip(xInView, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (listener != null) {
                    listener.onAction(result.code(), result.message());
                }
            }
        });
    }

    @Override
    public int getViewX() {
        return params.x;
    }

    @Override
    public int getViewY() {
        return params.y;
    }

    @Override
    public int getParentWidth() {
        View decor = activity.getWindow().getDecorView();
        // Before the decor view is laid out its width is 0, so the display width is used instead;
        // getParentHeight does the same for height.
        return decor.getWidth() > 0 ? decor.getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getParentHeight() {
        View decor = activity.getWindow().getDecorView();
        return decor.getHeight() > 0 ? decor.getHeight() : getResources().getDisplayMetrics().heightPixels;
    }
}
