/*
 * Makes a circular avatar from encoded image bytes by painting a circle with a clamped shader of
 * the decoded image onto a new square ARGB bitmap of the shorter side.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapHelper {

    /**
     * Decodes the image and crops the largest centred circle out of it (transparent outside).
     * Returns null if the data is no image.
     */
    public static Bitmap createRoundBitmap(byte[] data) {
        Bitmap source = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the image so its centre meets the circle's centre: a 400×300 image gives a 300 px
        // square and a shift of −50, 0.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }
}
