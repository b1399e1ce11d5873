/*
 * Tests UriHelper under Robolectric against MediaStoreProvider, which holds a sample video written
 * for the test. The tests copy the video's content URI into a directory, resolve a name clash with
 * a different file, read lengths, and decode file names from content URIs. setUp registers the
 * provider, adds the video and keeps its content URI. It also names an export directory, which
 * only the clash test creates beforehand.
 */
package com.jalnetra.wearlibrary.phone.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import devicestubs.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File video;
    private Uri uri;
    private File dir;

    @Before
    public void setUp() throws Exception {
        MediaStoreProvider store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        video = MediaStoreProvider.makeSampleVideo(new File(context.getCacheDir(), "DCIM/v.mp4"), 1);
        // The last path segment of this URI is the id that addVideo returned, and
        // createExternalFile uses it as the file name.
        uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, store.addVideo(video, 0));
        dir = new File(context.getCacheDir(), "export");
    }

    @Test
    public void createExternalFileCopiesContentUri() throws Exception {
        File copy = UriHelper.createExternalFile(context, uri, dir);
        // The copy is named after the URI's last segment and placed in dir, which the call
        // creates.
        assertEquals(new File(dir, uri.getLastPathSegment()), copy);
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
        // No copy.tmp file may remain next to the finished copy.
        assertFalse(new File(dir, copy.getName() + ".tmp").exists());
        // Same content already there: the same file is returned.
        assertEquals(copy, UriHelper.createExternalFile(context, uri, dir));
    }

    @Test
    public void nameClashWithOtherContentGetsNumberedName() throws Exception {
        dir.mkdirs();
        File other = new File(dir, uri.getLastPathSegment());
        Files.write(other.toPath(), new byte[] { 1, 2, 3 });
        File copy = UriHelper.createExternalFile(context, uri, dir);
        // The name is already taken by different bytes, so the copy gets the suffix " - 1" and the
        // existing file keeps its content.
        assertEquals(new File(dir, uri.getLastPathSegment() + " - 1"), copy);
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(other.toPath()));
    }

    @Test
    public void getLengthReadsContentUrisAndFileUrisAreUsedInPlace() throws Exception {
        assertEquals(video.length(), UriHelper.getLength(context, uri));
        // A file URI reports the same length as the content URI for the same video.
        assertEquals(video.length(), UriHelper.getLength(context, Uri.fromFile(video)));
        // file URIs are used in place, not copied.
        assertEquals(video, UriHelper.createExternalFile(context, Uri.fromFile(video), dir));
        // The export directory was never created, which shows nothing was written for a file URI.
        assertFalse(dir.exists());
    }

    @Test
    public void getFileNameKeepsPlusAndPercentAsTheUriGivesThem() {
        // %2B decodes to + and %20 to a space; the plus must stay a plus instead of turning into a
        // space as form decoding would.
        assertEquals("C++ notes.txt", UriHelper.getFileName(context, Uri.parse("content://files/docs/C%2B%2B%20notes.txt")));
        // %25 decodes to a literal percent sign, which must not be decoded a second time.
        assertEquals("100% done.txt", UriHelper.getFileName(context, Uri.parse("content://files/docs/100%25%20done.txt")));
    }
}
