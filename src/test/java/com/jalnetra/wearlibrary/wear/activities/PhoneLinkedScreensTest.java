/*
 * Drives the library's watch screens that involve the phone, with the phone side of the data layer
 * running in the same process. Each test starts a screen from a plain caller activity and taps
 * rows. It then checks what the watch started, played, vibrated or returned, and what reached the
 * phone. Activities started from either side land in one Started list and are picked out by class
 * name or action. Screens that need the full version first refuse a pick, showing the
 * open-on-phone animation and the phone's shop page, and accept the same pick after the phone
 * sends a license update.
 */
package com.jalnetra.wearlibrary.wear.activities;

import static com.jalnetra.wearlibrary.LinkTestSupport.await;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.caller;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.idleFor;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.launch;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.startRequested;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.tapCentralRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WearableListView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.wearlibrary.LinkTestSupport;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.WearTestSupport;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.WearIntents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Library screens that reach the phone; the phone runs in the same process (LinkTestSupport). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class PhoneLinkedScreensTest {
    private Application watch;
    private Context phone;
    /**
     * Logs each data source the screens give to MediaPlayer, in order, so the tests can check what
     * played and how often.
     */
    private final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
    private final WearTestSupport.Started started = new WearTestSupport.Started();

    @Before
    public void setUp() throws Exception {
        // Clears the connections left by an earlier test so the two sides join afresh.
        LinkTestSupport.resetConnections();
        watch = RuntimeEnvironment.getApplication();
        phone = LinkTestSupport.phoneContext();
        Connection.addApi(watch);
        com.jalnetra.wearlibrary.phone.connection.Connection.addApi(phone);
        // Tests start only once both sides have joined.
        LinkTestSupport.awaitJoined();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            played.add(source);
            // Every source gets a 250 ms duration and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(250, 0);
        });
    }

    private Intent started(String classNameOrAction) throws Exception {
        return started.await(classNameOrAction);
    }

    private void assertOpenOnPhoneShown() throws Exception {
        // The watch shows this animation whenever it hands something on to the phone.
        Intent confirmation = started(ConfirmationActivity.class.getName());
        assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
    }

    private DataSource sound(String name) {
        // Builds the android.resource URI of a raw sound so it can be compared with what was
        // played.
        return DataSource.toDataSource(watch, Uri.parse("android.resource://" + watch.getPackageName() + "/raw/" + name));
    }

    private static void scrollTo(Activity screen, int position) {
        ((WearableListView) screen.findViewById(R.id.listLayoutList)).scrollToPosition(position);
        // Runs the main looper for 100 ms so the list settles before the next tap.
        idleFor(100);
    }

    private void phoneSaysFullVersion() throws Exception {
        // The phone side sends true on /license_update, and the await blocks until the watch
        // reports the full version.
        com.jalnetra.wearlibrary.phone.connection.Connection.instance(phone).send("/license_update", ds -> ds.writeBoolean(true));
        await(() -> LicenseState.isFullVersion(watch));
    }

    @Test
    public void keyboardChoicesConfigureRowOpensTheSettingsOnThePhone() throws Exception {
        Activity caller = caller();
        KeyboardChoicesActivity.show(caller, 2, null);
        // show only starts the request; startRequested launches the Intent the caller started for
        // result.
        Activity choices = startRequested(caller);
        tapCentralRow(choices);
        // With no choices given, the central row is the configure row, and it leaves the screen
        // open.
        assertFalse(choices.isFinishing());
        assertOpenOnPhoneShown();
        // The Intent that opens the phone's activity names the page to show in EXTRA_SETTINGS.
        assertEquals("Settings", started("com.jalnetra.wearvideos.PhoneActivity").getStringExtra("EXTRA_SETTINGS"));
    }

    @Test
    public void keyboardSettingsSyncWithThePhone() throws Exception {
        Activity caller = caller();
        KeyboardSettingsActivity.show(caller, 1, true);
        Activity settings = startRequested(caller);
        // The language row is first and centred: it opens the list of keyboards.
        tapCentralRow(settings);
        Activity languages = startRequested(settings);
        // Row 1 of the keyboard list is the one whose language, as the assertion below shows, is
        // de.
        scrollTo(languages, 1);
        tapCentralRow(languages);
        // The languages screen's result is handed to the settings screen by hand, as the system
        // would deliver it.
        shadowOf(settings).receiveResult(languages.getIntent(), shadowOf(languages).getResultCode(), shadowOf(languages).getResultIntent());

        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(watch).getString("keyboard_language", null));
        // The choice saved on the watch reaches the phone's default preferences, and the phone's
        // own commit below travels back to the watch.
        await(() -> "de".equals(PreferenceManager.getDefaultSharedPreferences(phone).getString("keyboard_language", null)));
        PreferenceManager.getDefaultSharedPreferences(phone).edit().putFloat("keyboard_scale", 1.5f).commit();
        await(() -> PreferenceManager.getDefaultSharedPreferences(watch).getFloat("keyboard_scale", 0) == 1.5f);
    }

    @Test
    public void soundPreferencePlaysAPickOnlyWithTheFullVersion() throws Exception {
        Activity caller = caller();
        SoundPreferenceActivity.show(caller, 9, "sound", "volume", "tone_low", "default");
        Activity sounds = startRequested(caller);
        // The screen plays the current tone, tone_low, as soon as it opens.
        assertEquals(sound("tone_low"), played.get(0));
        // The raw resource exists, so the URI compared above names a real sound.
        assertNotEquals(0, watch.getResources().getIdentifier("tone_low", "raw", watch.getPackageName()));

        tapCentralRow(sounds);
        // Tapping opens a picker for result; its answer is fed back by hand below.
        ShadowActivity.IntentForResult pick = shadowOf(sounds).getNextStartedActivityForResult();
        Intent highTone = new Intent().putExtra("EXTRA_PREF_VALUE", "tone_high");
        shadowOf(sounds).receiveResult(pick.intent, Activity.RESULT_OK, highTone);
        assertOpenOnPhoneShown();
        assertEquals("sound_setting", started("com.jalnetra.wearvideos.PhoneActivity").getStringExtra("EXTRA_SHOW_SHOP"));
        assertEquals(1, played.size());
        // Without the full version the pick is refused: the phone opens the shop page for
        // sound_setting, nothing more plays, and the result stays cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sounds).getResultCode());

        phoneSaysFullVersion();
        // The same pick is delivered again after the license update; now tone_high plays and is
        // returned together with the volume key.
        shadowOf(sounds).receiveResult(pick.intent, Activity.RESULT_OK, highTone);
        assertEquals(sound("tone_high"), played.get(1));
        Intent result = shadowOf(sounds).getResultIntent();
        assertEquals("tone_high", result.getStringExtra(SoundPreferenceActivity.EXTRA_RESOURCE));
        assertEquals("volume", result.getStringExtra(SoundPreferenceActivity.EXTRA_VOLUME_KEY));
    }

    @Test
    public void vibratePreferencePlaysRefusesWithoutFullVersionAndReturnsARecording() throws Exception {
        Activity caller = caller();
        VibratePreferenceActivity.show(caller, 8, "buzz", "0,400");
        Activity patterns = startRequested(caller);
        // One second of looper time lets the screen play its current pattern.
        idleFor(1000);
        Vibrator vibrator = (Vibrator) watch.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern 0,400 reaches the vibrator as an array with 400 at index 1.
        assertEquals(400, shadowOf(vibrator).getPattern()[1]);

        tapCentralRow(patterns);
        // Without the full version a pattern pick does not close the screen; the phone opens the
        // shop page for vibrate_setting instead.
        assertFalse(patterns.isFinishing());
        assertOpenOnPhoneShown();
        assertEquals("vibrate_setting", started("com.jalnetra.wearvideos.PhoneActivity").getStringExtra("EXTRA_SHOW_SHOP"));

        phoneSaysFullVersion();
        // Row 4, tapped after the license update, opens the recorder for result.
        scrollTo(patterns, 4);
        tapCentralRow(patterns);
        Activity recorder = startRequested(patterns);
        // The first child of the drawer container is the pad that takes the touches.
        View pad = ((ViewGroup) recorder.findViewById(R.id.activityDrawerContainer)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Vibration starts as soon as the finger goes down.
        assertTrue(shadowOf(vibrator).isVibrating());
        idleFor(300);
        // The press is held for 300 ms of looper time, so the recording comes out as 0,300, in the
        // same form as the 0,400 the screen was opened with.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 10, 10, 0));
        // Two more seconds without a touch let the recorder finish on its own.
        idleFor(2000);
        assertTrue(recorder.isFinishing());
        assertEquals("0,300", shadowOf(recorder).getResultIntent().getStringExtra(VibrateRecordActivity.EXTRA_PATTERN));

        // The recording is handed back to the patterns screen, which then finishes with its key
        // buzz and the recorded pattern.
        shadowOf(patterns).receiveResult(recorder.getIntent(), shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        assertTrue(patterns.isFinishing());
        assertEquals("buzz", shadowOf(patterns).getResultIntent().getStringExtra(VibratePreferenceActivity.EXTRA_KEY));
        assertEquals("0,300", shadowOf(patterns).getResultIntent().getStringExtra(VibratePreferenceActivity.EXTRA_PATTERN));
    }

    @Test
    public void shareActivityOffersMessageMailAndThePhone() throws Exception {
        Activity caller = caller();
        WearIntents.showShareActivityChooser(caller, "Video", "look", null, null, null);
        // ShareActivity is picked from the started activities by class name and then launched.
        Activity share = launch(started(ShareActivity.class.getName()));
        tapCentralRow(share);
        // With nothing attached, the first and central option sends a message to the sms: URI.
        assertEquals(Uri.parse("sms:"), started(Intent.ACTION_SENDTO).getData());

        Uri video = Uri.parse("file:///sdcard/DCIM/v.mp4");
        WearIntents.showShareActivityChooser(caller, "Video", "look", video, "video/mp4", null);
        share = launch(started(ShareActivity.class.getName()));
        // A video can't go by message: mail is first.
        tapCentralRow(share);
        Intent mail = started(Intent.ACTION_SENDTO);
        assertEquals(Uri.parse("mailto:"), mail.getData());
        // The mail text is the message, a newline and then the video URI.
        assertEquals("look\n" + video, mail.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1 hands the share to the phone, whose chooser wraps an Intent carrying the video as
        // EXTRA_STREAM.
        scrollTo(share, 1);
        tapCentralRow(share);
        assertOpenOnPhoneShown();
        Intent chooser = started(Intent.ACTION_CHOOSER);
        assertEquals(video, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // 1.3 seconds of looper time give the share screen time to close after the confirmation.
        idleFor(1300);
        assertTrue(share.isFinishing());
    }
}
