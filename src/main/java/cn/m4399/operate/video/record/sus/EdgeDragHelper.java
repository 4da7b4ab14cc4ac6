/*
 * Moves a floating drag view with the finger and, when the finger lifts, either reports a click or
 * slides the view to the nearer side of its parent. handleTouch takes every touch event of a
 * gesture. A down event resets the gesture state and halts any running slide. Move events shift
 * the view by raw-coordinate deltas once the finger passes the touch slop, and an up event chooses
 * between a click and a snap. The nested scroller drives the slide by posting itself to the view
 * each frame and turning Scroller positions into moveBy deltas.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResUtil;

/**
 * Scroll to one of the edges of the screen on the start/end of touching event accordingly.
 */
class EdgeDragHelper {
    /**
     * Static, so all helpers share the slop read by the constructor that ran last.
     */
    private static int touchSlop;
    private final DragView view;
    private final EdgeScroller scroller;
    private int downX;
    private int downY;
    private int lastX;
    private int lastY;

    /**
     * Set after a click, so the remaining events of that gesture return early until the next down
     * event.
     */
    private boolean released;
    private long downTime;
    private boolean longPressed;
    private boolean moved;

    EdgeDragHelper(DragView view) {
        this.view = view;

        scroller = new EdgeScroller(view);

        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /**
     * Always returns true, so the caller treats every event as consumed.
     */
    boolean handleTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scroller.stopScroll();

            // Raw screen coordinates do not depend on the view's own position, which moveBy
            // changes during the drag.
            lastX = downX =  (int) event.getRawX();
            lastY = downY =  (int) event.getRawY();

            released = false;

            downTime = System.currentTimeMillis();
            longPressed = false;
            moved = false;
        }

        if (released) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Long press is only detected on move events, so a finger that sends no moves and
            // lifts after 500 ms still counts as a click.
            if (System.currentTimeMillis() - downTime > 500) {
                longPressed = true;
            }
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            int dx = x - lastX;
            int dy = y - lastY;
            // lastX and lastY advance even while the finger is inside the slop, so that movement
            // is dropped rather than applied later as one jump.
            lastX = x;
            lastY = y;

            // Slop is measured from the down point, not per event; with a slop of 16, a finger 20
            // px right of where it went down counts as moved.
            boolean hasMoved = Math.max(Math.abs(x - downX), Math.abs(y - downY)) > touchSlop;
            // If out of the bound of view's parent, stop moving.
            if (hasMoved && !isOutOfBounds()) {
                // The bounds test uses the position before this delta, so the step that carries
                // the view past an edge is still applied.
                view.moveBy(dx, dy);

                moved = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!longPressed && !moved) {
                // A plain click is handled at the click position.
                int statusBarHeight = OperateCenter.getInstance().getConfig().isPortrait() ||
                        OperateCenter.getInstance().getConfig().compatNotch()?
                        0 : DeviceUtil.getStatusBarHeight(view.getContext());

                // The x passed is the raw down X minus the view's X, less the status bar height
                // only in landscape without notch compatibility; a down at 150 with the view at
                // 100 and no offset gives 50.
                view.clickAt(downX - view.getViewX()
                        - statusBarHeight);

                released = true;
            } else { // Snapping
                // Any long press or real drag ends in a snap, even when the finger barely moved
                // after the 500 ms mark.
                snapToEdge();
            }
        }

        return true;
    }

    void snapToEdge() {
        scroller.startSnap();
    }

    void stopSnap() {
        scroller.release();
    }

    /**
     * True when the view's top-left lies outside the range that keeps it fully inside the parent,
     * for example an X greater than the parent width minus the view width.
     */
    private boolean isOutOfBounds() {
        int x = view.getViewX();
        int y = view.getViewY();
        return x < 0 || x > view.getParentWidth() - view.getWidth()
                || y < 0
                || y > view.getParentHeight() - view.getHeight();
    }

    /**
     * Animates the snap: startSnap sets up an Android Scroller and posts this runnable, and each
     * run applies the change since the previous frame until the Scroller finishes.
     */
    private static class EdgeScroller implements Runnable {
        private static final int MIN_DURATION = 100; // ms

        private final Scroller scroller;
        private final DragView view;
        private int lastX;
        private int lastY;
        private boolean snapping;

        EdgeScroller(DragView view) {
            scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
            this.view = view;
        }

        void startSnap() {
            int startX = view.getViewX();
            int startY;

            if (!snapping) {
                snapping = true;
            }

            // Cancels any slide in progress, and its posted frame, before the new one is set up.
            stopScroll();

            // This Y start equals lastY below and dy is always 0, so every frame's vertical delta
            // is zero and the slide is horizontal only.
            startY = ResUtil.dpToPx(OperateCenter.getInstance().getConfig().isPortrait() ?
                    41.0F : 21.0F);
            int shift;
            // Scroll to the nearest edge of the screen. Snapping to the left side or the right
            // side.
            if (startX < view.getParentWidth() / 2) {
                // Duration grows by 250 ms per 800 px of distance, with MIN_DURATION as the floor;
                // startX 400 gives 125 ms, while startX 200 gives 62 and so uses 100.
                shift = (int) ((Math.abs(startX) * 1.0f / 800 * 250));
                // The Scroller's X starts at a 12 dp (portrait) or 46 dp inset while lastX
                // restarts at 0, so the deltas sum to that inset minus startX and the view comes
                // to rest at the inset.
                scroller.startScroll(ResUtil.dpToPx(OperateCenter.getInstance().getConfig().isPortrait() ?
                                12.0F : 46.0F),
                        startY, -startX, 0, Math.max(shift, MIN_DURATION));
            } else {
                // The distance to where the view's right edge meets the parent's; with a parent of
                // 1080, a width of 100 and startX 700, dx is 280 and the duration 87 ms, raised to
                // 100.
                int dx = view.getParentWidth() - view.getWidth() - startX;
                shift = (int) ((Math.abs(dx) * 1.0f / 800 * 250));
                scroller.startScroll(0, startY, dx, 0, Math.max(shift, MIN_DURATION));
            }

            view.post(this);

            // run() turns absolute scroller positions into deltas against these, so they must
            // restart for each snap: X at zero, Y at the scroller's fixed start.
            lastX = 0;
            lastY = startY;
        }

        /**
         * After forceFinished, computeScrollOffset returns false, so a frame that still runs stops
         * instead of moving.
         */
        void stopScroll() {
            scroller.forceFinished(true);
            view.removeCallbacks(this);
        }

        void release() {
            stopScroll();
            snapping = false;
        }

        @Override
        public void run() {
            // Each frame moves by the difference from the previous frame's position and reposts
            // itself, one step per frame, until the Scroller reports it is done.
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();

                int dx = x - lastX;
                int dy = y - lastY;

                view.moveBy(dx, dy);
                view.post(this);

                lastX = x;
                lastY = y;
            } else {
                view.removeCallbacks(this);
            }
        }
    }
}
