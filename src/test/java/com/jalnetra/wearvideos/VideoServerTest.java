package com.jalnetra.wearvideos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import devicestubs.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoServerTest {
    private Application context;
    private MediaStoreProvider store;
    private File dir;
    private int port;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        dir = Files.createTempDirectory("videos").toFile();
        // Binding to port 0 lets the system pick a free port; the socket is closed at once so the
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        VideoServer.start(context, port);
    }

    private HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    private File streamsDir() {
        return new File(context.getFilesDir().getParent(), "streams");
    }

    /** Waits, at most 20 s, until FFmpeg's output file is gone. */
    private void assertStreamFileDeleted() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String[] files = streamsDir().list();
            // list() returns null when the directory does not exist, which counts as no file left.
            if (files == null || files.length == 0) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("compressed file left: " + Arrays.toString(streamsDir().list()));
    }

    @Test
    public void streamsTheCompressedVideo() throws Exception {
        long id = store.addVideo(MediaStoreProvider.makeSampleVideo(new File(dir, "Camera/a.mp4"), 2), 1000);

        HttpURLConnection connection = get("/video" + id);
        assertEquals(200, connection.getResponseCode());
        assertEquals("chunked", connection.getHeaderField("Transfer-Encoding"));
        assertEquals("video/*", connection.getContentType());
        File received = new File(dir, "received.avi");
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, received.toPath());
        }

        // copyOf pads a file shorter than 12 bytes with zeros, so a short body fails the asserts
        // below instead of throwing.
        byte[] header = Arrays.copyOf(Files.readAllBytes(received.toPath()), 12);
        // A RIFF file holds RIFF in bytes 0 to 3, its size in bytes 4 to 7 and the form type, here
        // AVI with a trailing space, in bytes 8 to 11.
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(header, 4));
        assertArrayEquals("AVI ".getBytes(), Arrays.copyOfRange(header, 8, 12));
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=p=0", received.getPath()).start();
        // csv=p=0 prints only width,height for the first video stream, so a compressed 360 by 240
        // picture reads as 360,240.
        assertEquals("360,240", new String(probe.getInputStream().readAllBytes()).trim());
        assertStreamFileDeleted();
    }

    @Test
    public void closingTheResponseStopsFfmpegAndDeletesTheFile() throws Exception {
        // The video reaches ffmpeg through a named pipe, fed slowly, so ffmpeg is still running
        // when the client goes away; once ffmpeg is killed, writing to the pipe fails.
        File video = MediaStoreProvider.makeSampleVideo(new File(dir, "live.ts"), 30);
        long id = store.addVideo(video, 1000);
        final byte[] data = Files.readAllBytes(video.toPath());
        video.delete();
        // The sample's bytes are kept in memory and its path is replaced by a named pipe, so the
        // registered video is whatever the feeder writes.
        assertEquals(0, new ProcessBuilder("mkfifo", video.getPath()).start().waitFor());
        final AtomicBoolean brokenPipe = new AtomicBoolean();
        Thread feeder = new Thread(() -> {
            // Opening a pipe for writing blocks until a reader opens it, so the feeder waits here
            // until ffmpeg starts reading.
            try (OutputStream out = new FileOutputStream(video)) {
                for (int offset = 0; offset < data.length; offset += 8192) {
                    out.write(data, offset, Math.min(8192, data.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException e) {
                brokenPipe.set(true);
            } catch (InterruptedException e) {
            }
        });
        feeder.start();

        HttpURLConnection connection = get("/video" + id);
        InputStream in = connection.getInputStream();
        byte[] riff = new byte[4];
        assertEquals(4, in.readNBytes(riff, 0, 4));
        assertArrayEquals("RIFF".getBytes(), riff);
        connection.disconnect();

        // If the feeder wrote every chunk without an IOException, brokenPipe stays false and the
        // assert below fails.
        feeder.join(60000);
        assertTrue("ffmpeg kept reading after the response was closed", brokenPipe.get());
        assertStreamFileDeleted();
    }

    @Test
    public void otherUrisGetTheDefaultAnswer() throws Exception {
        assertEquals(404, get("/videoabc").getResponseCode());
        assertEquals(404, get("/video999").getResponseCode());
        assertEquals(404, get("/index.html").getResponseCode());
    }

    @Test
    public void otherAddressesOfTheDeviceAreNotServed() {
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", port).close());
    }

    @Test
    public void aCompleteStreamWhoseFileIsMissingEnds() throws Exception {
        String path = new File(dir, "never.avi").getPath();
        WaitingFileInputStream single = new WaitingFileInputStream(path);
        WaitingFileInputStream array = new WaitingFileInputStream(path);
        // Marking both streams complete before any read means a missing file must give end of
        // stream, -1, rather than a wait.
        single.setFileComplete();
        array.setFileComplete();
        // The reads run on a daemon thread with a 10 s limit, so a read that blocks fails the test
        // without keeping the JVM alive.
        FutureTask<List<Integer>> reads = new FutureTask<>(() -> List.of(single.read(), array.read(new byte[8])));
        Thread reader = new Thread(reads);
        reader.setDaemon(true);
        reader.start();
        assertEquals(List.of(-1, -1), reads.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aFailingCompressionEndsTheStream() throws Exception {
        File video = MediaStoreProvider.makeSampleVideo(new File(dir, "gone.mp4"), 1);
        long id = store.addVideo(video, 1000);
        // Deleting the source after registering it makes compression fail after the 200 has been
        // sent, so the failure shows as an empty body.
        video.delete();

        HttpURLConnection connection = get("/video" + id);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertEquals(0, in.readAllBytes().length);
        }
        assertStreamFileDeleted();
    }
}
