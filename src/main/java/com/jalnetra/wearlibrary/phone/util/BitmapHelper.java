package com.jalnetra.wearlibrary.phone.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapHelper {
	/**
	 * Rotate a bitmap clockwise.
	 * @param bitmap Bitmap to rotate.
	 * @param degrees Angle, clockwise.
	 * @return New rotated bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
