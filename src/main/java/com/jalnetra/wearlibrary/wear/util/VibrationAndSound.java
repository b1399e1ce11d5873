/*
 * Plays short haptic and sound feedback on a watch and applies vibration patterns to
 * notifications. Sounds are raw app resources played on the alarm stream. Before each one the
 * alarm volume is raised to a requested percentage, and a background handler restores the saved
 * volume two seconds later. The static fields hold that temporary state, and isSilentModeEnabled
 * reads the saved volume so a boost in progress is not taken for the user's setting. Vibration
 * patterns are comma-separated millisecond strings, with "off" and "default" as special values.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.IOException;

public class VibrationAndSound {
    /**
     * Alarm volume saved before the first boost; -1 means no restore is pending.
     */
    private static int alarmVolumeOriginal = -1;
    /**
     * Handler on a lazily started thread, and the restore task it runs; both are created once and
     * reused.
     */
    private static Handler alarmVolumeChangeHandler;
    private static Runnable alarmVolumeChangeRunnable;

    /**
     * Vibration lengths grow from touch to confirm to notification: 30, 100 and 300 ms.
     */
    public static void playTouchFeedback(Context context) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(30);
    }

    public static void playConfirmFeedback(Context context) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(100);
    }

    public static void playNotificationFeedback(Context context) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(300);
    }


    /**
     * Plays only when theater mode is off and the watch is not silenced; see isSilentModeEnabled.
     */
    public static void playNotificationSound(Context context, String sound, String volume) {
        if (!isSilentModeEnabled(context)) {
            playSound(context, sound, volume);
        }
    }

    public static void playSound(Context context, String sound, String volume) {
        // Both "off" and "default" mean no custom sound, so nothing plays.
        if ("off".equals(sound) || "default".equals(sound)) {
            return;
        }
        try {
            // Volume is a percentage of the alarm stream maximum; 66 is used when none is given.
            int volumeValue = 66;
            if (volume != null && !"default".equals(volume)) {
                volumeValue = Integer.parseInt(volume);
            }

            setTempAlarmVolume(context, volumeValue, 2000);

            // The sound name selects a file in the app's res/raw folder.
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
            MediaPlayer mediaPlayer = new MediaPlayer();
            // The alarm stream is used so the temporary volume set above applies to this sound.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setDataSource(context, soundUri);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player releases itself when playback ends, so no reference needs to be
                    // kept.
                    mp.release();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private static boolean isSilentModeEnabled(Context context) {
        try {
            // Theater mode on counts as silent; if the setting is missing, the exception is logged
            // and the ringer and volume checks decide.
            int mode = Settings.Global.getInt(context.getContentResolver(), "theater_mode_on");
            if (mode == 1) {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean silent = am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        if (!silent) {
            // While a boost is pending, the saved original is used, because the live alarm volume
            // was set by playSound.
            int streamAlarm = alarmVolumeOriginal != -1 ? alarmVolumeOriginal : am.getStreamVolume(AudioManager.STREAM_ALARM);
            int streamRing = am.getStreamVolume(AudioManager.STREAM_RING);
            int streamMusic = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The result is silent when the ringer is in silent mode, or when alarm, ring and
            // music volumes are all zero.
            silent = streamAlarm == 0 && streamRing == 0 && streamMusic == 0;
        }
        return silent;
    }

    private static synchronized void setTempAlarmVolume(Context context, int volumeValue, int millis) {
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only the first call in a window saves the volume and schedules the restore. Later calls
        // within the two seconds just set a new level, so the restore still fires relative to the
        // first call.
        if (alarmVolumeOriginal == -1) {
            alarmVolumeOriginal = am.getStreamVolume(AudioManager.STREAM_ALARM);
            if (alarmVolumeChangeHandler == null) {
                HandlerThread handlerThread = new HandlerThread("Volume");
                handlerThread.start();
                alarmVolumeChangeHandler = new Handler(handlerThread.getLooper());
                // restores the original alarm volume after the delay
                alarmVolumeChangeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Locked like setTempAlarmVolume, so a sound cannot see the original
                        // between its restore and its reset.
                        synchronized (VibrationAndSound.class) {
                            am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVolumeOriginal, 0);
                            alarmVolumeOriginal = -1;
                        }
                    }
                };
            }
            alarmVolumeChangeHandler.removeCallbacks(alarmVolumeChangeRunnable);
            alarmVolumeChangeHandler.postDelayed(alarmVolumeChangeRunnable, millis);
        }
        // Example: maximum 7 and volume 66 give 7 * 66 / 100 = 4 after integer division.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int newVolume = max * volumeValue / 100;
        am.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0);
    }

    /**
     * Leaves the builder untouched for "off", uses the system default vibration for "default", and
     * otherwise sets the parsed pattern.
     */
    public static void setCardVibratePattern(Context context, Notification.Builder builder, String pattern) {
        switch (pattern) {
            case "off":
                break;
            case "default":
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                break;
            default:
                builder.setVibrate(parse(pattern));
        }
    }

    public static void playPattern(Context context, String pattern) {
        switch (pattern) {
            case "off":
                break;
            case "default":
                playNotificationFeedback(context);
                break;
            default:
                Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Repeat index -1 plays the pattern once.
                vib.vibrate(parse(pattern), -1);

        }
    }

    /**
     * Parses "0,100,50,100" to {0, 100, 50, 100}; any non-numeric entry yields an empty array
     * instead of an exception.
     */
    private static long[] parse(String pattern) {
        long[] longs = null;
        try {
            String[] split = pattern.split(",");
            longs = new long[split.length];
            for (int i = 0; i < split.length; i++) {
                longs[i] = Long.parseLong(split[i]);
            }
        } catch (Exception e) {
            longs = new long[0];
        }
        return longs;
    }

    /**
     * Checks whether the device has a built-in speaker.
     */
    public static boolean hasSpeaker(Context context) {
        boolean hasSpeaker = false;
        PackageManager packageManager = context.getPackageManager();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Listing output devices needs API 23, so older devices report no speaker.
        if (Build.VERSION.SDK_INT >= 23 && packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    hasSpeaker = true;
                    break;
                }
            }
        }
        return hasSpeaker;
    }
}
