package com.jalnetra.wearvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import devicestubs.MediaStoreProvider;

import java.io.File;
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
    @Test
    public void jobsRunOneAtATimeAndFailuresAreReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("ffmpeg").toFile();
        File video = MediaStoreProvider.makeSampleVideo(new File(dir, "a.mp4"), 3);
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(2);
        class Recorder implements FFmpeg.FFmpegResponseHandler {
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

        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        ffmpeg.compress(video.getPath(), new File(dir, "out/a.avi").getPath(), new Recorder("a"));
        ffmpeg.compress(new File(dir, "missing.mp4").getPath(), new File(dir, "out/b.avi").getPath(), new Recorder("b"));

        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals(List.of("a started", "a succeeded", "b started", "b failed: Exit code: 1"), events);
        assertTrue(new File(dir, "out/a.avi").length() > 0);
    }
}
