package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads images at reduced size, so that each result fits within given width and height limits.
 */
public class ImageLoader {
	/**
	 * Provider for {@link InputStream} so we can re-read the same file
	 * multiple times.
	 */
	public interface InputStreamOpener {
		InputStream openInputStream() throws IOException;
	}
	
	/**
	 * Load an image in memory.
	 * @param context Context.
	 * @param filePath Path to load file from.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 * @param fillExactSize true to scale the bitmap exactly to the size fitted within the limits.
	 * If false, the subsampled bitmap is used as it is.
	 * @return Encoded in PNG format.
	 */
	public static byte[] loadImage(Context context, String filePath,
			int maxWidth, int maxHeight, boolean fillExactSize) throws IOException {
		Bitmap b = loadImageBitmap(context, filePath, maxWidth, maxHeight, fillExactSize);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		byte[] returnValue = out.toByteArray();

		return returnValue;
	}
	
	/**
	 * Load an image in memory.
	 * @param context Context.
	 * @param filePath Path to load file from.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 * @param fillExactSize true to scale the bitmap exactly to the size fitted within the limits.
	 * If false, the subsampled bitmap is used as it is.
	 * @return Decoded bitmap, rotated according to the EXIF orientation.
	 */
	public static Bitmap loadImageBitmap(Context context, final String filePath,
			int maxWidth, int maxHeight, boolean fillExactSize) throws IOException {
		// Check exif orientation
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		// Any failure, such as a missing tag making parseInt throw, leaves orientation at 1: no
		// rotation.
		try {
			ExifInterface exif = new ExifInterface(filePath);
			String orientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			orientation = Integer.parseInt( orientationString );			
		} catch (Exception e) {			
		}
		
		int mWidth;
		int mHeight;
		// For 90 and 270 degrees the stored image is sideways, so the limits are swapped to fit
		// the box after rotation.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_ROTATE_270: {
			mWidth = maxHeight;
			mHeight = maxWidth;
			break;
		}
		default: {
			mWidth = maxWidth;
			mHeight = maxHeight;
			break;
		}
		}
		// The opener reopens the file on each call, since the image is read twice.
		Bitmap bitmap = loadImageBitmap(new InputStreamOpener() {
			@Override
			public InputStream openInputStream() throws IOException {
				return new FileInputStream(filePath);
			}
		}, mWidth, mHeight, fillExactSize);
		
		// Rotation runs on the already reduced bitmap; mirrored orientations are returned
		// unrotated.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90: {
			bitmap = BitmapHelper.rotateBitmap(bitmap, 90);
			break;
		}
		case ExifInterface.ORIENTATION_ROTATE_180: {
			bitmap = BitmapHelper.rotateBitmap(bitmap, 180);
			break;
		}
		case ExifInterface.ORIENTATION_ROTATE_270: {
			bitmap = BitmapHelper.rotateBitmap(bitmap, 270);
			break;
		}
		}
		
		return bitmap;
	}
	
	/**
	 * Load an image in memory.
	 * @param streamOpener Provide an {@link InputStream} that can
	 * re-read the original file multiple times.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 * @param fillExactSize true to scale the bitmap exactly to the size fitted within the limits.
	 * If false, the subsampled bitmap is used as it is.
	 * @return Encoded in PNG format.
	 */
	public static byte[] loadImage(InputStreamOpener streamOpener,
			int maxWidth, int maxHeight, boolean fillExactSize) throws IOException {
		Bitmap b = loadImageBitmap(streamOpener, maxWidth, maxHeight, fillExactSize);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		byte[] returnValue = out.toByteArray();

		return returnValue;
	}
	
	/**
	 * Decodes twice: bounds only, then pixels at a power-of-two sample size. Both limits must be
	 * positive, or the halving loop never ends.
	 */
	public static Bitmap loadImageBitmap(InputStreamOpener streamOpener,
			int maxWidth, int maxHeight, boolean fillExactSize) throws IOException {
		int width, height;
		int sampleSize = 1;

		// Compute width and height we want (same ratio as original image)
		InputStream in = streamOpener.openInputStream();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		width = options.outWidth;
		height = options.outHeight;
		float ratio = ((float) width) / height;
		// Example: 4000x3000 with limits 800x600 halves twice to 1000x750, sample size 4; the
		// clamps below then give 800x600 at the same ratio.
		while (width / 2 >= maxWidth || height / 2 >= maxHeight) {
			width /= 2;
			height /= 2;
			sampleSize *= 2;
		}
		if (height > maxHeight) {
			height = maxHeight;
			width = (int) (height * ratio);
		}
		if (width > maxWidth) {
			width = maxWidth;
			height = (int) (width / ratio);
		}

		// Load subsampled image
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		in = streamOpener.openInputStream();
		Bitmap subsampledBitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		if (subsampledBitmap == null) {
			throw new IOException("No image loaded");
		}

		// With fillExactSize false this bitmap is returned as decoded, possibly above the limits,
		// such as 1000x750 in the example above.
		Bitmap returnBitmap = subsampledBitmap;
		if (fillExactSize && (subsampledBitmap.getHeight() != height
				|| subsampledBitmap.getWidth() != width)) {
			returnBitmap = Bitmap.createScaledBitmap(subsampledBitmap, width, height, true);
			// Reached only when sizes differ, so the scaled bitmap is a separate object and the
			// source can be recycled.
			subsampledBitmap.recycle();
		}

		return returnBitmap;
	}
}
