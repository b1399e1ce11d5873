/*
 * Checks MediaProvider's folder listing, video lookups, thumbnail, delete and viewer launch
 * against a Robolectric content provider registered as "media". The provider is filled with four
 * copies of one two-second sample video, spread over three directories and three months of 2015,
 * so the videos can be grouped both by directory and by month. Layout and sort choices are written
 * straight into the default shared preferences before getAllFolders runs. Each result is compared
 * by folder name, with null marking the gap between the directory group and the month group.
 */
package com.jalnetra.wearvideos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import devicestubs.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaProviderTest {
    /**
     * Made once per class, so each test only copies the file instead of encoding a new video.
     */
    private static File sample;

    private Application context;
    private MediaStoreProvider store;
    private final MediaProvider provider = new MediaProvider();
    private long camera, alpha, movies1, movies2;
    private File dir;

    @BeforeClass
    public static void makeSample() throws Exception {
        sample = MediaStoreProvider.makeSampleVideo(new File(Files.createTempDirectory("sample").toFile(), "s.mp4"), 2);
    }

    /**
     * Copies the sample under the temporary directory, creating parent folders, and registers it
     * with the given date. The month is zero-based as in GregorianCalendar, so (2015, 2, 20) is 20
     * March 2015.
     */
    private long add(String path, int year, int month, int day) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.copy(sample.toPath(), file.toPath());
        return store.addVideo(file, new GregorianCalendar(year, month, day).getTimeInMillis());
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A fresh provider for each test, so a deletion in one test does not carry over into
        // another.
        store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        dir = Files.createTempDirectory("media").toFile();
        // Folders are created in order of their oldest video: Camera, Alpha, Movies.
        camera = add("DCIM/Camera/a.mp4", 2015, 0, 10);
        alpha = add("Pictures/Alpha/b.mp4", 2015, 1, 5);
        movies1 = add("Movies/c.mp4", 2015, 2, 1);
        movies2 = add("Movies/d.mp4", 2015, 2, 20);
    }

    private void setPrefs(String layout, String sort, boolean cameraOnTop) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("account_photos_layout_preference", layout)
                .putString("account_photos_sort_preference", sort).putBoolean("show_camera_always_on_top", cameraOnTop).commit();
    }

    private static List<String> names(List<MediaProviderApi.MediaFolder> folders) {
        List<String> names = new ArrayList<>();
        for (MediaProviderApi.MediaFolder f : folders) {
            // A null entry stays null, so the separator between the two groups appears in the
            // compared list.
            names.add(f != null ? f.name : null);
        }
        return names;
    }

    @Test
    public void foldersByDirectoryAndMonthWithDefaultSettings() {
        ArrayList<MediaProviderApi.MediaFolder> folders = provider.getAllFolders(context);

        // By default directory folders come first with Camera on top, then a null separator, then
        // months newest first. Index 4 is March, which holds both Movies videos.
        assertEquals(java.util.Arrays.asList("Camera", "Movies", "Alpha", null, "March 2015", "February 2015", "January 2015"), names(folders));
        MediaProviderApi.MediaFolder movies = folders.get(1);
        assertEquals(new File(dir, "Movies").getAbsolutePath(), movies.id);
        // Videos inside a folder are listed newest first, and the newest one, d.mp4, is also the
        // folder's avatar.
        assertEquals(movies2, movies.videos.get(0).id);
        assertEquals(movies1, movies.videos.get(1).id);
        assertEquals(movies2, movies.avatarVideoId);
        // Duration is in milliseconds, checked within 200 ms of the two-second sample.
        assertEquals(2000, movies.videos.get(0).duration, 200);
        assertEquals(2, folders.get(4).videos.size());
        // January's only video is the Camera one, so it becomes that month's avatar.
        assertEquals(camera, folders.get(6).avatarVideoId);
    }

    @Test
    public void layoutAndSortSettings() {
        // With unshowFolders only the month groups remain, so the Camera-on-top flag shows no
        // effect.
        setPrefs("unshowFolders", "byDate", true);
        assertEquals(java.util.Arrays.asList("March 2015", "February 2015", "January 2015"), names(provider.getAllFolders(context)));

        setPrefs("monthsOnTop", "bySize", false);
        // monthsOnTop puts the months before the separator. bySize then ranks Movies, with two
        // videos, first, followed by the one-video folders Camera and Alpha.
        assertEquals(java.util.Arrays.asList("March 2015", "February 2015", "January 2015", null, "Movies", "Camera", "Alpha"),
                names(provider.getAllFolders(context)));

        setPrefs("foldersOnTop", "byAlbum", false);
        // byAlbum gives the folders in alphabetical order of their names. Only the first three
        // entries are checked, because the folder group now leads the list.
        assertEquals(java.util.Arrays.asList("Alpha", "Camera", "Movies"), names(provider.getAllFolders(context)).subList(0, 3));

        setPrefs("foldersOnTop", "byDate", false);
        // byDate ranks the folders newest first: Movies has March videos, Alpha a February one,
        // Camera a January one.
        assertEquals(java.util.Arrays.asList("Movies", "Alpha", "Camera"), names(provider.getAllFolders(context)).subList(0, 3));
    }

    @Test
    public void videoDetailsAndThumbnail() {
        String path = new File(dir, "Pictures/Alpha/b.mp4").getAbsolutePath();
        assertEquals(path, provider.getVideoFilePath(context, alpha));
        assertEquals(Uri.fromFile(new File(path)), provider.getVideoFileUri(context, alpha));
        assertEquals(2000, provider.getVideoFileDuration(context, alpha), 200);
        assertEquals(alpha, provider.getVideoFromId(context, alpha).id);

        byte[] png = provider.loadThumbnail(context, alpha);
        // Checks the first four bytes against the PNG signature, then decodes the bytes to check
        // the thumbnail's width.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(png, 4));
        Bitmap thumbnail = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(96, thumbnail.getWidth());

        // Id 999 is never added, so every lookup reports absence: null for the path, URI and
        // video, and -1 for the duration.
        assertNull(provider.getVideoFilePath(context, 999));
        assertNull(provider.getVideoFileUri(context, 999));
        assertEquals(-1, provider.getVideoFileDuration(context, 999));
        assertNull(provider.getVideoFromId(context, 999));
    }

    @Test
    public void deleteRemovesTheVideo() {
        provider.deleteVideo(context, alpha);

        assertNull(provider.getVideoFilePath(context, alpha));
        // Deleting Alpha's only video removes both the Alpha folder and the February group.
        assertEquals(java.util.Arrays.asList("Camera", "Movies", null, "March 2015", "January 2015"), names(provider.getAllFolders(context)));
    }

    @Test
    public void showVideoStartsTheViewerWhenTheUserIsPresent() {
        provider.showVideo(context, movies1);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("video/*", started.getType());
        assertEquals(Uri.fromFile(new File(dir, "Movies/c.mp4")), started.getData());

        // With the keyguard locked, showVideo starts nothing and keeps the request. The first
        // ACTION_USER_PRESENT broadcast starts the viewer for that video once the main looper
        // runs. A second broadcast starts nothing, so the kept request is used only once.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        provider.showVideo(context, movies2);
        assertNull(shadowOf(context).getNextStartedActivity());
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Uri.fromFile(new File(dir, "Movies/d.mp4")), shadowOf(context).getNextStartedActivity().getData());
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
