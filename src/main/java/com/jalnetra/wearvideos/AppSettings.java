/*
 * Static helpers that read and write the last played video's id and playback time in the default
 * SharedPreferences, and read a continue-playing flag. A missing id or time reads as 0, and a
 * missing flag reads as false. Storing a new id first removes both the old id and the old time, so
 * callers should store the id before the time. Every write uses apply(), which updates the
 * in-memory values at once and saves them to disk in the background.
 */
package com.jalnetra.wearvideos;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.util.DefaultSharedPreferences;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;

@ClassMetadata(clazz = -2581303061631387551L, container = -2581303061631387551L, user = true)
public class AppSettings {
    /** SHARED PREFERENCES KEYS */
    @FieldMetadata(field = -86649119742227599L)
    public static final String LAST_PLAYED_VIDEO_ID_KEY = "last_played_video_id";
    @FieldMetadata(field = 801905047243598669L)
    public static final String LAST_PLAYED_VIDEO_TIME_KEY = "last_played_video_time";
    @FieldMetadata(field = -614889367095668643L)
    public static final String CONTINUE_PLAYING_PREFERENCE = "continue_playing";

    @MethodMetadata(method = 2754988360227033560L)
    public AppSettings() {
    }

    @MethodMetadata(method = -155147354727095895L)
    private static SharedPreferences getPrefs(Context context) {
        return DefaultSharedPreferences.get(context);
    }

    @MethodMetadata(method = 463977721296193128L)
    public static long getLastPlayedVideoId(Context context) {
        // Returns 0 when no id is stored, for example after clearLastPlayedVideo.
        return getPrefs(context).getLong(LAST_PLAYED_VIDEO_ID_KEY, 0);
    }

    @MethodMetadata(method = -1294349634627584640L)
    public static long getLastPlayedVideoTime(Context context) {
        return getPrefs(context).getLong(LAST_PLAYED_VIDEO_TIME_KEY, 0);
    }

    @MethodMetadata(method = 2403684056646227700L)
    public static void putLastPlayedVideoId(Context context, long videoId) {
        // Removes the old time as well, so a time stored before this call is lost and must be
        // written again afterwards.
        clearLastPlayedVideo(context);
        getPrefs(context).edit().putLong(LAST_PLAYED_VIDEO_ID_KEY, videoId).apply();
    }

    @MethodMetadata(method = -2717121511649718400L)
    public static void putLastPlayedVideoTime(Context context, long time) {
        getPrefs(context).edit().putLong(LAST_PLAYED_VIDEO_TIME_KEY, time).apply();
    }

    @MethodMetadata(method = -12515754071413456L)
    public static void clearLastPlayedVideo(Context context) {
        getPrefs(context).edit().remove(LAST_PLAYED_VIDEO_ID_KEY).apply();
        // Each key is removed in its own apply() call.
        getPrefs(context).edit().remove(LAST_PLAYED_VIDEO_TIME_KEY).apply();
    }

    @MethodMetadata(method = -1336319821736490640L)
    public static boolean getContinuePlayingPrefValue(Context context) {
        // Reads as false until the preference has been set.
        return getPrefs(context).getBoolean(CONTINUE_PLAYING_PREFERENCE, false);
    }
}
