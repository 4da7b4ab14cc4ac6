/*
 * Draws the floating record button as a rounded bar. In record mode it shows an elapsed-time
 * counter with a run or stop icon; in clip mode it shows a rotating record icon beside a menu
 * icon. build fills a SuspensionModel with dp-based geometry, drawables and a bitmap, and wraps it
 * in a SuspensionController. A one-second scheduled executor updates the timer text, and
 * ObjectAnimators drive the rotate, progress, scale and expand properties through the matching
 * setters. requestClip turns a tap's x position and the current state into an action code for a
 * ResultCallback.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class SuspensionView extends View {
    /**
     * Mutable geometry and render state shared with SuspensionController; build replaces the model
     * passed to the constructor.
     */
    static class SuspensionModel {
        final LayoutState layout = new LayoutState();
        final RenderState render = new RenderState();

        static class RenderState {
            Drawable[] drawables;
            Bitmap bitmap;
            String text;
            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            Matrix matrix = new Matrix();
            AnimatorSet animatorSet = new AnimatorSet();
        }

        static class LayoutState {
            int width;
            int height;
            int centerX;
            int radius;
            int iconSize;
            int padding;
            float textSize;
            float density;
            Rect iconBounds;
            Rect closeBounds;
            RectF progressBounds;
            /**
             * Width used in record mode once the timer text exceeds five characters.
             */
            int maxWidth = ResUtil.dpToPx(84);
        }
    }

    private final Paint paint;
    private final boolean clipMode;
    private SuspensionModel model;

    private float rotateValue; // Rotation of the record bitmap.
    private float lastRotate; // Last rotation that was drawn.
    private float scaleValue; // Scale animation value.
    private float expandValue; // Expand animation value.
    /**
     * Driven from 0 to 101 by playAnimations; both 0 and 101 hide the ring.
     */
    private int progressValue;

    private boolean clipping; // Avoid re-clip request.
    // Clip done or recording stopped.
    private boolean finished;
    private boolean textLayoutDone; // When text length is more than 5, relayout.
    /**
     * Incremented on the timer thread and read by onDraw and requestClip.
     */
    private int elapsedSeconds = 0; // Secs

    /**
     * Created by startRotation. requestClip and setExpand cancel it, so in clip mode startRotation
     * must have run first.
     */
    ObjectAnimator rotateAnimator;
    /**
     * Replaced by startTimer and set to null once recording finishes in record mode.
     */
    ScheduledExecutorService timer;

    /**
     * Three one-second steps run in order: progress from 0 to 101, scale from 0 to
     * closeBounds.bottom, then expand from 0 to padding and finally -1, about 3s in all.
     * ObjectAnimator finds setProgress, setScale and setExpand by these names, so renaming a
     * setter stops its animation.
     */
    private void playAnimations() {
        model.render.animatorSet.playSequentially(ObjectAnimator
                        .ofInt(this, "progress", 0, 100 + 1)
                        .setDuration(1000),
                ObjectAnimator
                        .ofFloat(this, "scale", 0, model.layout.closeBounds.bottom)
                        .setDuration(1000),
                ObjectAnimator
                        // -1: indicates finished.
                        .ofFloat(this, "expand", 0, model.layout.padding, -1)
                        .setDuration(1000));
        model.render.animatorSet.start();
    }

    SuspensionView(Context context, SuspensionModel model, boolean clipMode) {
        super(context);

        this.clipMode = clipMode;
        this.model = model;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
    }

    /**
     * Clears the finished state, restarts the counter from zero and remeasures so the width
     * returns to the record-mode size.
     */
    public void reset() {
        finished = false;
        elapsedSeconds = 0;
        textLayoutDone = false;

        requestLayout();
        startTimer();
    }

    public void startRotation() {
        // Re-enables requestClip, then spins from 0 to 360 degrees every 2s with no easing,
        // repeating until cancelled.
        clipping = false;

        rotateAnimator = ObjectAnimator.ofFloat(this, "rotate", 0, 360)
                .setDuration(2000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.start();
    }

    public void startTimer() {
        // A new executor is made on every call, after the one still ticking is shut down.
        if (timer != null) {
            timer.shutdownNow();
        }
        timer = Executors.newSingleThreadScheduledExecutor();
        // Runs every second from time zero on the executor thread, which is why it uses
        // postInvalidate and posts requestLayout to RecordContainer.
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                model.render.text = RecordContainer.getInstance().storage.formatDuration((long) elapsedSeconds * 1000);

                // Relayout once when the text gets longer.
                if (model.render.text.length() > 5 && !textLayoutDone) {
                    // textLayoutDone is set only when the posted runnable runs, so a tick before
                    // then may post another relayout.
                    RecordContainer.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                            textLayoutDone = true;
                        }
                    }, 0);
                }

                // Counting after formatting means the first tick shows zero seconds and the next
                // shows one.
                elapsedSeconds++;

                // After finishing, ticks keep counting but stop redrawing until the timer is shut
                // down.
                if (!finished) {
                    postInvalidate();
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResUtil.colorId("m4399_ope_record_rect_bg")));

        // Draw rounded rect background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The float-coordinate drawRoundRect exists only from API 21, so older devices get no
            // background. It spans from (padding, padding) to (width, height).
            canvas.drawRoundRect(model.layout.padding, model.layout.padding,
                    model.layout.width, model.layout.height, model.layout.radius, model.layout.radius, paint);
        }

        if (clipMode) {
            // In clip mode the menu icon is drawn at closeBounds, followed by the rotating icon or
            // the finish animation.
            model.render.drawables[2].draw(canvas);
            drawContent(canvas);
        } else {
            int action = 0; // Index of the drawable to draw: run or stop

            // Draw content of suspension view:
            if (finished) {
                action = 1;
                model.render.drawables[2].draw(canvas);
            } else {
                // Draw timer text.
                paint.getFontMetrics(model.render.fontMetrics);
                paint.setColor(Color.WHITE);
                paint.setTextSize(model.layout.textSize);
                // Half of descent plus ascent is negative, so subtracting it moves the baseline
                // down to center the text. With an ascent of -11 and a descent of 3, the baseline
                // sits 4px below the row center.
                float baseLine = (model.render.fontMetrics.descent + model.render.fontMetrics.ascent) / 2;

                // Redraw once more on the first tick.
                if (elapsedSeconds == 1) {
                    invalidate();
                }

                String text = model.render.text;
                // With centered alignment this is the text's center x: 31dp for longer text, 26dp
                // otherwise.
                int offsetLeft = text.length() > 5 ? ResUtil.dpToPx(31) : ResUtil.dpToPx(26);
                canvas.drawText(text, offsetLeft,
                        ((model.layout.height + model.layout.padding) >> 1) - baseLine, paint);

                // Set bounds again.
                int iconTop = ((model.layout.height - model.layout.iconSize) / 2) + model.layout.padding;
                int iconBottom = ((model.layout.height + model.layout.iconSize) / 2);
                model.render.drawables[0].setBounds(
                        model.layout.width - model.layout.iconSize, iconTop,
                        model.layout.width - model.layout.padding,
                        iconBottom);
            }

            // Index 0 is the run icon while timing; once finished, the stop icon is drawn after
            // the menu icon.
            model.render.drawables[action].draw(canvas);
        }
    }

    private void drawContent(Canvas canvas) {
        // After a clip, the progress ring, the growing bar and the save text are layered;
        // otherwise the rotating icon is drawn.
        if (finished) {
            drawProgress(canvas);
            drawScaleCircle(canvas);
            drawExpand(canvas);
        } else {
            drawIcon(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Adjust suspension view width to the current state.
        if (finished || clipMode) {
            model.layout.width = ResUtil.dpToPx(68);
        } else {
            // Text longer than five characters, such as an hour-long duration, needs the wider
            // maxWidth.
            model.layout.width = model.render.text.length() > 5 ? model.layout.maxWidth : ResUtil.dpToPx(74);
        }

        // The measure specs are ignored, and padding is added to both dimensions. For short
        // record-mode text this gives 78dp by 40dp.
        setMeasuredDimension(model.layout.width + model.layout.padding, model.layout.height + model.layout.padding);
    }

    /**
     * Animation: expand
     *
     * @param expandValue [0, model.padding], -1 when finished
     */
    @SuppressWarnings("unused")
    public void setExpand(float expandValue) {
        this.expandValue = expandValue;
        // The final keyframe -1 clears finished and cancels the rotation, which returns clip mode
        // to drawing the rotating icon; drawExpand skips both 0 and -1.
        if (expandValue == -1) {
            // The animation finished.
            finished = false;
            rotateAnimator.cancel();
        }
        invalidate();
    }

    /**
     * Animation: progress
     *
     * @param progressValue value
     */
    @SuppressWarnings("unused")
    public void setProgress(int progressValue) {
        this.progressValue = progressValue;
        invalidate();
    }

    /**
     * Animation: rotate
     *
     * @param rotateValue [0, 360]
     */
    @SuppressWarnings("unused")
    public void setRotate(float rotateValue) {
        this.rotateValue = rotateValue;

        // Ignore: Just refresh if it rotates 20+ degrees.
        if (rotateValue == 0
                || lastRotate <= 0
                || lastRotate >= 335
                || lastRotate + 20 < rotateValue) {
            // Redraws at 0, while the last drawn angle is 0 or below or at least 335, or once the
            // angle passes the last drawn one by more than 20 degrees. After 100, a value of 120
            // is skipped and 121 redraws.
            this.lastRotate = rotateValue;
            invalidate();
        }
    }

    @SuppressWarnings("unused")
    public void setScale(float scaleValue) {
        this.scaleValue = scaleValue;
        invalidate();
    }

    /**
     * Draw expand background & save text
     *
     * @param canvas canvas
     */
    private void drawExpand(Canvas canvas) {
        if (expandValue == 0 || expandValue == -1) {
            return;
        }

        // Once the scale step has reached its end value, it is reset to 0 so drawScaleCircle stops
        // drawing while the expand step runs.
        if (scaleValue == model.layout.closeBounds.bottom) {
            scaleValue = 0;
        }

        // Draw ripple background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(ResUtil.colorId("m4399_color_primary")));
            // The bar grows outward by expandValue on every side, and the save text size grows by
            // the same number of pixels.
            canvas.drawRoundRect(model.layout.padding - expandValue, model.layout.padding - expandValue,
                    model.layout.width + expandValue, model.layout.height + expandValue, model.layout.radius, model.layout.radius, paint);
        }

        // Draw the save text.
        paint.setColor(Color.WHITE);
        paint.setTextSize(model.layout.textSize + expandValue);
        paint.getFontMetrics(model.render.fontMetrics);
        float baseLine = (model.render.fontMetrics.descent + model.render.fontMetrics.ascent) / 2;
        String text = ResUtil.getString(ResUtil.stringId("m4399_record_suspension_dialog_anim_save"));
        canvas.drawText(text,
                (model.layout.width + model.layout.padding) >> 1,
                ((model.layout.height + model.layout.padding) >> 1) - baseLine,
                paint);
    }

    private void drawProgress(Canvas canvas) {
        // 101 is the animator's end value, so the ring disappears on the last progress frame.
        if (progressValue == 0 || progressValue == 101) {
            return;
        }

        // Draw progress
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(ResUtil.dpToPx(2));
        paint.setColor(getResources().getColor(ResUtil.colorId("m4399_color_primary")));
        // This is the row's vertical centre, used as the circle's y. For
        // example, (36dp + 4dp) / 2 = 20dp.
        int centerY = (model.layout.height + model.layout.padding) >> 1;
        // Half the bounds width: (68dp - 36dp) / 2 = 16dp, so the circle is centered at 52dp
        // across.
        int progressRadius = (int) (model.layout.progressBounds.right - model.layout.progressBounds.left) / 2;
        canvas.drawCircle(model.layout.progressBounds.left + progressRadius, centerY, progressRadius,
                paint); // Background of progress.

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(ResUtil.colorId("m4399_ope_color_ffffff")));
        // The arc starts at 90 degrees, the bottom, and sweeps clockwise; a value of 25 gives a
        // 90-degree sweep.
        float progressSweepAngle = progressValue * 360f / 100;
        canvas.drawArc(model.layout.progressBounds, 90, progressSweepAngle, false, paint); // Sweep
        // Integer arithmetic leaves the value unchanged, so 25 becomes "25%".
        String progress = progressValue * 100 / 100 + "%";
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setTextSize(9 * model.layout.density);
        paint.getFontMetrics(model.render.fontMetrics);
        float progressCenterY = (model.render.fontMetrics.descent + model.render.fontMetrics.ascent) / 2;
        canvas.drawText(progress, model.layout.progressBounds.left + progressRadius,
                model.layout.progressBounds.top + progressRadius - progressCenterY, paint);
    }

    private void drawIcon(Canvas canvas) {
        // Icon drawing matrix.
        model.render.matrix.setRotate(rotateValue, model.layout.centerX, model.layout.centerX);
        model.render.matrix.postTranslate(model.layout.iconBounds.left, model.layout.iconBounds.top);
        canvas.drawBitmap(model.render.bitmap, model.render.matrix, null);
    }

    private void drawScaleCircle(Canvas canvas) {
        if (scaleValue == 0) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(ResUtil.colorId("m4399_color_primary")));
        // Draw scaleValue circle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The bar grows leftward from the progress circle as scaleValue rises, while its top,
            // right and bottom stay fixed.
            canvas.drawRoundRect(model.layout.progressBounds.left - scaleValue, model.layout.progressBounds.top,
                    model.layout.progressBounds.right, model.layout.progressBounds.bottom, model.layout.radius,
                    model.layout.radius, paint);
        }
    }

    public SuspensionController build() {
        // Needs a live activity from AccountProvider. density is the pixel size of 1sp, and text
        // is 12sp.
        Activity activity = AccountProvider.getInstance().getActivity();

        model = new SuspensionModel();
        // Layout
        model.layout.density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                activity.getResources().getDisplayMetrics());
        model.layout.textSize = model.layout.density * 12f;
        paint.setTextSize(model.layout.textSize);
        model.layout.width = ResUtil.dpToPx(74);
        model.layout.height = ResUtil.dpToPx(36);
        model.layout.radius = ResUtil.dpToPx(24);
        model.layout.iconSize = ResUtil.dpToPx(28);
        model.layout.padding = ResUtil.dpToPx(4);
        model.layout.closeBounds = new Rect(ResUtil.dpToPx(10),
                ResUtil.dpToPx(8),
                ResUtil.dpToPx(34),
                ResUtil.dpToPx(32));
        model.layout.iconBounds = new Rect(ResUtil.dpToPx(40),
                ResUtil.dpToPx(8),
                ResUtil.dpToPx(64),
                ResUtil.dpToPx(32));
        model.layout.progressBounds = new RectF(new Rect(ResUtil.dpToPx(36),
                ResUtil.dpToPx(4),
                ResUtil.dpToPx(68),
                ResUtil.dpToPx(36)));

        // Drawables
        Drawable[] drawables = new Drawable[]{
                ResUtil.getDrawable(ResUtil.drawableId("m4399_record_sus_edit_run")),
                ResUtil.getDrawable(ResUtil.drawableId("m4399_record_sus_edit_stop")),
                ResUtil.getDrawable(ResUtil.drawableId("m4399_record_sus_menu_more"))
        };
        model.render.drawables = drawables;
        // The run icon gets its bounds in onDraw while timing; the stop and menu icons keep these
        // fixed bounds.
        drawables[1].setBounds(model.layout.iconBounds);
        drawables[2].setBounds(model.layout.closeBounds);

        // Bitmaps
        model.render.bitmap = BitmapFactory.decodeResource(getResources(), ResUtil.drawableId("m4399_record_sus_edit"));
        // Used as the rotation pivot in drawIcon.
        model.layout.centerX = model.render.bitmap.getWidth() / 2;

        return new SuspensionController(activity, model, clipMode);
    }

    /**
     * Clip or not.
     *
     * @param xInView      x in view
     * @param actionResult action result
     */
    public void requestClip(int xInView, ResultCallback<Void> actionResult) {
        // Ignores taps while a clip animation is in progress, until startRotation clears the flag.
        if (clipping) {
            return;
        }

        RecordContainer recorder = RecordContainer.getInstance();
        // && binds tighter than ||, so record mode before finishing accepts any x, and otherwise
        // only the right half does. In clip mode at 68dp, a tap at 40dp clips, and a tap at 10dp
        // sends ACTION_FINISH with "true".
        if (!finished && !clipMode || xInView >= (model.layout.width / 2)) {
            if (clipMode) {
                // In clip mode, clip directly while shooting.
                if (!finished && recorder.getState() == RecordContainer.STATE_RECORDING) {
                    String recClipped = recorder.storage.prepareVideoFile(false);
                    actionResult.onResult(new AlResult<Void>(SuspensionManager.ACTION_CLIP_SUCCESS, true, recClipped));

                    finished = true;
                    clipping = true;
                    playAnimations();
                }
            } else if (recorder.getState() == RecordContainer.STATE_RECORDING) {
                // Finish
                finished = true;
                requestLayout();
                actionResult.onResult(new AlResult<Void>(SuspensionManager.ACTION_SAVE_CONFIRM, true, model.render.text));

                // Terminate the timer.
                timer.shutdownNow();
                timer = null;

                // Statistics.
                JSONObject kv = new JSONObject();
                try {
                    // Elapsed seconds are reported in milliseconds.
                    kv.put("duration", (long) elapsedSeconds * 1000);
                    StatsReporter.report(76, String.valueOf(kv));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Not recording: cancel with an empty tag.
                actionResult.onResult(new AlResult<Void>(SuspensionManager.ACTION_CANCEL, true, ""));
            }
        } else {
            actionResult.onResult(new AlResult<Void>(
                    SuspensionManager.ACTION_FINISH, true, String.valueOf(clipMode)));
            if (clipMode) {
                // Stops the spinning icon when clip mode finishes.
                rotateAnimator.cancel();
            }
        }
    }
}
