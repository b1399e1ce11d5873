/*
 * Shows a single video inside an inflated layout that holds a progress indicator, a frame for the
 * player and a controller. setVideo builds a fresh VideoView for the video's id, swaps it into the
 * frame and wires the controller to it through an adapter. The adapter maps the controller's
 * volume, playback and state queries onto the media stream volume and the VideoView. The progress
 * view stays up until the player reports it is prepared.
 */
package com.jalnetra.wearvideos;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.wear.util.RateNotification;
import com.jalnetra.wearlibrary.wear.views.VideoControllerView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.VideoView;

public class PlayerView extends LinearLayout {


    public PlayerView(Context context) {
        super(context);
        init();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflated with no parent, so the layout's own root parameters are dropped and replaced by
        // the ones given to addView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.playerview, null);
        // The inflated layout fills this view in both directions.
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setVideo(MediaProviderApi.MediaVideo video) {
        // The URI depends only on the id and is kept so replay can set the same source again.
        final Uri videoURI = Uri.parse("http://wearvideos/video" + video.id);
        final View progressView = findViewById(R.id.playerViewProgress);
        final FrameLayout viewHolder = (FrameLayout) findViewById(R.id.playerViewVideoHolder);
        final VideoControllerView controller = (VideoControllerView) findViewById(R.id.playerViewController);

        // A new player is made on every call; removeAllViews below drops whichever one was shown
        // before.
        final VideoView videoView = new VideoView(getContext());

        // Once the stream is ready, the progress view is swapped for the player frame and the
        // controller.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                progressView.setVisibility(GONE);
                viewHolder.setVisibility(VISIBLE);
                controller.setVisibility(View.VISIBLE);
            }
        });

        // When playback ends the controls are shown again and a rate prompt may be offered.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                controller.showControls();
                RateNotification.mayShowRateNotification(PlayerView.this.getContext(), "video_completed");
            }
        });

        videoView.setVideoURI(videoURI);

        viewHolder.removeAllViews();
        viewHolder.addView(videoView);

        controller.setPlayer(new VideoControllerView.Player() {
            @Override
            public int getVolume() {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Scales the stream volume to 0..100 with integer division, e.g. 7 of 15 gives 700
                // / 15 = 46.
                return currentVolume * 100 / maxVolume;
            }

            @Override
            public void setVolume(int newVolume) {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Converts a 0..100 value back to stream steps, rounding down, e.g. 50 of max 15
                // gives 750 / 100 = 7.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * newVolume / 100, 0);
            }

            @Override
            public boolean canSeek() {
                return false;
            }

            @Override
            public void seek(long time) {
                videoView.seekTo(time);
            }

            @Override
            public long getCurrentTime() {
                return videoView.getCurrentPosition();
            }

            @Override
            public long getDuration() {
                // The duration comes from the video's metadata, not from the player.
                return video.duration;
            }

            @Override
            public void resume() {
                videoView.start();
            }

            @Override
            public void pause() {
                videoView.pause();
            }

            @Override
            public void replay() {
                // Restarts by setting the source again rather than seeking to the start.
                videoView.setVideoURI(videoURI);
            }

            @Override
            public boolean isPlaying() {
                // With isPaused and isFinished this yields exactly one true state: finished,
                // playing or paused.
                return videoView.isPlaying() && !isFinished();
            }

            @Override
            public boolean isPaused() {
                return !videoView.isPlaying() && !isFinished();
            }

            @Override
            public boolean isFinished() {
                return videoView.isCompleted();
            }
        }, true);

    }



}
