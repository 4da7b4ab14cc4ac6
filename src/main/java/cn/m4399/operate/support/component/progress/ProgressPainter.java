package cn.m4399.operate.support.component.progress;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtil;

/** Paints a circular progress into an image view: a faint ring, and the part done in a colour. */
public class ProgressPainter {

    /**
     * @param color    the colour of the part done
     * @param progress the part done, in percent
     */
    public static void paint(ImageView image, int color, int progress) {
        // A null view draws nothing.
        if (image == null) {
            return;
        }
        int size = Math.min(image.getWidth(), image.getHeight());
        // Before layout the view measures 0; the bitmap then falls back to 40 dp.
        if (size <= 0) {
            size = ResUtil.dpToPx(40);
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Example: size 120 gives a stroke of 12 and a ring inset from 12 to 108. A stroke is
        // drawn centred on the oval's edge, so half a stroke of margin is left.
        float stroke = size / 10f;
        paint.setStrokeWidth(stroke);
        RectF ring = new RectF(stroke, stroke, size - stroke, size - stroke);
        paint.setColor(0x33000000);
        canvas.drawOval(ring, paint);
        paint.setColor(color);
        // The arc starts at the top (-90 degrees) and turns clockwise; 25 percent sweeps 90
        // degrees.
        canvas.drawArc(ring, -90, 360f * progress / 100, false, paint);
        image.setImageBitmap(bitmap);
    }
}
