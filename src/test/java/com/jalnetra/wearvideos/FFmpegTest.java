/*
 * Runs FFmpeg compression jobs on a sample video and records each handler callback, in order, in a
 * shared list. Both tests queue two jobs on the single FFmpeg instance and wait on one latch. The
 * latch counts down on each success or failure, so the wait ends once both jobs have finished. The
 * expected event order shows that the second job starts only after the first has ended, and how a
 * bad input or a failed chmod is reported.
 */
package com.jalnetra.wearvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import devicestubs.MediaStoreProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because callbacks may arrive on threads other than the test thread, and the
     * list's order is what the assertions compare.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set to two, one count for each queued job. onStarted does not count down, so only a finished
     * job moves the latch.
     */
    private final CountDownLatch done = new CountDownLatch(2);

    private class Recorder implements FFmpeg.FFmpegResponseHandler {
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void onStarted(FFmpeg.FFmpegProcess process) {
            events.add(name + " started");
        }

        public void onSuccess() {
            events.add(name + " succeeded");
            done.countDown();
        }

        public void onFailure(String message) {
            events.add(name + " failed: " + message);
            done.countDown();
        }
    }

    @Test
    public void jobsRunOneAtATimeAndFailuresAreReported() throws Exception {
        File dir = Files.createTempDirectory("ffmpeg").toFile();
        File video = MediaStoreProvider.makeSampleVideo(new File(dir, "a.mp4"), 3);

        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        ffmpeg.compress(video.getPath(), new File(dir, "out/a.avi").getPath(), new Recorder("a"));
        ffmpeg.compress(new File(dir, "missing.mp4").getPath(), new File(dir, "out/b.avi").getPath(), new Recorder("b"));

        // The 60-second bound turns a hung job into a failed assertion instead of a stuck test.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        // "b started" coming after "a succeeded" shows the jobs run one after the other. The
        // missing input makes the second process exit with code 1, and that code is passed through
        // in the failure message.
        assertEquals(List.of("a started", "a succeeded", "b started", "b failed: Exit code: 1"), events);
        assertTrue(new File(dir, "out/a.avi").length() > 0);
    }

    @Test
    public void aJobWhoseChmodFailsEndsWithThatFailure() throws Exception {
        File dir = Files.createTempDirectory("ffmpeg").toFile();
        File video = MediaStoreProvider.makeSampleVideo(new File(dir, "a.mp4"), 1);
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        // Reads the private ffmpegPath field by reflection to find the binary and move it away.
        // The permission step before each run then fails, and both queued jobs end with that
        // failure rather than running.
        Field path = FFmpeg.class.getDeclaredField("ffmpegPath");
        path.setAccessible(true);
        File binary = new File((String) path.get(ffmpeg));
        File moved = new File(dir, "ffmpeg");
        assertTrue(binary.renameTo(moved));
        try {
            ffmpeg.compress(video.getPath(), new File(dir, "out/a.avi").getPath(), new Recorder("a"));
            ffmpeg.compress(video.getPath(), new File(dir, "out/b.avi").getPath(), new Recorder("b"));
            assertTrue(done.await(60, TimeUnit.SECONDS));
        } finally {
            assertTrue(moved.renameTo(binary));
        }
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("a failed: Could not run chmod. Exit code: 1"));
        assertTrue(events.get(1), events.get(1).startsWith("b failed: Could not run chmod. Exit code: 1"));
    }
}
