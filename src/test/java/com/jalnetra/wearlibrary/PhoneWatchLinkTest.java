/*
 * Runs the watch and phone sides of the library in one Robolectric process and checks each shared
 * feature end to end: connection and ping, protocol setup, version checks, connectivity, settings
 * sync, assets, analytics, phone data, the HTTP bridge, phone intents, disconnects, crash reports
 * and licensing. setUp clears the static Connections of earlier tests, adds the watch with a
 * Recorder protocol, adds the phone, waits until both workers have joined and then gets a Recorder
 * on the phone too. Recorder writes "<side> <event>" strings into one static list, which the tests
 * count. Most tests first wait for a connected event, since a message sent earlier would reach no
 * one.
 */
package com.jalnetra.wearlibrary;

import static com.jalnetra.wearlibrary.LinkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.jalnetra.wearlibrary.apis.ClipboardApi;
import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;
import com.jalnetra.wearlibrary.phone.util.WearCrashReportingPhone;
import com.jalnetra.wearlibrary.wear.util.WearCrashReporting;

import fr.bravalin.androidwearcrashreport.mobile.CrashReport;
import com.jalnetra.wearlibrary.wear.features.Analytics;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.features.AssetLoader;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.HttpBridge;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.phone.marketing.InAppShop;
import com.jalnetra.wearvideos.PhoneAppTest;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.io.File;
import java.util.Map;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneWatchLinkTest {
    /** Records what a side's protocols see. */
    public static class Recorder implements Connection.Protocol {
        /**
         * Static, so the Recorders that both Connections build from the class all write to one
         * list; the side prefix tells their entries apart, and setUp clears it.
         */
        static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private String side;

        @Override
        public void init(Context context, Connection conn) {
            // A phone Connection marks the phone side; any other Connection counts as the watch.
            side = conn instanceof com.jalnetra.wearlibrary.phone.connection.Connection ? "phone" : "watch";
        }

        @Override
        public void onConnected() {
            events.add(side + " connected");
        }

        @Override
        public void onDisconnected() {
            events.add(side + " disconnected");
        }

        @Override
        public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) {
            events.add(side + " got " + path);
        }

        @Override
        public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) {
        }
    }

    /** A protocol that no side registers up front. */
    public static class Late extends Recorder {
    }

    private Application watch;
    private Context phone;

    @Before
    public void setUp() throws Exception {
        LinkTestSupport.resetConnections();
        Recorder.events.clear();
        watch = RuntimeEnvironment.getApplication();
        phone = LinkTestSupport.phoneContext();
        Connection.addApi(watch);
        // The watch registers its Recorder before the phone joins, so it sees the phone connect;
        // the phone's Recorder is only asked for after both sides have joined.
        Connection.add(watch, Recorder.class);
        com.jalnetra.wearlibrary.phone.connection.Connection.addApi(phone);
        LinkTestSupport.awaitJoined();
        com.jalnetra.wearlibrary.phone.connection.Connection.get(phone, Recorder.class);
    }

    /**
     * Reads the client field declared on the watch Connection class from the phone's instance, so
     * that only the phone leaves the data layer while its Connection object stays in place.
     */
    private void disconnectPhone() throws Exception {
        java.lang.reflect.Field client = Connection.class.getDeclaredField("client");
        client.setAccessible(true);
        ((GoogleApiClient) client.get(com.jalnetra.wearlibrary.phone.connection.Connection.instance(phone))).disconnect();
    }

    private int count(String event) {
        // The list is copied first because other threads may add to it while it is counted; the
        // copy is taken under the list's lock.
        return Collections.frequency(new ArrayList<>(Recorder.events), event);
    }

    @Test
    public void bothSidesConnectAndAPingRoundTripEnds() throws Exception {
        await(() -> count("watch connected") > 0 && count("phone connected") > 0);
        // The phone pings on connect, the watch echoes, and the phone takes the echo for one.
        await(() -> count("phone got /ping") > 0);
        // The pause leaves time for any further ping to arrive, so counts of exactly one show that
        // the phone's ping and the watch's echo ended the exchange.
        Thread.sleep(300);
        await(() -> true);
        assertEquals(1, count("watch got /ping"));
        assertEquals(1, count("phone got /ping"));
        // Both sides send the same PROTOCOL_VERSION, so they are not flagged as incompatible.
        assertFalse(Connection.areIncompatibleVersions(watch));
    }

    @Test
    public void aProtocolAskedForOffTheMainThreadIsHandedOutOnlyAfterItsInit() throws Exception {
        await(() -> count("watch connected") > 0);
        final Late[] fromWorker = new Late[1];
        // Late is registered by no one, so this get must create it; the test spins until the
        // worker thread is parked waiting for the main thread.
        Thread worker = new Thread(() -> fromWorker[0] = Connection.get(watch, Late.class));
        worker.start();
        // The worker waits for the main thread to run the protocol's init.
        while (worker.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        // This call on the main thread runs init, which sets side to "watch", and releases the
        // waiting worker.
        Late fromMain = Connection.get(watch, Late.class);
        assertEquals("watch", ((Recorder) fromMain).side);
        await(() -> !worker.isAlive());
        // Both threads must hold the same instance, so the protocol is created once.
        assertTrue(fromWorker[0] == fromMain);
    }

    @Test
    public void twoWatchesEchoingThePhonesPingEndTheExchange() throws Exception {
        await(() -> count("phone got /ping") > 0);
        GoogleApiClient second = new GoogleApiClient.Builder(watch).addApi(Wearable.API).build();
        second.blockingConnect();
        // Watches hear only the phone, whose ping on the join is the first to reach the second watch;
        // the stand-in's nodes all hear each other, so the second watch answers only that node.
        final List<String> fromPhone = Collections.synchronizedList(new ArrayList<String>());
        Wearable.MessageApi.addListener(second, event -> {
            if ("/ping".equals(event.getPath()) && (fromPhone.isEmpty() || fromPhone.contains(event.getSourceNodeId()))) {
                fromPhone.add(event.getSourceNodeId());
                Wearable.MessageApi.sendMessage(second, event.getSourceNodeId(), "/ping", event.getData());
            }
        });
        // The phone pings once as the second watch joins, both watches echo, and then it ends.
        // The main looper runs task by task, as a ping that never ends would keep it busy.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + 20_000_000_000L;
        // Runs for up to 20 s, but from the first ping heard the limit shrinks to 500 ms from
        // then; five pings would end the loop at once, while exactly one is expected.
        while (System.nanoTime() < end && fromPhone.size() < 5) {
            if (!fromPhone.isEmpty()) {
                end = Math.min(end, System.nanoTime() + 500_000_000L);
            }
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        assertEquals(1, fromPhone.size());
        second.disconnect();
    }

    @Test
    public void aPeerWithAnotherVersionIsIncompatible() throws Exception {
        await(() -> count("watch connected") > 0);
        // With the phone gone, the only answer the watch gets is this client's ping.
        disconnectPhone();
        // A phone running another version of the library.
        GoogleApiClient other = new GoogleApiClient.Builder(watch).addApi(Wearable.API).build();
        other.blockingConnect();
        Wearable.MessageApi.addListener(other, event -> { });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The ping carries only a version one above the library's own, which is enough for the
        // watch to flag the peer.
        out.writeInt(Connection.PROTOCOL_VERSION + 1);
        out.close();
        for (com.google.android.gms.wearable.Node node : Wearable.NodeApi.getConnectedNodes(other).await().getNodes()) {
            Wearable.MessageApi.sendMessage(other, node.getId(), "/ping", bytes.toByteArray()).await();
        }
        await(() -> Connection.areIncompatibleVersions(watch));
        other.disconnect();
    }

    @Test
    public void connectivityUpdateReachesTheCallbacks() throws Exception {
        await(() -> count("watch connected") > 0);
        final boolean[] changed = new boolean[1];
        ConnectivityStatus.checkConnectivity(watch, () -> changed[0] = true);
        await(() -> changed[0]);
        // Exactly one update message is expected for a single check.
        assertEquals(1, count("watch got /connectivity_update"));
        // Robolectric's phone is on a connected mobile network.
        assertFalse(ConnectivityStatus.isOffline(watch));
        assertFalse(ConnectivityStatus.hasPhoneWifi(watch));
    }

    @Test
    public void settingsSyncBothWays() throws Exception {
        await(() -> count("watch connected") > 0);
        SharedPreferences phonePrefs = PreferenceManager.getDefaultSharedPreferences(phone);
        SharedPreferences watchPrefs = PreferenceManager.getDefaultSharedPreferences(watch);

        // The watch setting is sent to the phone, which stores it with sync version 1.
        Connection.get(watch, ApplicationSettings.class).onPreferenceChanged(null, "volume", 7);
        await(() -> phonePrefs.getInt("volume", 0) == 7);
        assertEquals(1, phonePrefs.getLong("__sync_version", 0));

        // A change on the phone flows back; the watch ends with both keys and version 2, one for
        // each synced change.
        phonePrefs.edit().putString("layout", "unshowFolders").commit();
        await(() -> "unshowFolders".equals(watchPrefs.getString("layout", null)));
        assertEquals(2, watchPrefs.getLong("__sync_version", 0));
        assertEquals(7, watchPrefs.getInt("volume", 0));
    }

    @Test
    public void registeredAssetArrivesFromThePhone() throws Exception {
        await(() -> count("watch connected") > 0);
        // The returned path is where the watch stores the asset; loading ends when the callback
        // reports done.
        String path = AssetLoader.registerAsset(watch, "ffmpeg", "1");
        final List<String> progress = new ArrayList<>();
        AssetLoader.startLoadingInForeground(watch, new AssetLoader.Callback() {
            public void onStartLoadingAssets() {
                progress.add("start");
            }

            public void onProgressedLoadingAssets(int percent) {
                progress.add("" + percent);
            }

            public void onDoneLoadingAssets() {
                progress.add("done");
            }
        });
        await(() -> progress.contains("done"));
        assertTrue(AssetLoader.isLoaded(watch));
        assertEquals("start", progress.get(0));
        // Progress starts with "start", and the entry before the final "done" must be 100.
        assertEquals("100", progress.get(progress.size() - 2));
        InputStream asset = phone.getAssets().open("ffmpeg");
        // The watch's copy must equal the phone's asset byte for byte.
        assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void analyticsReachTheAnalyticsService() throws Exception {
        // Hits are only sent once the phone service has a tracking id, which each hit then carries
        // as &tid.
        GoogleAnalyticsService.init(phone, "UA-1");
        await(() -> count("watch connected") > 0);
        Analytics.logEvent(watch, "Video", "Play");
        Analytics.logUserTiming(watch, "Video", "Load", "first", 1200);
        await(() -> GoogleAnalytics.getInstance(phone).getSentHits().size() >= 6);
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(phone).getSentHits();
        // The event comes first, while the timing hit may sit anywhere in the sent list.
        assertEquals(Map.of("&t", "event", "&ec", "Video", "&ea", "Play", "&tid", "UA-1"), hits.get(0));
        assertTrue(hits.contains(Map.of("&t", "timing", "&utc", "Video", "&utv", "Load", "&utl", "first", "&utt", "1200", "&tid", "UA-1")));
    }

    @Test
    public void phoneDataQueriesAndReloadsArriveThroughTheLoaders() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) phone.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is set before the query, so the first answer must be "first".
        clipboard.setText("first");
        await(() -> count("watch connected") > 0);
        final List<Object> received = new ArrayList<>();
        PhoneData.PhoneDataCallback<Object> callback = new PhoneData.PhoneDataCallback<Object>() {
            public Context getContext() {
                return watch;
            }

            public void onDataReceived(Object data) {
                received.add(data);
            }
        };
        PhoneData.query(watch, new ClipboardApi.PhoneClipboardTextSelector(), callback);
        PhoneData.query(watch, new com.jalnetra.wearlibrary.apis.AudioManagerApi.MusicActiveSelector(), callback);
        // The two answers may arrive in either order, so each is checked with contains.
        await(() -> received.size() == 2);
        assertTrue(received.contains("first"));
        assertTrue(received.contains(Boolean.FALSE));

        clipboard.setText("second");
        // A reload on the phone pushes a new value unasked; it arrives as a third callback and
        // also becomes the stored last value.
        com.jalnetra.wearlibrary.phone.features.PhoneData.reload(phone, new ClipboardApi.PhoneClipboardTextSelector());
        await(() -> received.size() == 3);
        assertEquals("second", received.get(2));
        assertEquals("second", PhoneData.getLastValue(watch, new ClipboardApi.PhoneClipboardTextSelector()));
    }

    @Test
    public void httpThroughTheWatchProxyReachesThePhoneServer() throws Exception {
        int port;
        // A free port is found by opening a server socket on port 0 and closing it again, then the
        // phone-side server listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final List<String> uris = new ArrayList<>();
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                uris.add(session.getUri());
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "hello from the phone");
            }
        };
        server.start();
        // The phone bridge forwards to that server, and the watch bridge listens on 4332 once a
        // ping shows the sides are linked.
        com.jalnetra.wearlibrary.phone.features.HttpBridge.start(phone, port);
        await(() -> count("watch got /ping") > 0);
        Connection.get(watch, HttpBridge.class).setPort(4332);

        // As the player does, the request runs off the main thread, which delivers the channels.
        java.util.concurrent.FutureTask<String> request = new java.util.concurrent.FutureTask<>(() -> {
            // Through an HTTP proxy the request line carries the full URL, so the phone server
            // sees it as its URI, as the final assertion checks.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://wearvideos/video1")
                    .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 4332)));
            connection.setReadTimeout(20000);
            return connection.getResponseCode() + " " + new String(connection.getInputStream().readAllBytes());
        });
        new Thread(request).start();
        // await keeps running the main looper, which the request thread needs while it waits.
        await(request::isDone);
        assertEquals("200 hello from the phone", request.get());
        assertEquals(List.of("http://wearvideos/video1"), uris);
        server.stop();
    }

    @Test
    public void phoneIntentsStartTheRightPhoneActivities() throws Exception {
        // All four intents are sent, and the wait is for the share message, which goes last.
        await(() -> count("phone connected") > 0);
        PhoneIntents.openCompanionAppShop(watch, "unlockvideos");
        PhoneIntents.openGooglePlay(watch, "com.jalnetra.wearvideos");
        PhoneIntents.openActivity(watch, "com.jalnetra.wearvideos.PhoneActivity", Map.of("EXTRA_SETTINGS", "Settings"));
        PhoneIntents.showShareActivityChooser(watch, "Video", "look", Uri.parse("file:///sdcard/DCIM/Camera/v.mp4"));
        await(() -> count("phone got " + PhoneIntents.SHARE) > 0);

        // Robolectric hands the started activities back newest first.
        Intent share = shadowOf(watch).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.parse("file:///sdcard/DCIM/Camera/v.mp4"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Settings", shadowOf(watch).getNextStartedActivity().getStringExtra("EXTRA_SETTINGS"));
        assertEquals(Uri.parse("market://details?id=com.jalnetra.wearvideos"), shadowOf(watch).getNextStartedActivity().getData());
        Intent shop = shadowOf(watch).getNextStartedActivity();
        assertEquals("com.jalnetra.wearvideos.PhoneActivity", shop.getComponent().getClassName());
        assertEquals("unlockvideos", shop.getStringExtra("EXTRA_SHOW_SHOP"));
        assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPeerThatLeavesDisconnectsTheOtherSide() throws Exception {
        await(() -> count("watch connected") > 0);
        disconnectPhone();
        await(() -> count("watch disconnected") > 0);
        // A Boolean array lets null mean no answer yet, as opposed to false.
        final Boolean[] connected = new Boolean[1];
        Connection.checkConnection(watch, isConnected -> connected[0] = isConnected);
        await(() -> connected[0] != null);
        assertFalse(connected[0]);
    }

    @Test
    public void aWatchCrashReachesThePhoneListener() throws Exception {
        // Both reporters are set up on one application; the thread's uncaught exception goes to
        // the watch reporter, and join returns only after that handler has run.
        WearCrashReportingPhone.init(watch);
        WearCrashReporting.init(watch);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("watch crashed");
        });
        crashing.start();
        crashing.join();
        CrashReport phoneReports = CrashReport.getInstance(watch);
        // The report is read back through the phone's crash report store for the same application.
        await(() -> !phoneReports.getPlayStoreReports().isEmpty());
        assertEquals("watch crashed", phoneReports.getPlayStoreReports().get(0).getThrowable().getMessage());
    }

    @Test
    public void theWatchLicenseFollowsTheShop() throws Exception {
        // Waiting for the first license update makes the starting state known: not the full
        // version.
        await(() -> count("watch got /license_update") > 0);
        assertFalse(LicenseState.isFullVersion(watch));
        try {
            PhoneAppTest.setOwned(phone, InAppShop.SKU_FULL_VERSION);
            await(() -> LicenseState.isFullVersion(watch));
        } finally {
            // Ownership is reset to no SKUs, so later tests start without the full version.
            PhoneAppTest.setOwned(phone);
        }
    }
}
