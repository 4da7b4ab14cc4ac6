/*
 * Draws a translucent bar near the bottom of the screen in a window of its own, with a close label
 * and icon that switch to a hover color, text and icon while a tracked pointer is over it. A
 * caller calls show, feeds raw pointer coordinates to updateHoverState, reads isInCloseArea, and
 * calls hide to remove the window. The screen size, taken in the constructor and replaced through
 * onSizeChanged, sets both the window's y position and the hit-test rectangle, so the drawn bar
 * and the hover area line up. The attached flag records whether the window manager holds the view,
 * so adds and removals are not repeated.
 */
package cn.m4399.operate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.ResUtil;

class CloseAreaView extends View implements ActivityLayoutObserver.LayoutListener {
    private final Paint paint;
    private final RectF rect;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final Context context;

    /**
     * Screen size in px, used as the measured width, for the window's y position and for the hover
     * bounds.
     */
    private int screenWidth, screenHeight;

    private final Skin skin;

    /**
     * Set only after addView succeeds; show, hide and onSizeChanged all branch on it.
     */
    private boolean attached;
    /**
     * Latest hover result from updateHoverState; onDraw picks the hover or normal styling from it.
     */
    private boolean inCloseArea;

    /**
     * Pixel sizes, colors and label resources, filled once by initSkin during construction.
     */
    private static class Skin {
        class Colors {
            int normalColor;
            int hoverColor;
        }

        final Colors colors;

        class Sizes {
            int width; //px
            int height; //px
            int bottomMargin; //px
            int textSize; //px
            int hoverOffset; //px
        }

        final Sizes sizes;

        class Labels {
            String closeText;
            String closeTextIn;
            Drawable closeIcon;
            Drawable closeIconIn;
        }

        final Labels labels;

        Skin() {
            this.colors = new Colors();
            this.sizes = new Sizes();
            this.labels = new Labels();
        }
    }

    CloseAreaView(Context context) {
        super(context);
        this.context = context;

        this.skin = new Skin();
        initSkin();

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.rect = new RectF();
        this.layoutParams = WindowHelper.createLayoutParams(context);
        // A not-touchable window lets touches pass to whatever lies beneath, so hover is only ever
        // set through updateHoverState from coordinates the caller supplies.
        this.layoutParams.flags = this.layoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> wh = WindowHelper.getScreenSize(context);
        this.screenWidth = wh.first.intValue();
        this.screenHeight = wh.second.intValue();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(skin.sizes.textSize);
    }

    /**
     * Adds the window when it is not attached; when it is already attached, updateLayout(false)
     * returns without changing anything.
     */
    void show() {
        updateLayout(false);
    }

    void hide() {
        // The flag is cleared before removal, so a removal that throws still leaves a later show
        // free to call addView again.
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // The size is stored even while detached, so the next show places the window with the new
        // values.
        screenWidth = w;
        screenHeight = h;
        if (attached) {
            updateLayout(true);
        }
    }

    boolean isInCloseArea() {
        return inCloseArea;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(ResUtil.getColor(ResUtil.colorId("m4399_ope_color_fab_gc_black")));
        paint.setAlpha(179);
        // Corner radius is one eighth of the bar height, e.g. a 120 px bar gives a 15 px radius.
        float radius = skin.sizes.height >> 3;
        float areaWidth = skin.sizes.width;
        // The bar is centered in a view as wide as the screen: a 1080 px view with a 560 px bar
        // spans 260 to 820.
        rect.set((getWidth() - areaWidth) / 2, 0, (getWidth() + areaWidth) / 2, getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setAlpha(255);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int centerY = getHeight() / 2;
        int textSize = skin.sizes.textSize;

        // The ascent is negative and the descent positive, so this baseline centers the glyphs
        // vertically: ascent -22 and descent 6 put the baseline 8 px below centerY.
        int textStartY = (int) (centerY - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f));

        boolean in = inCloseArea;
        Drawable icon = in ? skin.labels.closeIconIn : skin.labels.closeIcon;
        String text = in ? skin.labels.closeTextIn : skin.labels.closeText;

        paint.setColor(in ? skin.colors.hoverColor : skin.colors.normalColor);

        // The paint aligns text at its center, so the text is shifted right by half the text size;
        // a 1080 px view with 28 px text centers it at x 554.
        int w = (textSize + getWidth()) >> 1;
        canvas.drawText(text, w, textStartY, paint);

        int wText = (int) paint.measureText(text);
        // The icon's right edge is where an unshifted centered text would begin, leaving a gap of
        // half the text size before the text; with 1080 px width and 200 px text it ends at 440
        // and is 20 dp wide and 20 dp tall around centerY.
        int iconRight = getWidth() / 2 - wText / 2;
        int iconLeft = iconRight - ResUtil.dipToPx(20f);
        icon.setBounds(iconLeft, centerY - ResUtil.dipToPx(10f), iconRight, centerY + ResUtil.dipToPx(10f));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming width mode is kept, but the spec sizes become the screen width and the skin
        // height, which super.onMeasure then resolves.
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.makeMeasureSpec(screenWidth, wMode);
        int hSize = MeasureSpec.makeMeasureSpec(skin.sizes.height, wMode);
        super.onMeasure(wSize, hSize);
    }

    /**
     * Hit test in screen coordinates. The point is first moved by hoverOffset on both axes, then
     * must lie strictly inside the bar's horizontal span and the window's vertical span. With a
     * 1080x1920 screen, a 560 px bar, a 120 px height and a 46 px margin, x must be in (260, 820)
     * and y in (1754, 1874); raw (500, 1750) with a 60 px offset becomes (560, 1810), which is
     * inside.
     */
    void updateHoverState(int rawX, int rawY) {
        boolean inside = false;
        int offset = skin.sizes.hoverOffset;
        int x = rawX + offset;
        int y = rawY + offset;
        int areaWidth = skin.sizes.width;
        if (x > (screenWidth - areaWidth) / 2
                && x < (screenWidth + areaWidth) / 2
                && y > (screenHeight - this.getHeight() - skin.sizes.bottomMargin)
                && y < screenHeight - skin.sizes.bottomMargin) {
            inside = true;
        }
        // Redraws only when the state flips, not on every move.
        if (inside != inCloseArea) {
            inCloseArea = inside;
            invalidate();
        }
    }

    /**
     * Converts the dp and sp sizes to px once, using the display metrics at construction time;
     * e.g. 60 dp at density 3 is 180 px.
     */
    private void initSkin() {
        float ONE_DIP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, context.getResources().getDisplayMetrics());
        float ONE_SP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                1, context.getResources().getDisplayMetrics());

        skin.colors.normalColor = 0xffffffff;
        skin.colors.hoverColor = ResUtil.getColor(ResUtil.colorId("m4399_color_primary"));

        skin.sizes.height = (int) (60f * ONE_DIP);
        skin.sizes.width = (int) (280f * ONE_DIP);
        skin.sizes.bottomMargin = (int) (23f * ONE_DIP);
        skin.sizes.textSize = (int) (14f * ONE_SP);
        skin.sizes.hoverOffset = (int) (30f * ONE_DIP);

        skin.labels.closeText = ResUtil.getString(ResUtil.stringId("m4399_ope_fab_close_area_content"));
        skin.labels.closeTextIn = ResUtil.getString(ResUtil.stringId("m4399_ope_fab_close_area_content_in"));
        skin.labels.closeIcon = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_ball_rubbish"));
        skin.labels.closeIconIn = ResUtil.getDrawable(ResUtil.drawableId("m4399_ope_ball_rubbish_in"));
    }

    /**
     * wasVisible is false from show and true from onSizeChanged. The window sits at x 0 with its
     * bottom bottomMargin above the screen bottom, e.g. 1920 - 120 - 46 = 1754. A failed addView
     * leaves attached false, so a later show tries again.
     */
    private void updateLayout(boolean wasVisible) {
        if (attached && !wasVisible) {
            return;
        }
        layoutParams.x = 0;
        layoutParams.y = screenHeight - skin.sizes.height - skin.sizes.bottomMargin;
        if (!attached) {
            try {
                windowManager.addView(this, layoutParams);
                attached = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
