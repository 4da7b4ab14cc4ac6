/*
 * Horizontal scroll view that forwards scroll changes to a single listener. It has a one-shot
 * switch: after setSuppressNextScroll(true), the next onScrollChanged skips the listener and
 * clears the flag. Later changes reach the listener again.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class VideoEditHorizontalScrollView extends HorizontalScrollView {
    public interface OnScrollChangeListener {
        /**
         * Called for every scroll change that is not suppressed.
         */
        void onScrollChanged(View view, int l, int t, int oldl, int oldt);
    }

    /**
     * Stays set until the next onScrollChanged consumes it, even when no listener is registered.
     */
    private boolean suppressNextScroll;
    private OnScrollChangeListener scrollListener;

    public VideoEditHorizontalScrollView(Context context) {
        super(context);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSuppressNextScroll(boolean suppressNextScroll) {
        this.suppressNextScroll = suppressNextScroll;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public OnScrollChangeListener getOnScrollChangeListener() {
        return scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base call runs first, so the view's own scroll handling happens whether or not the
        // listener is told.
        super.onScrollChanged(l, t, oldl, oldt);
        // When suppression is set, skip the listener for this one scroll change
        if (suppressNextScroll) {
            suppressNextScroll = false;
        } else if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
