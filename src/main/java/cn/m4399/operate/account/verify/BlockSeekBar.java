/*
 * Turns a drag on the bar into three listener calls: onSlideStart when the thumb is grabbed,
 * onSlide for each progress change and onRelease when it is let go. The bar is its own change
 * listener, and touch can be switched off so the piece cannot be dragged.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** The slider of the puzzle: it tells where the piece is dragged and when it is let go. */
public class BlockSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private OnSlideListener listener;
    private boolean touchable = true;

    public interface OnSlideListener {
        void onSlide(int progress);

        void onRelease();

        void onSlideStart();
    }

    public BlockSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void setListener(OnSlideListener listener) {
        this.listener = listener;
    }

    public void resetProgress(int progress) {
        setProgress(progress);
    }

    public void animateProgress(int progress) {
        // Sets the progress at once, as resetProgress does; onProgressChanged still fires, so the
        // listener's onSlide gets this value even though no user moved the bar.
        setProgress(progress);
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch off the event is not consumed, so no drag starts and none of the listener's
        // calls follow.
        return touchable && super.onTouchEvent(event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            listener.onSlide(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onSlideStart();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onRelease();
        }
    }
}
