package cn.m4399.operate.video.record.sus;

import android.content.Context;

/**
 * A view that EdgeDragHelper moves with the finger and snaps to an edge: positions are its window
 * coordinates within the parent (the activity's window).
 */
interface DragView {
    Context getContext();

    void moveBy(int dx, int dy);

    /** A tap at x pixels from the view's left edge. */
    void clickAt(int xInView);

    /**
     * The view's top left corner in the parent, in pixels; moveBy shifts it by dx and dy.
     */
    int getViewX();

    int getViewY();

    int getParentWidth();

    int getParentHeight();

    int getWidth();

    int getHeight();

    boolean post(Runnable action);

    boolean removeCallbacks(Runnable action);
}
