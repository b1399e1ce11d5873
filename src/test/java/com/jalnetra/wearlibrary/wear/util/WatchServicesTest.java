/*
 * Runs the watch-side services against a live link to the phone side: the rating notification and
 * its intent service, the connectivity callback, phone-action toasts from an IntentService, sound
 * playback and the Wear version check. Before each test, setUp joins both connections, so messages
 * sent during a test can reach the phone side. The events list gathers callback output, and
 * started holds the activities that were launched, so a test can check their order.
 */
package com.jalnetra.wearlibrary.wear.util;

import static com.jalnetra.wearlibrary.wear.WearTestSupport.idle;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.wearable.activity.ConfirmationActivity;

import com.jalnetra.wearlibrary.LinkTestSupport;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.WearTestSupport;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchServicesTest {
    private Application watch;
    /**
     * Every listener in this class appends here, so a single equality check covers both what
     * happened and its order.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Gathers started activity intents so a test can wait for them by class name or action, one at
     * a time.
     */
    private final WearTestSupport.Started started = new WearTestSupport.Started();

    @Before
    public void setUp() throws Exception {
        // Clears the connection state left by an earlier test before new APIs are added.
        LinkTestSupport.resetConnections();
        watch = RuntimeEnvironment.getApplication();
        // The watch and phone sides are registered separately; awaitJoined then blocks until the
        // two are linked.
        Connection.addApi(watch);
        com.jalnetra.wearlibrary.phone.connection.Connection.addApi(LinkTestSupport.phoneContext());
        LinkTestSupport.awaitJoined();
    }

    @Test
    public void rateNotificationLikeOpensThePlayStoreOnThePhoneAndDislikeThanks() throws Exception {
        RateNotification.init(watch, 77, R.drawable.action_like, R.string.app_name);
        NotificationManager manager = (NotificationManager) watch.getSystemService(Context.NOTIFICATION_SERVICE);
        // Actions 1 and 2 of the wearable extender are tapped, one per round; action 0 is never
        // tapped here.
        for (int action = 1; action <= 2; action++) {
            // The "Rate" preferences are wiped first, so each round starts from the same stored
            // state and the notification is posted again.
            watch.getSharedPreferences("Rate", Context.MODE_PRIVATE).edit().clear().commit();
            RateNotification.mayShowRateNotification(watch, "player");
            Notification notification = shadowOf(manager).getNotification(77);
            assertEquals(watch.getString(R.string.rate_message), notification.extras.getString(Notification.EXTRA_TEXT));
            Notification.Action tapped = new Notification.WearableExtender(notification).getActions().get(action);
            // The intent saved in the action's PendingIntent is handed straight to the intent
            // service, as if the user had tapped it.
            Intent intent = shadowOf(tapped.actionIntent).getSavedIntent();
            Robolectric.buildIntentService(RateNotificationIntentsService.class, intent).create().handleIntent();
            // Handling either action must remove notification 77.
            assertNull(shadowOf(manager).getNotification(77));
        }
        // The two rounds start three activities in all: a confirmation with the on-phone message,
        // a confirmation with the success animation, and a market VIEW intent for this package.
        Intent confirmation = started.await(ConfirmationActivity.class.getName());
        assertEquals(watch.getString(R.string.rate_msg_on_phone), confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, started.await(ConfirmationActivity.class.getName()).getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        assertEquals(Uri.parse("market://details?id=" + watch.getPackageName()), started.await(Intent.ACTION_VIEW).getData());
        // Lets delayed work left by the confirmations run before the test ends.
        idleFor(1300);
    }

    @Test
    public void connectivityChangeBroadcastUpdatesTheWatchState() {
        ConnectivityManager manager = (ConnectivityManager) watch.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The watch starts offline, so registering the callback first reports "online false".
        shadowOf(manager).setActiveNetworkInfo(null);
        Connection.get(watch, ConnectivityStatus.class).setWatchWifiCallback(online -> events.add("online " + online));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // After the active network becomes connected Wi-Fi, the connectivity broadcast makes the
        // callback report "online true"; idle() lets the receiver run.
        watch.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertEquals(List.of("online false", "online true"), events);
    }

    @Test
    public void intentServicePhoneActionToastsWhileWaitingAndOnFailure() {
        // A real IntentService instance is created only to supply the context the phone action
        // needs.
        IntentService service = Robolectric.buildIntentService(RateNotificationIntentsService.class).create().get();
        IntentServicePhoneAction.OnPhoneActionListener listener = new IntentServicePhoneAction.OnPhoneActionListener() {
            public void onExecute(PhoneActions.PhoneActionCallback callback) {
                events.add("execute");
                // The phone action fails at once with a null message, so neither success nor
                // timeout is ever reported.
                callback.onFail(null);
            }

            public void onSuccess() {
                events.add("success");
            }

            public void onTimeout() {
                events.add("timeout");
            }

            public void onFail(String msg) {
                events.add("fail");
            }
        };
        IntentServicePhoneAction.execute(service, R.string.share_on_phone, R.string.installing, listener);
        idle();
        // Two toasts are shown: one while the action waits and one for the failure, which reads
        // the action's label followed by " failed".
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(watch.getString(R.string.share_on_phone) + " failed", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("execute", "fail"), events);
    }

    @Test
    public void soundPlayerIsReleasedWhenItEnds() {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source claims a 250 ms length, so waiting 300 ms carries playback past its end and
        // lets the player be released.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        VibrationAndSound.playSound(watch, "tone_low", null);
        idleFor(300);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void sdk35CountsAsWear2() {
        // isAndroidWear2 must answer true for the platform level this runner emulates.
        assertTrue(VersionHelper.isAndroidWear2(watch));
    }
}
