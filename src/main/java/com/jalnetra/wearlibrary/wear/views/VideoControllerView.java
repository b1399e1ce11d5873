/*
 * Inflates a video control overlay into itself and routes taps on its buttons and seek bars to an
 * externally supplied Player. A tap on the view toggles the main control panel; each time it opens
 * it is refreshed from the player by updateState and is hidden again after 2000 ms unless a pause
 * or a seek drag cancels the pending hide. The volume panel replaces the control panel when the
 * volume button is pressed and closes on a tap. setPlayer must be called before the volume or seek
 * bars are touched, because those handlers call the player directly. Times are shown as mm:ss, or
 * as HH:mm:ss from one hour up.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoControllerView extends WearLinearLayout {
    /**
     * Set only by setPlayer; the play, pause and restart handlers skip the call while it is null,
     * and updateState then changes nothing.
     */
    private Player player;
    private View controllsView;
    private View volumeView;

    public VideoControllerView(Context context) {
        super(context);
        init();
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * After this call exactly one of the two volume-settings buttons is visible: the real one that
     * opens Bluetooth settings for a watch player, the dummy one otherwise.
     */
    public void setPlayer(Player player, boolean isWatchPlayer) {
        this.player = player;
        findViewById(R.id.videoControllerVolumeSettingsButton).setVisibility(isWatchPlayer ? View.VISIBLE : View.GONE);
        findViewById(R.id.videoControllerVolumeSettingsDummyButton).setVisibility(isWatchPlayer ? View.GONE : View.VISIBLE);
    }

    private void init() {
        // Inflated without a parent, so its size comes only from the MATCH_PARENT params passed to
        // addView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.video_controller, null);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        controllsView = view.findViewById(R.id.videoControllerPanel);
        volumeView = view.findViewById(R.id.videoControllerVolumePanel);

        // The control panel starts hidden and appears only through a tap on this view or through
        // showControls.
        controllsView.setVisibility(View.GONE);

        // One shared instance, so that removeCallbacks can cancel the pending hide by identity
        // from the tap, pause and seek handlers.
        final Runnable hideControllerRunnable = new Runnable() {
            @Override
            public void run() {
                controllsView.setVisibility(View.GONE);
            }
        };

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controllsView.getVisibility() == View.VISIBLE) {
                    controllsView.setVisibility(View.GONE);
                } else {
                    updateState();
                    controllsView.setVisibility(View.VISIBLE);
                    // Cancelling first stops an earlier pending hide from cutting the new 2000 ms
                    // window short.
                    removeCallbacks(hideControllerRunnable);
                    postDelayed(hideControllerRunnable, 2000);
                }
            }
        });

        volumeView.setVisibility(View.GONE);
        final SeekBar volumeBar = (SeekBar)findViewById(R.id.videoControllerVolumeBar);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume; setProgress in the volume button handler also
                // calls this with fromUser false, so syncing the bar does not write the value
                // back.
                if (fromUser) {
                    player.setVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        volumeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeView.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.videoControllerVolumeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationAndSound.playTouchFeedback(getContext());
                controllsView.setVisibility(View.GONE);
                volumeView.setVisibility(View.VISIBLE);
                // The bar is resynced from the player each time the panel opens, so changes made
                // elsewhere show up.
                volumeBar.setProgress(player.getVolume());
            }
        });

        findViewById(R.id.videoControllerVolumeSettingsButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationAndSound.playTouchFeedback(getContext());
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // Needed when the context is not an Activity, because starting an activity from
                // such a context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        findViewById(R.id.videoControllerPlayButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationAndSound.playTouchFeedback(getContext());
                controllsView.setVisibility(View.GONE);
                if (player != null) {
                    player.resume();
                }
            }
        });

        findViewById(R.id.videoControllerPauseButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationAndSound.playTouchFeedback(getContext());
                // Pausing cancels the auto-hide and swaps in the play button, so the panel stays
                // up for the user to resume.
                removeCallbacks(hideControllerRunnable);
                findViewById(R.id.videoControllerPlayButton).setVisibility(View.VISIBLE);
                findViewById(R.id.videoControllerPauseButton).setVisibility(View.GONE);
                if (player != null) {
                    player.pause();
                }
            }
        });

        findViewById(R.id.videoControllerRestartButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VibrationAndSound.playTouchFeedback(getContext());
                controllsView.setVisibility(View.GONE);
                if (player != null) {
                    player.replay();
                }
            }
        });

        final SeekBar sb = (SeekBar)findViewById(R.id.videoControllerSeekBar);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                controllsView.setVisibility(View.GONE);
                // Progress is treated as a percentage of the duration: progress 25 with duration
                // 200000 seeks to 50000; the int times long product is computed as long. Playback
                // then resumes even if it was paused before the drag.
                player.seek(sb.getProgress() * player.getDuration() / 100);
                player.resume();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The panel stays open while dragging; onStopTrackingTouch hides it itself.
                removeCallbacks(hideControllerRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the time under the thumb during a drag; it also fires when updateState
                // sets the progress, which is why updateState rewrites this label afterwards.
                long time = progress * player.getDuration() / 100;
                TextView timeView = (TextView)findViewById(R.id.videoControllerTimeTextView);
                timeView.setText(toTimeString(time));
            }
        });
    }

    /**
     * Unlike the tap path, this schedules no auto-hide, so the panel stays until hidden.
     */
    public void showControls() {
        updateState();
        controllsView.setVisibility(View.VISIBLE);
        volumeView.setVisibility(View.GONE);
    }

    public void hideControls() {
        controllsView.setVisibility(View.GONE);
        volumeView.setVisibility(View.GONE);
    }

    /**
     * Play shows when paused, pause when playing, restart when finished; volume is hidden once
     * finished, and the seek row shows only while paused or playing.
     */
    private void updateState() {
        if (player != null) {
            findViewById(R.id.videoControllerPlayButton).setVisibility(player.isPaused() ? View.VISIBLE : View.GONE);
            findViewById(R.id.videoControllerPauseButton).setVisibility(player.isPlaying() ? View.VISIBLE : View.GONE);
            findViewById(R.id.videoControllerRestartButton).setVisibility(player.isFinished() ? View.VISIBLE : View.GONE);
            findViewById(R.id.videoControllerVolumeButton).setVisibility(player.isFinished() ? View.GONE : View.VISIBLE);
            findViewById(R.id.videoControllerSeekbarLayout).setVisibility((player.isPaused() || player.isPlaying()) ? View.VISIBLE : View.GONE);
            SeekBar sb = (SeekBar)findViewById(R.id.videoControllerSeekBar);
            // A duration of 0 is treated as unknown: the bar is made INVISIBLE, which keeps its
            // space, and the division below is skipped. Example: 30000 of 120000 gives progress
            // 25.
            if (player.getDuration() != 0) {
                sb.setProgress((int)(100 * player.getCurrentTime() / player.getDuration()));
                sb.setVisibility(View.VISIBLE);
                sb.setEnabled(player.canSeek());
            } else {
                sb.setVisibility(View.INVISIBLE);
            }

            TextView timeView = (TextView)findViewById(R.id.videoControllerTimeTextView);
            // Set after setProgress so the exact current time replaces the rounded value written
            // by onProgressChanged.
            timeView.setText(toTimeString(player.getCurrentTime()));

            TextView durationView = (TextView)findViewById(R.id.videoControllerDurationTextView);
            durationView.setText(player.getDuration() == 0 ? "" : toTimeString(player.getDuration()));
        }
    }

    /**
     * The value is formatted as a Date in UTC so it reads as elapsed time from the epoch: 65000
     * gives 01:05, and 3725000, being at least 3600000, gives 01:02:05.
     */
    private CharSequence toTimeString(long time) {
        SimpleDateFormat format;
        if (time >= 1000 * 3600) {
            format = new SimpleDateFormat("HH:mm:ss");
        } else {
            format = new SimpleDateFormat("mm:ss");
        }
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(time);
        return format.format(date);
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();

        // Round screens push the seek row in 20 dp at the sides and down 55 dp from the top.
        if (isRoundWatch()) {
            AndroidHelper.setLayoutMarginsDp(findViewById(R.id.videoControllerSeekbarLayout), 20, 55, 20, 0);
        }
    }

    /**
     * Times passed to seek and returned by getCurrentTime and getDuration share one unit, which
     * toTimeString formats as milliseconds; volume is exchanged as the volume bar's progress
     * value.
     */
    public interface Player {
        void replay();
        void pause();
        void seek(long time);
        void resume();
        boolean isPlaying();
        boolean isPaused();
        boolean isFinished();
        boolean canSeek();
        long getCurrentTime();
        long getDuration();
        void setVolume(int progress);
        int getVolume();
    }
}
