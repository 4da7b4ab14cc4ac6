package cn.m4399.operate.support.component.progress;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/** A turning progress ring in an image view, for a wait of unknown length. */
public class CircleProgress {
    /** @param progress the part of the ring drawn in the colour, in percent (0: a quarter) */
    public static void start(ImageView image, int color, int progress) {
        ProgressPainter.paint(image, color, progress > 0 ? progress : 25);
        RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(1000);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        image.startAnimation(turn);
    }
}
