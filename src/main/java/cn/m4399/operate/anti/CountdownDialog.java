/*
 * Shows a notice's content in a progress dialog and counts down the notice's duration with a timer
 * that the constructor starts. When elapsed progress reaches that duration, the timer is stopped
 * and the callback receives AlResult.OK. initView applies the notice's dim amount and starts touch
 * monitoring, and every touch the dialog receives is forwarded to that monitor. dismiss waits 800
 * ms, then stops the timer and closes the window.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.CountdownNotice;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.ProgressPainter;

/**
 * 防沉迷组件 - 倒计时窗口
 *
 */
class CountdownDialog extends ProgressDialog {
    /**
     * Supplies the content text, dim amount and countdown duration.
     */
    private final CountdownNotice params;
    /**
     * Null whenever no countdown is running; stopTimer nulls it together with timerListener.
     */
    private TimeMachine timer;
    private ImageView progressImage;
    private TimeMachine.Task timerListener;

    /**
     * 显示进度窗口，倒计时结束后回调 callback
     *
     * @param callback 倒计时结束时的回调
     */
    CountdownDialog(final Activity context, final CountdownNotice params,
                    final ResultCallback<Void> callback) {
        super(context, params.content);
        this.params = params;
        // A zero duration starts no timer, so this dialog then never calls the callback.
        startCountdown(callback);
    }

    @Override
    protected void initView() {
        progressImage = findViewById(ResUtil.viewId("m4399_id_iv_cpb"));

        setDimAmount(params.dimAmount);
        // Touches reaching the dialog are fed to this monitor by onTouchEvent.
        AccountProvider.getInstance().touchMonitor().begin();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AccountProvider.getInstance().touchMonitor().onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, whether focus is gained or lost, and paints the image with
        // the progress colour and 0.
        ProgressPainter.paint(progressImage,
                ResUtil.getColor(ResUtil.colorId("m4399_color_progress")), 0);
    }

    private void setDimAmount(float dimAmount) {
        final Window window = getWindow();
        // The attributes are written back with setAttributes, because changing the fields alone
        // would not apply the new dim amount to the window.
        final WindowManager.LayoutParams lp = window.getAttributes();

        lp.dimAmount = dimAmount;
        window.setAttributes(lp);
    }

    @Override
    public void dismiss() {
        // new Handler() binds to the calling thread's Looper, so dismiss must be called on a
        // thread that has one. The timer is stopped only after the 800 ms delay, so a tick in that
        // window can still fire the callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                CountdownDialog.super.dismiss();
            }
        }, 800);
    }

    private void startCountdown(final ResultCallback<Void> callback) {
        // Starts at most one timer, because a timer that is already running blocks a second start.
        if (timer == null && params.duration != 0) {
            timer = new TimeMachine(1);
            timerListener = new TimeMachine.Task(params.duration) {
                @Override
                public void onTick(boolean isPause, long step, long progress, long total) {
                    if (progress >= duration) {
                        // The timer is stopped before the callback runs, so later ticks cannot
                        // report the result a second time.
                        stopTimer();
                        callback.onResult(AlResult.OK);
                    }
                }
            };
            timer.addTask(timerListener);
            timer.start();
        }
    }

    private void stopTimer() {
        // Safe to call repeatedly, since it does nothing once both fields are null.
        if (timer != null && timerListener != null) {
            timer.cancel();
            timer.removeTask(timerListener);
            timer = null;
            timerListener = null;
        }
    }


}
