/*
 * Spins the icon about its centre while busy and disables it so taps on it are ignored; stop ends
 * both.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/** The refresh icon of a captcha: it turns while a puzzle loads or an answer is checked. */
public class LoadingView extends ImageView {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        // Makes one full turn every 800 ms at constant speed, repeating until stop clears it;
        // calling start again replaces the running animation.
        RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(800);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        startAnimation(turn);
        setEnabled(false);
    }

    public void stop() {
        clearAnimation();
        setEnabled(true);
    }
}
