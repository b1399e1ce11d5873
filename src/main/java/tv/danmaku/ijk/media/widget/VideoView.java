/*
 * Wraps an ijkplayer instance behind a small start/pause/seek API. setVideoURI creates the player
 * and starts preparing it; the surface callbacks attach and detach the display whenever the
 * surface comes and goes. The prepared flag guards every call into the player, so calls made too
 * early are dropped or return 0. start() made before preparation is remembered in
 * startWhenPrepared instead. Detaching from the window releases the player.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a video uri with ijkplayer. The player prepares at once, even while the view is hidden,
 * and draws once the view's surface exists. start() before the player is prepared starts it when
 * prepared.
 */
public class VideoView extends SurfaceView {
    private IMediaPlayer player;
    private SurfaceHolder surfaceHolder;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private boolean prepared;
    private boolean completed;
    private boolean startWhenPrepared;

    public VideoView(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The holder is kept so that a player created later by setVideoURI can attach to a
                // surface that already exists.
                surfaceHolder = holder;
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // Detaching the display lets the player keep its state while no surface exists;
                // surfaceCreated attaches it again.
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /**
     * Loads the uri into a new player; calling it again plays the video from the start.
     */
    public void setVideoURI(Uri uri) {
        // Any earlier player is released first, which also clears a pending start. start() has to
        // be called again after loading a new uri.
        release();
        prepared = false;
        completed = false;
        final IMediaPlayer newPlayer = new IjkMediaPlayer();
        newPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) {
                    // The caller's listener runs before the remembered start, so it can seek or
                    // set state first.
                    onPreparedListener.onPrepared(mp);
                }
                if (startWhenPrepared) {
                    mp.start();
                }
            }
        });
        newPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                completed = true;
                // Clears a pending start so the finished video does not restart on its own.
                startWhenPrepared = false;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        if (surfaceHolder != null) {
            newPlayer.setDisplay(surfaceHolder);
        }
        // The player is stored before preparing, so release() can still free it if opening fails.
        player = newPlayer;
        try {
            newPlayer.setDataSource(uri.toString());
            newPlayer.prepareAsync();
        } catch (IOException e) {
            // On failure the player never becomes prepared. start() then only sets the pending
            // flag, and the position reads as 0.
            Log.e("VideoView", "Cannot open " + uri, e);
        }
    }

    public void start() {
        completed = false;
        // A call made before preparation runs once preparation finishes, and pause() cancels it.
        if (prepared) {
            player.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (prepared) {
            player.pause();
        }
    }

    public void seekTo(long msec) {
        if (prepared) {
            player.seekTo(msec);
        }
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /**
     * True from the end of the video until it is started or loaded again.
     */
    public boolean isCompleted() {
        return completed;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing here frees the player when the view leaves the screen. Playing again needs a
        // new setVideoURI.
        release();
        super.onDetachedFromWindow();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // completed is left as it is, so isCompleted still reports an ended video after release.
        prepared = false;
        startWhenPrepared = false;
    }
}
