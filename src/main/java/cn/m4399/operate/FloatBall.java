package cn.m4399.operate;

import android.content.Context;

/** The floating ball the controller shows over the game, drawn in the builder's theme. */
class FloatBall extends FloatBallView {
    FloatBall(Context c, BallTheme theme) {
        // Adds nothing to FloatBallView; the controller holds the ball by this type.
        super(c, theme);
    }
}
