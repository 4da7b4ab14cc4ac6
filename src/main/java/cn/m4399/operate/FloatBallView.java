/*
 * Draws a square floating-ball icon, optionally with a red dot, and can rotate and slide it partly
 * past one edge according to a progress value. BallBuilder fills a BallTheme with px sizes and a
 * pair of drawables (index 0 normal, 1 checked), and build hands that theme to FloatBall.
 * setProgress, setChecked, setShowDot and setDrawAlpha store their state and invalidate only when
 * it changes. onDraw then reads direction, progress and rotation to transform the canvas before
 * drawing the chosen drawable.
 */
package cn.m4399.operate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.support.ResUtil;

class FloatBallView extends View {

    /**
     * Edge the ball moves toward in onDraw; direction is a package-visible field that other code
     * assigns directly.
     */
    static final int DIRECTION_LEFT = 1;
    static final int DIRECTION_RIGHT = 2;
    static final int DIRECTION_TOP = 3;
    static final int DIRECTION_BOTTOM = 4;
    static final float ZERO = 0.0f;

    /**
     * cos 45°, used to put the dot on the diagonal of the ball.
     */
    private static final float SQRT_HALF = (float) Math.sqrt(0.5f);

    private final Paint paint;

    int direction = DIRECTION_LEFT;
    /**
     * Fraction of half the ball size to shift toward the edge; 0 or less leaves the canvas
     * untransformed.
     */
    private float progress;
    private int rotation;
    private int alpha = 255;

    private boolean checked;
    private boolean showDot;
    /**
     * Reset to false by every setProgress that changes progress; when true with LEFT or TOP, the
     * dot position follows progress.
     */
    private boolean shifted;

    // A group of skin related properties
    final BallTheme theme;

    FloatBallView(Context c, BallTheme theme) {
        super(c);
        this.theme = theme;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(theme.sizes.textSize);
    }

    static BallBuilder builder(Context c) {
        return new BallBuilder(c);
    }

    void setDrawAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    void setChecked(boolean checked) {

        if (checked != this.checked) {
            this.checked = checked;
            invalidate();
        }
    }

    void setShowDot(boolean showDot) {

        if (this.showDot != showDot) {
            this.showDot = showDot;
            invalidate();
        }
    }

    public int getSize() {
        return theme.sizes.ballSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = theme.sizes.ballSize;
        int half = (int) (size / 2f);

        // The pivot and the translation both move by half*progress toward the edge. With size 120,
        // half 60 and progress 0.5 toward LEFT, the pivot is (30, 60) and the ball moves 30 px
        // left; BOTTOM only translates and does not rotate.
        if (progress > ZERO) {
            if (direction == DIRECTION_TOP) {
                canvas.rotate(rotation, half, half * (1.f - progress));
                canvas.translate(0, -half * progress);
            } else if (direction == DIRECTION_LEFT) {
                canvas.rotate(rotation, half * (1.f - progress), half);
                canvas.translate(-half * progress, 0);
            } else if (direction == DIRECTION_RIGHT) {
                canvas.rotate(rotation, half * (1.f + progress), half);
                canvas.translate(half * progress, 0);
            } else {
                canvas.translate(0, half * progress);
            }
        }

        // Picks drawable 1 when checked and drawable 0 otherwise, so the theme needs at least two
        // entries.
        Drawable ball = theme.icons.drawables[checked ? 1 : 0];
        ball.setBounds(0, 0, size, size);
        ball.setAlpha(alpha);
        ball.draw(canvas);

        if (showDot) {
            int radius = theme.sizes.margin;
            paint.setColor(Color.RED);
            // Places the dot on the upper-left diagonal, radius px inside the rim: with half 60
            // and radius 8 this gives 60 - 52 * 0.7071 ≈ 23.2 for both x and y.
            float dotX = half - (half - radius) * SQRT_HALF;
            float dotY = dotX;
            if (shifted && direction == DIRECTION_LEFT) {
                // Moves the dot across the ball as progress grows: at 0 it stays at 23.2, and at 1
                // it becomes 60 + 52 * 0.7071 ≈ 96.8, the mirrored side.
                dotX = half + (radius - half + (half - radius) * 2 * progress) * SQRT_HALF;
            } else if (shifted && direction == DIRECTION_TOP) {
                dotY = half + (radius - half + (half - radius) * 2 * progress) * SQRT_HALF;
            }
            canvas.drawCircle(dotX, dotY, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always a ballSize square, whatever the parent's specs.
        int size = theme.sizes.ballSize;
        setMeasuredDimension(size, size);
    }

    void setProgress(int rotation, float progress) {
        // An unchanged progress returns early, so a new rotation with the same progress is not
        // stored or drawn.
        if (progress == this.progress) {
            return;
        }

        shifted = false;
        this.progress = progress;
        if (rotation != this.rotation) {
            this.rotation = rotation;
        }
        // A negative progress is stored but does not trigger a redraw.
        if (progress >= ZERO) {
            invalidate();
        }
    }

    /**
     * Pixel sizes and icon pair shared by the builder and the view; margin is also the radius of
     * the red dot.
     */
    static class BallTheme {
        class BallSizes {
            int textSize;
            int ballSize;
            int margin;

            int tint;
        }

        final BallSizes sizes;

        class BallIcons {
            Drawable[] drawables;
        }

        final BallIcons icons;

        BallTheme() {
            this.sizes = new BallSizes();
            this.icons = new BallIcons();
        }
    }

    static class BallBuilder {
        private final Context context;

        private final BallTheme theme;

        /**
         * Defaults are a 60 dp ball, 9 sp text, a 4 dp margin, a white tint, and one and the same
         * drawable resource loaded into both icon slots.
         */
        private void applyDefaults() {
            float ONE_DIP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, context.getResources().getDisplayMetrics());
            float ONE_SP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    1, context.getResources().getDisplayMetrics());
            theme.sizes.ballSize = (int) (60f * ONE_DIP);
            theme.sizes.textSize = (int) (9f * ONE_SP);
            theme.sizes.margin = (int) (4f * ONE_DIP);

            theme.sizes.tint = 0xffffffff;

            Drawable[] icons = new Drawable[2];
            icons[0] = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_pop_logo_one_normal"));
            icons[1] = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_pop_logo_one_normal"));

            theme.icons.drawables = icons;
        }

        BallBuilder setTint(int tint) {
            theme.sizes.tint = tint;
            return this;
        }

        /**
         * Reached only through FloatBallView.builder; defaults are applied at once, so build works
         * without any setter.
         */
        private BallBuilder(Context c) {
            this.context = c;
            theme = new BallTheme();
            applyDefaults();
        }

        /**
         * The builder's theme object itself is passed on, so setter calls made on this builder
         * afterwards also change the built ball's theme.
         */
        public FloatBall build() {
            return new FloatBall(this.context, theme);
        }

        /**
         * Types 1 to 3 pick a normal/checked pair; any other type keeps the current pair.
         */
        BallBuilder setIconSet(int type) {
            Drawable[] icons = new Drawable[2];
            if (type == 1) {
                icons[0] = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_pop_logo_two_normal"));
                icons[1] = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_pop_logo_two_hide"));
            } else if (type == 2) {
                icons[0] = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_pop_logo_three_normal"));
                icons[1] = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_pop_logo_two_hide"));
            } else if (type == 3) {
                icons[0] = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_pop_logo_four_normal"));
                icons[1] = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_pop_logo_one_hide"));
            } else {
                icons = theme.icons.drawables;
            }
            theme.icons.drawables = icons;
            return this;
        }
    }
}
