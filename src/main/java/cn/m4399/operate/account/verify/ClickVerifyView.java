/*
 * Collects three taps on the captcha picture in the picture's 544 px coordinates and passes a copy
 * of them to the listener at the third. Further taps are ignored until reset.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The click-points captcha's picture: each tap is a point on the 544 px wide picture; after the
 * third the points go to the listener.
 */
public class ClickVerifyView extends ImageView {
    static final int POINTS = 3;
    private final List<Pair<Integer, Integer>> points = new ArrayList<>();
    private OnSelectListener listener;

    public interface OnSelectListener {
        void onSelect(List<Pair<Integer, Integer>> points);
    }

    public ClickVerifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void reset() {
        points.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && points.size() < POINTS) {
            // For example, a view 272 px wide gives scale 2, so a tap at (100.4, 50.2) becomes
            // (201, 100); y uses the same factor as x.
            float scale = 544f / getWidth();
            points.add(Pair.create(Math.round(event.getX() * scale), Math.round(event.getY() * scale)));
            if (points.size() == POINTS && listener != null) {
                listener.onSelect(new ArrayList<>(points));
            }
        }
        // Consuming every event, ACTION_DOWN included, is what lets the matching ACTION_UP reach
        // this view.
        return true;
    }
}
