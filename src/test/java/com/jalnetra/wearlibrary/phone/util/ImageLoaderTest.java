/*
 * Runs ImageLoader under Robolectric on images the test writes into the app's cache directory: a
 * PNG scaled to fit a box, a JPEG whose EXIF orientation asks for a quarter turn, and a file that
 * is not an image at all. The image helper paints the left half red and the right half blue, so
 * the rotation test can tell from two pixels which way the picture turned.
 */
package com.jalnetra.wearlibrary.phone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes a w x h image, left half red and right half blue. */
    private File image(String name, int w, int h, Bitmap.CompressFormat format) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(0, 0, w / 2f, h, p);
        p.setColor(Color.BLUE);
        c.drawRect(w / 2f, 0, w, h, p);
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The quality of 95 only affects JPEG; PNG is lossless and ignores it.
            b.compress(format, 95, out);
        }
        return f;
    }

    @Test
    public void loadsScaledPngWithinLimits() throws Exception {
        File f = image("a.png", 400, 200, Bitmap.CompressFormat.PNG);
        // A 400x200 image in a 150x150 box is limited by its width, so with fillExactSize true it
        // is scaled to 150x75 and keeps its 2:1 shape.
        byte[] png = ImageLoader.loadImage(context, f.getPath(), 150, 150, true);
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Bytes 1 to 3 of every PNG file are the ASCII letters PNG, so this checks that the
        // returned bytes are PNG-encoded.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertEquals(150, b.getWidth());
        assertEquals(75, b.getHeight());
        // Without fillExactSize the power-of-two subsampled bitmap comes back as decoded.
        b = ImageLoader.loadImageBitmap(context, f.getPath(), 150, 150, false);
        // 200x100 is a subsample by 2, the largest power of two that keeps the width at or above
        // the 150 limit; a subsample by 4 would give 100x50.
        assertEquals(200, b.getWidth());
        assertEquals(100, b.getHeight());
    }

    @Test
    public void exifRotate90SwapsLimitsAndRotatesClockwise() throws Exception {
        File f = image("r.jpg", 80, 40, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // A 90-degree orientation turns the 80x40 source into 40x80 upright, which scales to
        // exactly 20x40, so the width and height limits apply to the turned image.
        Bitmap b = ImageLoader.loadImageBitmap(context, f.getPath(), 20, 40, true);
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
        // Clockwise: the red left half ends up on top, the blue right half below.
        assertTrue(Color.red(b.getPixel(10, 5)) > 200 && Color.blue(b.getPixel(10, 5)) < 60);
        // The thresholds of 200 and 60 leave room for JPEG compression shifting the colours near
        // the edges.
        assertTrue(Color.blue(b.getPixel(10, 35)) > 200 && Color.red(b.getPixel(10, 35)) < 60);
    }

    @Test
    public void nonImageThrowsIOException() throws Exception {
        File f = new File(context.getCacheDir(), "x.jpg");
        Files.write(f.toPath(), "not an image".getBytes());
        // Content that cannot be decoded has to come out as an IOException rather than as a null
        // or empty result.
        assertThrows(IOException.class, () -> ImageLoader.loadImage(context, f.getPath(), 10, 10, true));
    }
}
