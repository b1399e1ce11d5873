/*
 * Drives the phone-side application under Robolectric with PhoneApplication as the app class. It
 * covers the services started at launch, PhoneActivity's screens, dialogs and menu,
 * SettingsActivity's purchase gate, push messages and the upgrade notice. Product ownership is set
 * through setOwned, which rewrites BillingClient's static ownedPurchases list by reflection and
 * then runs InAppShop.init again. Dialogs are inspected through ShadowAlertDialog's latest dialog,
 * and started activities through the shadows of the activity or the application.
 */
package com.jalnetra.wearvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalnetra.common.gcm.GcmService;
import com.jalnetra.common.gcm.ShowNotificationActionData;
import com.jalnetra.wearlibrary.phone.marketing.InAppShop;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewNotification;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class PhoneAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Test-only: makes the store stand-in say these products are owned. */
    public static void setOwned(Context context, String... skus) throws Exception {
        Field owned = BillingClient.class.getDeclaredField("ownedPurchases");
        owned.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Purchase> purchases = (List<Purchase>) owned.get(null);
        // Clearing first makes each call replace the owned set rather than add to it. A call with
        // no SKUs leaves nothing owned.
        purchases.clear();
        for (String sku : skus) {
            purchases.add(new Purchase(sku));
        }
        // InAppShop is initialised again after the list changes, so the menu and settings checks
        // that follow see the new ownership.
        InAppShop.init(context, R.drawable.ic_launcher_wear, R.string.app_name, null);
    }

    @After
    public void unpaid() throws Exception {
        // Runs after every test, so no test starts with products that an earlier test marked as
        // owned.
        setOwned(app);
    }

    private PhoneActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and
        // first-start dialogs exist when this returns.
        return Robolectric.buildActivity(PhoneActivity.class, intent).setup().get();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown since the last reset, which lets tests assert
        // that none appeared.
        return dialog != null ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    @Test
    public void theApplicationStartsItsServices() throws Exception {
        // A request for the root path on local port 23423 must get a 404 response, which shows
        // that a server is answering there once the application has started.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:23423/").openConnection();
        assertEquals(404, connection.getResponseCode());
        assertNotNull(MediaProviderApi.getInstance());
        assertFalse(InAppShop.isFullVersion(app));
        com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService.logEvent("Test", "start");
        List<java.util.Map<String, String>> hits = GoogleAnalytics.getInstance(app).getSentHits();
        // Checks the tracking id on the most recent hit, which is the event just logged.
        assertEquals("UA-00000000-0", hits.get(hits.size() - 1).get("&tid"));
    }

    @Test
    public void theActivityShowsTheWatchAppAndItsSettingsButton() {
        PhoneActivity activity = launch(new Intent(app, PhoneActivity.class));
        assertEquals(app.getString(R.string.app_name_watch),
                ((TextView) activity.findViewById(com.jalnetra.wearlibrary.R.id.companionAppTitle)).getText().toString());
        // First start: the cross promotion, once.
        assertEquals(app.getString(R.string.cross_promo_text), dialogMessage());
        View settings = activity.findViewById(com.jalnetra.wearlibrary.R.id.companionAppFloatingButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        // The floating settings button opens SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Resetting drops the first launch's dialog, so a null result below means the second
        // launch showed no dialog at all.
        ShadowAlertDialog.reset();
        launch(new Intent(app, PhoneActivity.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void intentsOpenTheShopOrWhatsNew() {
        launch(new Intent(app, PhoneActivity.class).putExtra("EXTRA_SHOW_SHOP", "notification"));
        // The EXTRA_SHOW_SHOP extra opens the shop dialog, whose list has two entries. The
        // purchase menu item and the settings gate open a dialog with the same count.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

        // Takes the intent saved inside the upgrade notification's pending intent and launches
        // with it, as a tap on that notification would.
        Intent upgraded = shadowOf(PhoneActivity.getPackageUpgradedNotificationClickedPendingIntent(app)).getSavedIntent();
        launch(upgraded);
        assertEquals(app.getString(R.string.whats_new_text), dialogMessage());
    }

    /**
     * Repeats what the framework does before showing the menu. Items are created in
     * onCreateOptionsMenu and their visibility is set in onPrepareOptionsMenu, so the result
     * reflects ownership at the time of the call.
     */
    private Menu preparedMenu(PhoneActivity activity) {
        Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuItemsDoTheirJobs() {
        PhoneActivity activity = launch(new Intent(app, PhoneActivity.class));
        Menu menu = preparedMenu(activity);
        assertTrue(menu.findItem(R.id.mainMenuPurchase).isVisible());
        // With nothing owned, the purchase item is offered and the bundle item is not.
        assertFalse(menu.findItem(R.id.mainMenuBundlePurchase).isVisible());

        ShadowAlertDialog.reset();
        // Each click is checked before the next one, because the following click replaces the
        // latest dialog or consumes the next started activity.
        shadowOf(activity).clickMenuItem(R.id.mainMenuPurchase);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        shadowOf(activity).clickMenuItem(R.id.mainMenuWhatsNew);
        assertEquals(app.getString(R.string.whats_new_text), dialogMessage());
        shadowOf(activity).clickMenuItem(R.id.mainMenuAbout);
        // The About dialog shows a custom TextView rather than a plain message, so its text is
        // read from that view.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof TextView);
        assertTrue(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString().contains("Plays the videos of your phone"));
        shadowOf(activity).clickMenuItem(R.id.mainMenuCommunity);
        assertEquals(Uri.parse(app.getString(R.string.community_url)), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.mainMenuSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseAndBundleItemsFollowWhatIsOwned() throws Exception {
        PhoneActivity activity = launch(new Intent(app, PhoneActivity.class));
        // Ownership changes after launch, and building the menu again picks up the change.
        setOwned(app, InAppShop.SKU_FULL_VERSION);
        Menu menu = preparedMenu(activity);
        assertFalse(menu.findItem(R.id.mainMenuPurchase).isVisible());
        // Owning the full version hides the purchase item and offers the bundle. Owning the bundle
        // hides both items.
        assertTrue(menu.findItem(R.id.mainMenuBundlePurchase).isVisible());

        setOwned(app, InAppShop.SKU_BUNDLE);
        menu = preparedMenu(activity);
        assertFalse(menu.findItem(R.id.mainMenuPurchase).isVisible());
        assertFalse(menu.findItem(R.id.mainMenuBundlePurchase).isVisible());
    }

    @Test
    public void settingsChangesNeedTheFullVersion() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
        ListPreference sort = (ListPreference) settings.findPreference("account_photos_sort_preference");

        ShadowAlertDialog.reset();
        // Without the full version, the change listener refuses the new value and opens the shop
        // dialog instead. Once the full version is owned it accepts the value.
        assertFalse(sort.getOnPreferenceChangeListener().onPreferenceChange(sort, "bySize"));
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

        setOwned(app, InAppShop.SKU_FULL_VERSION);
        assertTrue(sort.getOnPreferenceChangeListener().onPreferenceChange(sort, "bySize"));
        // The listener only approves the change. The value is stored by setValue, as the framework
        // would do after a true result, and Settings then reads it back.
        sort.setValue("bySize");
        assertEquals("bySize", Settings.getSortingPreference(app));
    }

    @Test
    public void aPushMessageReachesTheCallbackAndIsNotified() {
        final List<ShowNotificationActionData> received = new ArrayList<>();
        // received::add is the callback. The broadcast carries title and message extras in the
        // form a push message arrives in.
        GcmService.init(app, received::add);
        app.sendBroadcast(new Intent(GcmService.ACTION_RECEIVE).putExtra("title", "New").putExtra("message", "Videos from today"));
        // Idling the main looper delivers the broadcast before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Videos from today", received.get(0).message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notified = false;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Scans every posted notification for one titled "New", without relying on a
            // particular notification id.
            notified |= "New".equals(shadowOf(notification).getContentTitle());
        }
        assertTrue(notified);
    }

    @Test
    public void anUpgradePostsWhatsNewOnce() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // PhoneApplication has seen this version: nothing to tell.
        assertNull(shadowOf(manager).getNotification(23453));
        // Setting the stored LastVersionCode in the WhatsNew preferences to 0 makes the installed
        // version count as new, so the next init posts the notice under id 23453.
        app.getSharedPreferences("WhatsNew", Context.MODE_PRIVATE).edit().putInt("LastVersionCode", 0).commit();
        WhatsNewNotification.init(app, 23453, R.drawable.ic_launcher_wear, R.string.app_name, PhoneActivity.getPackageUpgradedNotificationClickedPendingIntent(app));
        assertNotNull(shadowOf(manager).getNotification(23453));

        // Cancelling first means a null result shows that the second init posted nothing. The
        // notice is therefore not posted again without a new change to the stored version.
        manager.cancelAll();
        WhatsNewNotification.init(app, 23453, R.drawable.ic_launcher_wear, R.string.app_name, PhoneActivity.getPackageUpgradedNotificationClickedPendingIntent(app));
        assertNull(shadowOf(manager).getNotification(23453));
    }
}
