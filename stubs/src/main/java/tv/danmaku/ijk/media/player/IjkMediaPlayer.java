/*
 * Stand-in for ijkplayer's IjkMediaPlayer (not served by any registry; a renderer): it renders
 * nothing. It reads the stream of its http uri as ijkplayer's ffmpeg does, through the proxy of
 * the http_proxy environment variable; reports prepared when the first data arrives; while
 * started, its position advances with the device clock (SystemClock); it pauses and seeks; and it
 * completes when the stream has ended and the position reaches the stream's length, counted from
 * the AVI's frames. Events come on the main thread.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private String path;
    private volatile InputStream stream;
    private volatile boolean released;
    private volatile long durationMs = -1;
    private boolean started;
    private long positionMs;
    private long startedAt;

    private final Runnable checkCompletion = new Runnable() {
        @Override
        public void run() {
            if (started && durationMs >= 0 && getCurrentPosition() >= durationMs) {
                positionMs = durationMs;
                started = false;
                if (onCompletion != null) {
                    onCompletion.onCompletion(IjkMediaPlayer.this);
                }
            } else if (started) {
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    /**
     * Ignores the holder, so nothing is drawn, unlike ijkplayer, which renders the decoded video
     * onto the holder's surface.
     */
    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    read();
                } catch (IOException e) {
                    if (!released) {
                        Log.e(TAG, "Could not read " + path, e);
                    }
                }
            }
        }, TAG).start();
    }

    private void read() throws IOException {
        String proxy = System.getenv("http_proxy");
        URLConnection connection;
        if (proxy != null && proxy.length() > 0) {
            URI proxyUri = URI.create(proxy);
            connection = new URL(path).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyUri.getHost(), proxyUri.getPort())));
        } else {
            connection = new URL(path).openConnection();
        }
        InputStream in = connection.getInputStream();
        stream = in;
        byte[] buf = new byte[16384];
        byte[] header = new byte[0];
        long microSecPerFrame = 0;
        long frames = 0;
        int matched = 0;
        int indexMatched = 0;
        boolean inIndex = false;
        boolean prepared = false;
        int read;
        while ((read = in.read(buf)) != -1) {
            if (!prepared) {
                prepared = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released && onPrepared != null) {
                            onPrepared.onPrepared(IjkMediaPlayer.this);
                        }
                    }
                });
            }
            if (microSecPerFrame == 0 && header.length < 4096) {
                byte[] more = new byte[header.length + read];
                System.arraycopy(header, 0, more, 0, header.length);
                System.arraycopy(buf, 0, more, header.length, read);
                header = more;
                microSecPerFrame = microSecPerFrame(header);
            }
            // Video frames are the AVI chunks tagged "00dc", up to the index ("idx1") at the end.
            for (int i = 0; i < read && !inIndex; i++) {
                byte b = buf[i];
                matched = b == "00dc".charAt(matched) ? matched + 1 : (b == '0' ? 1 : 0);
                if (matched == 4) {
                    frames++;
                    matched = 0;
                }
                indexMatched = b == "idx1".charAt(indexMatched) ? indexMatched + 1 : (b == 'i' ? 1 : 0);
                inIndex = indexMatched == 4;
            }
        }
        in.close();
        // Worked: 150 frames at 100000 µs each give 15000 ms. A stream with no avih header near
        // its start leaves microSecPerFrame at 0, so its duration is 0 ms and it completes as soon
        // as it is started, where ijkplayer would take the length from the decoded media.
        durationMs = frames * microSecPerFrame / 1000;
        handler.post(checkCompletion);
    }

    /** dwMicroSecPerFrame, the first field of the AVI's "avih" header; 0 until it has arrived. */
    private static long microSecPerFrame(byte[] header) {
        for (int i = 0; i + 12 <= header.length; i++) {
            if (header[i] == 'a' && header[i + 1] == 'v' && header[i + 2] == 'i' && header[i + 3] == 'h') {
                return (header[i + 8] & 0xffL) | (header[i + 9] & 0xffL) << 8 | (header[i + 10] & 0xffL) << 16 | (header[i + 11] & 0xffL) << 24;
            }
        }
        return 0;
    }

    @Override
    public void start() {
        if (!started) {
            if (durationMs >= 0 && positionMs >= durationMs) {
                positionMs = 0;
            }
            started = true;
            startedAt = SystemClock.uptimeMillis();
            handler.post(checkCompletion);
        }
    }

    @Override
    public void pause() {
        positionMs = getCurrentPosition();
        started = false;
    }

    @Override
    public void seekTo(long msec) {
        positionMs = msec;
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    public long getCurrentPosition() {
        long position = started ? positionMs + SystemClock.uptimeMillis() - startedAt : positionMs;
        return durationMs >= 0 ? Math.min(position, durationMs) : position;
    }

    @Override
    public boolean isPlaying() {
        return started;
    }

    @Override
    public void release() {
        released = true;
        started = false;
        handler.removeCallbacks(checkCompletion);
        InputStream in = stream;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
