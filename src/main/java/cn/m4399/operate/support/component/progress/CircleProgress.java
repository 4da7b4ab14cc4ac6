package cn.m4399.operate.support.component.progress;

import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtil;

/** A turning progress ring in an image view, for a wait of unknown length. */
public class CircleProgress {
    /** @param progress the part of the ring drawn in the colour, in percent (0: a quarter) */
    public static void start(ImageView image, int color, int progress) {
        // A progress of zero or less draws a quarter ring (25 percent), so the turning ring stays
        // visible.
        ProgressPainter.paint(image, color, progress > 0 ? progress : 25);
        image.startAnimation(AnimationUtils.loadAnimation(image.getContext(), ResUtil.animId("m4399_ope_rotate_refresh")));
    }
}
