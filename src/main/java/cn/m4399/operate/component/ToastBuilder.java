package cn.m4399.operate.component;

import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.m4399.operate.support.Logger;

import java.lang.reflect.Field;

/**
 * Shows a view as a toast, for any length of time: the toast is shown again every
 * {@link #duration(long)} milliseconds until the time given to {@link #show(long)} has passed.
 */
public class ToastBuilder {
    private View view;
    private int gravity;
    private int style;
    private int width;
    private long duration;

    public static ToastBuilder builder() {
        return new ToastBuilder();
    }

    public ToastBuilder view(View view) {
        this.view = view;
        return this;
    }

    /** Where the toast sits on the screen, a Gravity value. */
    public ToastBuilder gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /** The window animation style of the toast. */
    public ToastBuilder style(int style) {
        this.style = style;
        return this;
    }

    /** The width of the view in pixels. */
    public ToastBuilder width(int width) {
        this.width = width;
        return this;
    }

    /** How often, in milliseconds, the toast is shown again while it lasts. */
    public ToastBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    /** Shows the toast for the given time in milliseconds, then hides it. */
    public void show(long time) {
        FrameLayout frame = new FrameLayout(view.getContext());
        // The frame lets the width apply. addView throws IllegalStateException if the view already
        // has a parent, so a view can be shown only once.
        frame.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Toast toast = new Toast(view.getContext());
        toast.setView(frame);
        toast.setGravity(gravity, 0, 0);
        // Each show lasts a short toast's time; the timer shows it again every duration ms.
        toast.setDuration(Toast.LENGTH_SHORT);
        setAnimation(toast);

        // Ticks start at once and come every duration ms: time 5000 and duration 1000 show the
        // toast about five times. The timer must be created on a thread with a Looper.
        new CountDownTimer(time, duration) {
            @Override
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            @Override
            public void onFinish() {
                // Cancelling hides the toast when the time is up rather than letting the last show
                // run out.
                toast.cancel();
            }
        }.start();
    }

    /** Toast has no public setter for its window animation: it is set on the toast's window params. */
    private void setAnimation(Toast toast) {
        try {
            // mTN and mParams are Toast's internal fields; if they are missing or hidden, the
            // reflection fails and the default animation stays.
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field paramsField = tn.getClass().getDeclaredField("mParams");
            paramsField.setAccessible(true);
            ((WindowManager.LayoutParams) paramsField.get(tn)).windowAnimations = style;
        } catch (Exception e) {
            Logger.warn("Toast keeps its own animation: %s", e);
        }
    }
}
