/*
 * Checks the saved last-played video id and position and the continue-playing flag, each written
 * and read back through AppSettings on the Robolectric application context.
 */
package com.jalnetra.wearvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Test
    public void lastPlayedVideoAndContinuePlaying() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.putLastPlayedVideoId(context, 42);
        AppSettings.putLastPlayedVideoTime(context, 12345);
        assertEquals(42, AppSettings.getLastPlayedVideoId(context));
        assertEquals(12345, AppSettings.getLastPlayedVideoTime(context));

        // A new video drops the old one's time.
        AppSettings.putLastPlayedVideoId(context, 7);
        assertEquals(7, AppSettings.getLastPlayedVideoId(context));
        // The position reads 0 after a new id is stored, so putLastPlayedVideoId resets the
        // position as well as replacing the id.
        assertEquals(0, AppSettings.getLastPlayedVideoTime(context));

        AppSettings.clearLastPlayedVideo(context);
        assertEquals(0, AppSettings.getLastPlayedVideoId(context));

        // The flag reads false before anything is stored. Writing true straight to the default
        // shared preferences under AppSettings' key then makes the getter return true, so the
        // getter reads that store.
        assertFalse(AppSettings.getContinuePlayingPrefValue(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AppSettings.CONTINUE_PLAYING_PREFERENCE, true).commit();
        assertTrue(AppSettings.getContinuePlayingPrefValue(context));
    }
}
