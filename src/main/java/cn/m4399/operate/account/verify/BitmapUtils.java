/*
 * Image helpers for the captcha: decode a base64 string, scale a bitmap to a given height keeping
 * its ratio, and copy it with rounded corners.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Base64;

class BitmapUtils {

    static Bitmap fromBase64(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        // A height of zero or less, or one already matching, returns the same bitmap object rather
        // than a copy.
        if (height <= 0 || bitmap.getHeight() == height) {
            return bitmap;
        }
        // Integer math: a 300x150 bitmap scaled to height 100 gives 300*100/150 = 200. Math.max
        // keeps the width at least 1 px.
        int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    static Bitmap roundCorners(Bitmap bitmap, int radius) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Paints the source through a clamped shader into a rounded rect of the same size. The
        // corners outside the rect stay transparent in the ARGB_8888 copy.
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return rounded;
    }
}
