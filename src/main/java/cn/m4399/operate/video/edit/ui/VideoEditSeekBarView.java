/*
 * Lets the user pick a time span on a scrollable thumbnail strip and read or set a current
 * position inside it. setRange sizes the strip and resets the slider, then defers applyRange to
 * the next onLayout, when widths are known; applyRange places both handles, scrolls to the start
 * and restarts thumbnail loading. Times map linearly to pixels across the snapshot view's width;
 * handle offsets come from layout margins and widths, the current offset from on-screen positions.
 * Handle drags resize the slider, scrolling is pulled back inside it, and the listener hears each
 * accepted position change.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.os.Build;
import android.support.v4.math.MathUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtil;

import java.util.Locale;

public class VideoEditSeekBarView extends LinearLayout {
    /**
     * With maxScale, each 10000 ms of range spans one visible width of the strip, capped at 10
     * widths; see zoomFactor.
     */
    private static final float scaleBase = 10000.0f;
    private static final float maxScale = 10.0f;

    private OnChangedListener changedListener;

    private VideoEditHorizontalScrollView scrollView;
    private FrameLayout contentLayout;
    private RelativeLayout snapshotContainer;
    private TextView timeText;
    private VideoEditSeekBarSnapshotView snapshotView;
    private View slider;
    private FrameLayout startHandle;
    private FrameLayout endHandle;
    private Button currentHandle;

    /**
     * The range is rangeStart to rangeStart + rangeLength ms; zoom is read by clampSliderWidth as
     * a minimum slider duration in ms.
     */
    private int rangeStart;
    private int rangeLength;
    private int zoom;

    /**
     * Set by setRange and consumed by the next onLayout.
     */
    private boolean needsRefresh = false;

    public interface OnChangedListener {
        void onPositionChanged(int currentTime, boolean isDragging);
    }

    public VideoEditSeekBarView(Context context) {
        this(context, null);
    }

    public VideoEditSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(ResUtil.layoutId("m4399_ope_video_edit_view"), this, true);

        // Scrolling.
        scrollView = (VideoEditHorizontalScrollView) findViewById(ResUtil.viewId("m4399_ope_id_hsv_layout"));
        // Contents.
        contentLayout = (FrameLayout) findViewById(ResUtil.viewId("m4399_ope_id_fl_layout"));
        snapshotContainer = (RelativeLayout) findViewById(ResUtil.viewId("m4333_ope_id_rl_layout"));
        timeText = (TextView) findViewById(ResUtil.viewId("m4399_ope_id_tv_time_text"));
        snapshotView = (VideoEditSeekBarSnapshotView) findViewById(ResUtil.viewId("m4399_ope_id_sbsv_snapshot"));
        slider = findViewById(ResUtil.viewId("m4399_ope_id_v_slider"));
        startHandle = (FrameLayout) findViewById(ResUtil.viewId("m4399_ope_id_fl_slider_start"));
        endHandle = (FrameLayout) findViewById(ResUtil.viewId("m4399_ope_id_fl_slider_end"));
        currentHandle = (Button) findViewById(ResUtil.viewId("m4399_ope_id_btn_slider_current"));

        // Touch listeners.
        startHandle.setOnTouchListener(new TouchDragListener() {
            @Override
            protected void onDrag(float diffX, float diffY) {
                if (diffX != 0) {
                    moveStartSlider((int) diffX);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);  // Let slider work.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    VideoEditSeekBarView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollBySmooth(getStartOffset() - getCurrentOffset(), true);
                        }
                    });
                }
                return super.onTouch(v, event);
            }
        });
        // Dragging changes only the slider width; on release the current position is scrolled to
        // the new end.
        endHandle.setOnTouchListener(new TouchDragListener() {
            @Override
            protected void onDrag(float diffX, float diffY) {
                if (diffX != 0) {
                    resizeSlider((int) diffX);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);  // Let slider work.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    VideoEditSeekBarView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollBySmooth(getEndOffset() - getCurrentOffset(), true);
                        }
                    });
                }
                return super.onTouch(v, event);
            }
        });
        scrollView.setOnScrollChangeListener(new VideoEditHorizontalScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(View v, int absoluteScrollX, int absoluteScrollY, int oldScrollX, int oldScrollY) {
                // The correction is measured from the current offset, not the predicted one.
                // Example: offset 100, start 120 and a scroll delta of -10 predict 90, below the
                // start, so the target becomes absoluteScrollX + 20.
                int offset = getCurrentOffset();
                int startOffset = getStartOffset();
                int endOffset = getEndOffset();
                int predictOffset = absoluteScrollX - oldScrollX + offset;
                int needsCorrection = predictOffset < startOffset ?
                        startOffset - offset : predictOffset > endOffset ? endOffset - offset : 0;
                // Scroll back inside the slider if out of bounds, otherwise notify the change.
                if (needsCorrection != 0) {
                    scrollView.smoothScrollTo(absoluteScrollX + needsCorrection, absoluteScrollY);
                    scrollView.smoothScrollTo(absoluteScrollX + needsCorrection, absoluteScrollY);
                } else {
                    notifyChanged(true);
                }
            }
        });
    }

    /**
     * Example: rangeLength 60000 and a 600 px snapshot view put 15000 ms at 150 px; the result
     * truncates toward zero.
     */
    private int relativeTimeToPixel(int time) {
        return (int) ((time / (float) rangeLength) * snapshotView.getWidth());
    }

    private int timeToPixel(int time) {
        return relativeTimeToPixel(time - rangeStart);
    }

    /**
     * Inverse of timeToPixel, also truncating: with the numbers above, offset 150 gives rangeStart
     * + 15000.
     */
    private int offsetToTime(int offset) {
        return rangeStart + (int) ((offset / (float) snapshotView.getWidth()) * rangeLength);
    }

    /**
     * Inner edge of the start handle relative to the snapshot view's left edge; zero means the
     * selection starts at rangeStart. The margin comes from the params, the width from the last
     * layout.
     */
    private int getStartOffset() {
        RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        RelativeLayout.LayoutParams snapshotParams = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        return sliderParams.leftMargin + startHandle.getWidth() - snapshotParams.leftMargin;
    }

    /**
     * Inner edge of the end handle, on the same scale as getStartOffset.
     */
    private int getEndOffset() {
        RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        RelativeLayout.LayoutParams snapshotParams = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        return sliderParams.leftMargin + slider.getWidth() - endHandle.getWidth() - snapshotParams.leftMargin;
    }

    private int getCurrentOffset() {
        // Screen positions include the current scroll, unlike the margin-based start and end
        // offsets, so this value changes as the strip scrolls.
        int[] snapshotPos = new int[2];
        snapshotView.getLocationOnScreen(snapshotPos);

        int[] sliderPos = new int[2];
        currentHandle.getLocationOnScreen(sliderPos);

        // Horizontal distance of the current handle from the snapshot's left edge.
        return sliderPos[0] - snapshotPos[0];
    }

    private String formatTime(int time) {
        // Rounds to the nearest second first. Example: 3725400 ms becomes 3725 s and prints
        // 1:02:05; 65000 ms prints 01:05. The fixed locale keeps the output independent of the
        // device's default locale.
        int seconds = Math.round(time / 1000f);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        seconds = seconds % 60;
        return hours > 0 ?
                String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
    }

    private void updateTimeText() {
        int startTime = getStartTime();
        int endTime = getEndTime();
        int total = endTime - startTime;
        int current = Math.max(getCurrentTime() - startTime, 0); // Show `0` if the current time is behind start time.
        current = Math.min(current, total); // Not past the total.
        timeText.setText(formatTime(current) + "/" + formatTime(total));
    }

    /**
     * For a positive total this comes to a weight of min(total / 10000, 10) in calcContainerWidth.
     * Example: 5000 gives bounded 1 and factor 10000, weight 0.5; 60000 gives 6 and 10000, weight
     * 6; 200000 gives 10 and 20000, weight 10.
     */
    private float zoomFactor(int total) {
        float boundedSeconds = MathUtils.clamp(total / scaleBase, 1, maxScale);
        return Math.max(total / boundedSeconds, 10000);
    }

    /**
     * Reports movement as deltas between successive raw screen coordinates, which do not shift
     * when the dragged handle itself moves. DOWN only records the starting point; actions other
     * than DOWN and MOVE return without updating it.
     */
    private abstract static class TouchDragListener implements OnTouchListener {
        private float touchX;
        private float touchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float moveX = event.getRawX();
            float moveY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    float diffX = moveX - touchX;
                    float diffY = moveY - touchY;
                    if (diffX != 0 || diffY != 0) {
                        onDrag(diffX, diffY);
                    }
                    break;
                default:
                    return true;
            }
            touchX = moveX;
            touchY = moveY;
            return true;
        }

        protected abstract void onDrag(float diffX, float diffY);
    }

    /**
     * Grows or shrinks from the left with the right edge fixed. Example: leftMargin 0, width 300
     * and diffX 50 give width 250 and leftMargin 50. The width is recomputed from the clamped
     * offset, so the right edge stays put even when the offset clamp applies.
     */
    private void moveStartSlider(int diffX) {
        int width = slider.getWidth();
        RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        width = clampSliderWidth(width - diffX);
        // Avoid to move out the bounds of seeker.
        int offset = clampStartOffset(sliderParams.leftMargin + slider.getWidth() - width);
        width = slider.getWidth() + sliderParams.leftMargin - offset;
        sliderParams.width = width;
        sliderParams.leftMargin = offset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sliderParams.setMarginStart(offset);
        }
        slider.setLayoutParams(sliderParams);
        updateTimeText();
    }

    /**
     * Moves only the right edge; a positive diffX widens the slider.
     */
    private void resizeSlider(int diffX) {
        RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        int width = slider.getWidth() + diffX;
        width = clampSliderWidth(width);
        sliderParams.width = width;
        slider.setLayoutParams(sliderParams);
        updateTimeText();
    }

    /**
     * The lowest margin puts the start handle's inner edge on the snapshot's left edge, so
     * getStartOffset cannot go below zero.
     */
    private int clampStartOffset(int startSliderLeft) {
        RelativeLayout.LayoutParams snapshotParams = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        return Math.max(startSliderLeft, snapshotParams.leftMargin - startHandle.getWidth());
    }

    /**
     * Between zoom ms worth of pixels and the full snapshot width, each plus both handles.
     * Example: rangeLength 60000, a 600 px snapshot, zoom 3000 and 40 px handles allow 110 to 680.
     */
    private int clampSliderWidth(int sliderWidth) {
        int limit = startHandle.getWidth() + endHandle.getWidth();
        return Math.min(
                Math.max(sliderWidth, relativeTimeToPixel(zoom) + limit),
                snapshotView.getWidth() + limit);
    }

    /**
     * Example: weight 6, a 1080 px scroll view and 40 px handles give 6 * 1000 + 80 = 6080 px.
     */
    private int calcContainerWidth(int totalDuration) {
        float weight = totalDuration / zoomFactor(totalDuration);
        int startWidth = startHandle.getWidth();
        int endWidth = endHandle.getWidth();
        return (int) (weight * (scrollView.getWidth() - startWidth - endWidth))
                + startWidth + endWidth;
    }

    private void resetStartHandle() {
        RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        // The slider starts at the left edge of its container.
        sliderParams.leftMargin = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sliderParams.setMarginStart(0);
        }
        // Narrowest allowed width.
        sliderParams.width = clampSliderWidth(0);
        slider.setLayoutParams(sliderParams);
    }

    /**
     * True once the end handle no longer maps to the range end, after the truncation in
     * offsetToTime.
     */
    public boolean hasRangeChanged() {
        return getEndTime() != rangeStart + rangeLength;
    }

    public boolean isStartMoved() {
        return getStartTime() != rangeStart;
    }

    public int getStartTime() {
        // The start line of the slider is the start of selected.
        return offsetToTime(getStartOffset());
    }

    public int getEndTime() {
        // The end of the slider is the end of selected.
        return offsetToTime(getEndOffset());
    }

    public int getCurrentTime() {
        // The current line of the slider is the current position.
        return offsetToTime(getCurrentOffset());
    }

    /**
     * Ignores times outside rangeStart to the current end; the pixel delta goes through
     * moveStartSlider, whose width clamp can stop the start short of the requested time.
     */
    public void setStartTime(int time) {
        if (time < rangeStart || time > getEndTime()) {
            return;
        }
        int width = timeToPixel(time);
        moveStartSlider(width - getStartOffset());
    }

    /**
     * Ignores times before the current start or past the range end; the pixel delta goes through
     * resizeSlider and its width clamp.
     */
    public void setEndTime(int time) {
        if (time < getStartTime() || time > rangeStart + rangeLength) {
            return;
        }
        int offset = getEndOffset();
        int width = timeToPixel(time) - offset;
        resizeSlider(width);
    }

    public void setPath(String path) {
        snapshotView.setPath(path);
    }

    /**
     * zoom is stored on every call, but the slider, strip width and snapshot range reset only when
     * start or length differ; the snapshot view gets length as its second argument, so it samples
     * from start across length ms.
     */
    public void setRange(int start, int length, int zoom) {
        this.zoom = zoom;
        boolean dirty = start != rangeStart || length != rangeLength;
        if (dirty) {
            rangeStart = start;
            rangeLength = length;
            resetStartHandle();
            setSnapshotWidth(length);
            needsRefresh = true; // Wait to refresh until layout.
            snapshotView.setRange(start, length);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Pad both sides by half the view width, so either end can scroll to the middle.
        int screenW = r - l;
        int newPadding = screenW / 2;
        contentLayout.setPadding(newPadding, 0, newPadding, 0);
        super.onLayout(changed, l, t, r, b);
        // applyRange needs the widths from this pass, so it runs once per range change; other
        // layouts only refresh the time text.
        if (needsRefresh) {
            applyRange();
            needsRefresh = false;
        } else {
            updateTimeText();
        }
    }

    private void setSnapshotWidth(int totalDuration) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snapshotContainer.getLayoutParams();
        layoutParams.width = calcContainerWidth(totalDuration);
        snapshotContainer.setLayoutParams(layoutParams);
    }

    /**
     * Start is placed before the end because setEndTime rejects times below the current start, and
     * after resetStartHandle the slider is at its narrowest width.
     */
    private void applyRange() {
        // Reset start time.
        setStartTime(rangeStart);
        // Reset end time.
        setEndTime(rangeStart + rangeLength);
        // Move the current position to the start.
        scrollToTime(rangeStart);
        // Update real snapshot.
        snapshotView.restart();
        updateTimeText();
    }

    /**
     * isDragging is true after a handle release and false from scrollToTime.
     */
    private void scrollBySmooth(int diff, boolean isDragging) {
        scrollView.setSuppressNextScroll(true);
        scrollView.scrollBy(diff, 0);
        notifyChanged(isDragging);
    }

    /**
     * Reached for each accepted scroll and after each programmatic scroll; the text is refreshed
     * before the listener is called.
     */
    private void notifyChanged(boolean isDragging) {
        int time = getCurrentTime();
        updateTimeText();
        if (changedListener != null) {
            changedListener.onPositionChanged(time, isDragging);
        }
    }

    public void scrollToTime(int time) {
        // Times outside the range are ignored, and the listener is not notified.
        if (time >= rangeStart && time <= rangeStart + rangeLength) {
            scrollBySmooth(timeToPixel(time) - getCurrentOffset(), false);
        }
    }

    public OnChangedListener getOnChangedListener() {
        return changedListener;
    }

    public void setOnChangedListener(OnChangedListener l) {
        changedListener = l;
    }
}
