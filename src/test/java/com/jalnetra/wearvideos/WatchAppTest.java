/*
 * Runs the watch app with its phone side in one process on a round 320 dp screen and walks the
 * user's paths. These are the folder list, the video grid, the player controls, picking a video
 * for another app, opening a video by id, and the player drawer's actions. Videos are copies of
 * one sample, each registered with a date in the static store of WatchTestApplication. Work
 * crosses to the phone asynchronously, so tests poll with await, or with play when the looper
 * clock must move too. launchFolders must finish before openFirstFolder clicks the list.
 */
package com.jalnetra.wearvideos;

import static com.jalnetra.wearlibrary.LinkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.wear.features.AssetLoader;

import devicestubs.MediaStoreProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = WatchTestApplication.class, qualifiers = "w320dp-h320dp-round")
public class WatchAppTest {
    private static File sample;
    private File dir;

    @BeforeClass
    public static void makeSample() throws Exception {
        // One sample is made for the whole class and copied for each video, so no test generates
        // its own.
        sample = MediaStoreProvider.makeSampleVideo(new File(Files.createTempDirectory("sample").toFile(), "s.mp4"), 2);
    }

    private long addVideo(String path, int month) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.copy(sample.toPath(), file.toPath());
        // GregorianCalendar months start at 0, so month 0 is January and 1 is February of the same
        // year; the store gets that time in milliseconds and returns the new video's id.
        return WatchTestApplication.store.addVideo(file, new GregorianCalendar(2015, month, 1).getTimeInMillis());
    }

    @Before
    public void setUp() throws Exception {
        // A new directory per test keeps Files.copy from failing on a file that a previous test
        // already made.
        dir = Files.createTempDirectory("media").toFile();
    }

    /**
     * Unlike the printing walk in PhoneStart, empty texts are kept, so each text's index in the
     * list stays fixed for a given layout.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void theFolderListShowsThePhonesFolders() throws Exception {
        addVideo("DCIM/Camera/a.mp4", 0);
        addVideo("DCIM/Camera/b.mp4", 1);
        addVideo("Movies/c.mp4", 1);
        WearActivity activity = Robolectric.buildActivity(WearActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.mainListView);
        // The first wait is for the native libraries and the list to show; the second is for the
        // phone's folder data to fill the rows.
        await(() -> AssetLoader.isLoaded(activity) && list.getVisibility() == View.VISIBLE);
        await(() -> texts(list).contains("Movies"));
        List<String> shown = texts(list);
        // Each folder row gives a name and then a count: Camera with a and b at indexes 0 and 1,
        // Movies with c at 2 and 3, and one video reads as 1 video.
        assertEquals("Camera", shown.get(0));
        assertEquals("2 videos", shown.get(1));
        assertEquals("1 video", shown.get(3));
        // Child 0 is the row above the folders, so child 1 is Camera; its thumbnail arrives later,
        // hence the wait.
        View firstRow = list.getChildAt(1);
        ImageView thumbnail = firstRow.findViewById(R.id.folderListEntryImageView);
        await(() -> thumbnail.getDrawable() != null);
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** WearActivity once the phone's native libraries are in and the folders are listed. */
    private WearActivity launchFolders(Intent intent) throws Exception {
        WearActivity activity = Robolectric.buildActivity(WearActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.mainListView);
        await(() -> AssetLoader.isLoaded(activity) && list.getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Opens the first folder of the list. */
    private static Intent openFirstFolder(WearActivity folders) {
        ListView list = folders.findViewById(R.id.mainListView);
        // Position 1 skips the row at 0. The click starts the folder's video grid either plainly
        // or for a result, so both queues are checked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(folders).getNextStartedActivity();
        return started != null ? started : shadowOf(folders).getNextStartedActivityForResult().intent;
    }

    /** Every activity started so far, newest first. */
    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // Each call takes the intent off the queue, so calling this and ignoring the list clears
        // it, and later calls see only newer starts.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            started.add(intent);
        }
        return started;
    }

    /** Runs the main looper with the device clock moving until the condition holds. */
    private static void play(Callable<Boolean> condition) throws Exception {
        // The limit is sixty seconds of real time; each turn moves the looper clock 100 ms and
        // sleeps 10 ms so background threads get to run.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void aFolderShowsTenVideosInRowsOfTwoAndTheUnlockRow() throws Exception {
        for (int i = 0; i < 12; i++) {
            addVideo("DCIM/Camera/v" + i + ".mp4", 0);
        }
        VideoStreamActivity stream = Robolectric.buildActivity(VideoStreamActivity.class, openFirstFolder(launchFolders(new Intent(app, WearActivity.class)))).setup().get();
        ListView list = stream.findViewById(R.id.videoStreamListView);
        ListAdapter rows = list.getAdapter();
        // A spacer under the header, five rows of two videos, the unlock row.
        assertEquals(7, rows.getCount());
        // Row 1 is the first pair of tiles; each text is a duration, both 00:02 from the shared
        // sample.
        View row = rows.getView(1, null, list);
        assertEquals(List.of("00:02", "00:02"), texts(row));
        ImageView thumbnail = row.findViewById(R.id.videoStreamListEntryImageView1);
        await(() -> thumbnail.getDrawable() != null);

        // Row 6, the last row, holds the view that asks for the full version.
        View unlock = rows.getView(6, null, list).findViewById(R.id.videoStreamListEntryFullVersionView);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        startedActivities();
        unlock.performClick();
        // The request reaches PhoneActivity over the phone link, so it is polled; the first
        // PhoneActivity start found decides, and it must ask for the unlockvideos shop.
        await(() -> {
            for (Intent intent : startedActivities()) {
                if (intent.getComponent() != null && PhoneActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    return "unlockvideos".equals(intent.getStringExtra("EXTRA_SHOW_SHOP"));
                }
            }
            return false;
        });
    }

    @Test
    public void aVideoPlaysFromThePhoneThroughBothBridges() throws Exception {
        addVideo("DCIM/Camera/a.mp4", 0);
        VideoStreamActivity stream = Robolectric.buildActivity(VideoStreamActivity.class, openFirstFolder(launchFolders(new Intent(app, WearActivity.class)))).setup().get();
        ListView list = stream.findViewById(R.id.videoStreamListView);
        list.getAdapter().getView(1, null, list).findViewById(R.id.videoStreamListEntryImageView1).performClick();
        // The grid starts the player for a result; Robolectric only records the intent, so the
        // test builds VideoActivity from it.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(stream).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());

        View holder = video.findViewById(R.id.playerViewVideoHolder);
        View controller = video.findViewById(R.id.playerViewController);
        View playButton = video.findViewById(com.jalnetra.wearlibrary.R.id.videoControllerPlayButton);
        View pauseButton = video.findViewById(com.jalnetra.wearlibrary.R.id.videoControllerPauseButton);
        TextView time = video.findViewById(com.jalnetra.wearlibrary.R.id.videoControllerTimeTextView);
        await(() -> holder.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, controller.getVisibility());

        // A tap on the controller shows the controls; the paused player offers play.
        controller.performClick();
        assertEquals(View.VISIBLE, playButton.getVisibility());
        playButton.performClick();
        // 1100 ms of looper time while playing moves the clock to 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        controller.performClick();
        assertEquals(View.VISIBLE, pauseButton.getVisibility());
        assertEquals("00:01", time.getText().toString());
        pauseButton.performClick();
        // Three paused seconds must leave the time at 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        controller.performClick();
        assertEquals("00:01", time.getText().toString());

        playButton.performClick();
        View restart = video.findViewById(com.jalnetra.wearlibrary.R.id.videoControllerRestartButton);
        // Playing on until the restart button shows reaches the end at 00:02.
        play(() -> restart.getVisibility() == View.VISIBLE);
        assertEquals("00:02", time.getText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playback also posts a notification under this id.
        assertNotNull(shadowOf(notifications).getNotification(23454));
    }

    @Test
    public void pickingAVideoReturnsItsPhoneUriAndThumbnail() throws Exception {
        long id = addVideo("DCIM/Camera/a.mp4", 0);
        WearActivity folders = launchFolders(new Intent(Intent.ACTION_PICK).setType("video/*"));
        Intent pick = openFirstFolder(folders);
        VideoStreamActivity stream = Robolectric.buildActivity(VideoStreamActivity.class, pick).setup().get();
        ListView list = stream.findViewById(R.id.videoStreamListView);
        View row = list.getAdapter().getView(1, null, list);
        ImageView tile = row.findViewById(R.id.videoStreamListEntryImageView1);
        // The thumbnail goes with the result once the watch holds it.
        await(() -> tile.getDrawable() != null && MediaProviderApi.getInstance().getThumbnail(id) != null);
        tile.performClick();
        await(stream::isFinishing);

        // Robolectric does not pass results back by itself, so the grid's code and intent are
        // handed to the folder list, which then finishes with a result of its own.
        shadowOf(folders).receiveResult(pick, shadowOf(stream).getResultCode(), shadowOf(stream).getResultIntent());
        assertTrue(folders.isFinishing());
        Intent result = shadowOf(folders).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
        // The uri is the file path on the phone side, the one registered in the store.
        assertEquals(Uri.fromFile(new File(dir, "DCIM/Camera/a.mp4")), result.getParcelableExtra("EXTRA_PHONE_FILE_URI"));
        assertNotNull(result.getByteArrayExtra("EXTRA_PHONE_FILE_THUMBNAIL"));
    }

    @Test
    public void aVideoIdIntentOpensTheVideoOrFinishes() throws Exception {
        long id = addVideo("DCIM/Camera/a.mp4", 0);
        VideoViewIntentActivity known = Robolectric.buildActivity(VideoViewIntentActivity.class,
                new Intent(app, VideoViewIntentActivity.class).putExtra(VideoViewIntentActivity.EXTRA_VIDEO_ID, id)).setup().get();
        await(known::isFinishing);
        // A known id opens the player for a result, and the intent activity finishes.
        assertEquals(VideoActivity.class.getName(), shadowOf(known).getNextStartedActivityForResult().intent.getComponent().getClassName());

        VideoViewIntentActivity unknown = Robolectric.buildActivity(VideoViewIntentActivity.class,
                new Intent(app, VideoViewIntentActivity.class).putExtra(VideoViewIntentActivity.EXTRA_VIDEO_ID, id + 100)).setup().get();
        await(unknown::isFinishing);
        // id + 100 names no video, so the activity finishes without starting the player.
        assertNull(shadowOf(unknown).getNextStartedActivityForResult());

        // Without the id extra the activity finishes during setup, so no wait is needed.
        VideoViewIntentActivity missing = Robolectric.buildActivity(VideoViewIntentActivity.class).setup().get();
        assertTrue(missing.isFinishing());
    }

    /** The drawer's action menu of a watch screen. */
    private static Menu drawerActions(VideoActivity activity) throws Exception {
        // The drawer's menu is reached through its private actionDrawer field by reflection, so
        // renaming that field breaks this helper.
        Field drawer = activity.getDrawer().getClass().getDeclaredField("actionDrawer");
        drawer.setAccessible(true);
        return ((com.jalnetra.wearlibrary.wear.support.WearableActionDrawer) drawer.get(activity.getDrawer())).getMenu();
    }

    /** Taps a drawer action, as its row in the open drawer does. */
    private static void tap(MenuItem action) throws Exception {
        // The item's private clickListener is called directly, so the drawer never has to open.
        Field listener = action.getClass().getDeclaredField("clickListener");
        listener.setAccessible(true);
        ((MenuItem.OnMenuItemClickListener) listener.get(action)).onMenuItemClick(action);
    }

    @Test
    public void theDrawerSharesDeletesAndOpensOnThePhone() throws Exception {
        long id = addVideo("DCIM/Camera/a.mp4", 0);
        addVideo("DCIM/Camera/b.mp4", 0);
        WearActivity folders = launchFolders(new Intent(app, WearActivity.class));
        VideoStreamActivity stream = Robolectric.buildActivity(VideoStreamActivity.class, openFirstFolder(folders)).setup().get();
        ListView list = stream.findViewById(R.id.videoStreamListView);
        // The newest video comes first: b, then a.
        list.getAdapter().getView(1, null, list).findViewById(R.id.videoStreamListEntryImageView2).performClick();
        // The player is built from the intent the grid started for a result; it shows video a,
        // whose id is kept above.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(stream).getNextStartedActivityForResult().intent).setup().get();
        Menu actions = drawerActions(video);
        assertEquals(List.of("Share", "Delete", "Open on phone"), List.of(actions.getItem(0).getTitle().toString(),
                actions.getItem(1).getTitle().toString(), actions.getItem(2).getTitle().toString()));
        Uri file = Uri.fromFile(new File(dir, "DCIM/Camera/a.mp4"));

        // Share is set once the phone has answered with the video's file uri.
        MediaProviderApi.VideoUriSelector uri = new MediaProviderApi.VideoUriSelector();
        uri.videoId = id;
        // Polls until the phone's answer for this video's uri is cached on the watch.
        await(() -> com.jalnetra.wearlibrary.wear.features.PhoneData.getLastValue(app, uri) != null);
        // Empties the queue so that get(0) below is the intent started by Share.
        startedActivities();
        tap(actions.getItem(0));
        Intent share = startedActivities().get(0);
        assertEquals(com.jalnetra.wearlibrary.wear.activities.ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(file, share.getParcelableExtra("EXTRA_PHONE_FILE_URI"));
        assertEquals("video/*", share.getStringExtra("EXTRA_PHONE_FILE_TYPE"));

        startedActivities();
        // Open on phone ends in an ACTION_VIEW of the file uri, started through the phone side, so
        // it is polled.
        tap(actions.getItem(2));
        await(() -> {
            for (Intent intent : startedActivities()) {
                if (Intent.ACTION_VIEW.equals(intent.getAction()) && file.equals(intent.getData())) {
                    return true;
                }
            }
            return false;
        });

        tap(actions.getItem(1));
        Intent countdown = shadowOf(video).getNextStartedActivity();
        // Delete starts a countdown screen; other starts from the player are skipped until the
        // OverlayActionAnimation one.
        while (countdown != null && !countdown.getComponent().getClassName().endsWith("OverlayActionAnimation")) {
            countdown = shadowOf(video).getNextStartedActivity();
        }
        // Building the countdown activity lets it run; play then moves the clock until the player
        // finishes after the deletion.
        Robolectric.buildActivity(com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation.class, countdown).setup();
        play(video::isFinishing);
        assertNull(new MediaProvider().getVideoFilePath(app, id));
        ListView folderList = folders.findViewById(R.id.mainListView);
        // The folder list follows the deletion: Camera drops from 2 videos to 1.
        await(() -> texts(folderList).contains("1 video"));
    }
}
