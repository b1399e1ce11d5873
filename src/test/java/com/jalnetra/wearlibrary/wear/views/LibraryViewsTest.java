/*
 * Covers the library's layout views on a round 320dp WearActivityBase: centre-item tracking in
 * WearListView, form rows, pager and background layouts in ambient mode, VideoControllerView with
 * a stub player, and ZoomableDocumentView requests. Each test builds its views in code, sets them
 * as content, idles the looper so layout runs, then drives them with clicks, synthetic touches or
 * a looper clock moved forward by a set time. All listeners write to one events list, so each test
 * ends by comparing that list.
 */
package com.jalnetra.wearlibrary.wear.views;

import static com.jalnetra.wearlibrary.wear.WearTestSupport.idle;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.idleFor;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class LibraryViewsTest {
    private WearActivityBase activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WearActivityBase.class).setup().get();
    }

    /**
     * The adapter shows each string as its own label.
     */
    private ListActivityLayout list(List<String> items) {
        ListActivityLayout layout = new ListActivityLayout(activity);
        layout.setListAdapter(new WearListViewAdpater<String>() {
            @Override
            public CharSequence getText(String item) {
                return item;
            }
        });
        layout.setListItems(items);
        return layout;
    }

    @Test
    public void theRowInTheMiddleIsTheCentreItem() {
        ListActivityLayout layout = list(Arrays.asList("a", "b", "c"));
        activity.setContentView(layout);
        idle();
        WearListView listView = (WearListView) layout.findViewById(R.id.listLayoutList);
        // Registering the listener reports the current centre, "a", at once; setItem(2) then
        // reports "c".
        listView.setOnCenterItemChangeListener(new WearListView.OnCenterItemChangeListener<String>() {
            public void onCenterItemSelected(String item) {
                events.add(item);
            }

            public void onCenterItemNotAvailable() {
                events.add("none");
            }
        });
        layout.setItem(2);
        idle();
        assertEquals("c", listView.getCenterItem());
        assertEquals(1f, ((TextView) listView.getCenterItemView().findViewById(R.id.wlistItemText)).getAlpha(), 0);
        // A long press on the central row, right of its label, is a long click on its item.
        listView.setOnItemClickListener(new WearListView.OnItemClickListener<String>() {
            public void onItemClick(String item) {
                events.add("click " + item);
            }

            public void onItemLongClick(String item) {
                events.add("long " + item);
            }

            public void onTopEmptyRegionClick() {
                events.add("top");
            }

            public void onTopEmptyRegionLongClick() {
                events.add("long top");
            }
        });
        // The touch lands at the right edge, halfway down the list, beside the central row's
        // label.
        float x = listView.getWidth() - 5, y = listView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is held 50 ms past the long-press timeout before it is lifted, so the event
        // counts as a long click.
        idleFor(ViewConfiguration.getLongPressTimeout() + 50);
        listView.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The header icon shows only at the top.
        assertEquals(View.GONE, layout.findViewById(R.id.listLayoutTopIcon).getVisibility());
        // An empty list shows the empty text and tells the listener that no centre item is
        // available.
        layout.setListItems(new ArrayList<String>());
        idle();
        assertEquals(View.VISIBLE, layout.findViewById(R.id.listLayoutEmptyText).getVisibility());
        assertEquals(Arrays.asList("a", "c", "long c", "none"), events);
    }

    @Test
    public void aShorterListScrollsBackToItsLastItem() {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            items.add("" + i);
        }
        ListActivityLayout layout = list(items);
        activity.setContentView(layout);
        // The centre is set to item 15 of 20; after the list shrinks to 5 items, it moves back to
        // the last one, "4".
        layout.setItem(15);
        idle();
        layout.setListItems(items.subList(0, 5));
        idle();
        assertEquals("4", ((WearListView) layout.findViewById(R.id.listLayoutList)).getCenterItem());
    }

    @Test
    public void formRowsLayOutAndAct() {
        FormActivityLayout form = new FormActivityLayout(activity);
        activity.setContentView(form);
        FormTitleView title = new FormTitleView(activity);
        title.setTitle("Title", "Sub", Color.BLUE);
        FormTextView text = new FormTextView(activity);
        text.setHyperText("see <a href=\"http://localhost/help\">help</a>", href -> events.add(href));
        FormImageView image = new FormImageView(activity);
        image.setImage(R.drawable.ic_launcher_photos, 40);
        FormCustomView custom = new FormCustomView(activity);
        custom.setContentView(new View(activity));
        FormFullScreenView full = new FormFullScreenView(activity);
        full.setContentView(new View(activity));
        FormButton button = new FormButton(activity);
        button.setOkAction("Save", "Saving", new FormButton.OnActionListener() {
            public void onClick() {
                events.add("saved");
            }

            public boolean onInterceptDelay() {
                return false;
            }
        });
        // The form is filled in this order: title, linked text, separator, image, custom view,
        // full-screen view and button.
        for (FormView row : new FormView[]{title, text, new FormSeparator(activity), image, custom, full, button}) {
            form.appendView(row);
        }
        idle();
        assertEquals(Color.BLUE, title.getFormBackgroundColor());
        // The text row has no bottom padding, and the full-screen row has no left padding.
        assertEquals(0, text.getPaddingBottom());
        assertEquals(0, full.getPaddingLeft());
        assertEquals(View.VISIBLE, image.findViewById(R.id.wearTextViewImage).getVisibility());

        TextView body = (TextView) text.findViewById(R.id.wearTextViewText);
        ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        assertEquals("Save", button.getActionText());
        // Clicking shows the busy label "Saving"; the OK action runs only after the 2000 ms have
        // passed.
        button.click();
        assertEquals("Saving", ((TextView) button.findViewById(R.id.wearButtonButton)).getText().toString());
        idleFor(2000);
        assertEquals(Arrays.asList("http://localhost/help", "saved"), events);
    }

    @Test
    public void pagerAndBackgroundLayoutsPassAmbientModeToTheirPages() {
        ListActivityLayout first = list(Arrays.asList("a"));
        ListActivityLayout second = list(Arrays.asList("b"));
        PagerActivityLayout pager = new PagerActivityLayout(activity);
        pager.setContentViews(first, second);
        BackgroundImageLayout background = new BackgroundImageLayout(activity);
        background.setContentView(pager);
        activity.setContentView(background);
        idle();
        pager.showContentView(second);
        // The pager's first child is the ViewPager, and the second page sits at index 1.
        assertEquals(1, ((ViewPager) pager.getChildAt(0)).getCurrentItem());
        // Ambient mode passes through the background layout and pager to both pages, not only the
        // visible one, and blackens each of them.
        activity.onEnterAmbient(new Bundle());
        assertEquals(Color.BLACK, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(Color.BLACK, ((ColorDrawable) second.getBackground()).getColor());

        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The layout has two stacked background views; once 600 ms have passed, the new bitmap is
        // on the first view and the second is gone.
        background.setBackgroundImageSmooth(image);
        idleFor(600);
        assertSame(image, ((BitmapDrawable) background.findViewById(R.id.backgroundImageLayoutBackground).getBackground()).getBitmap());
        assertEquals(View.GONE, background.findViewById(R.id.backgroundImageLayoutBackground2).getVisibility());
    }

    @Test
    public void videoControllerDrivesThePlayer() {
        VideoControllerView controller = new VideoControllerView(activity);
        final boolean[] playing = {true};
        // The stub player starts at volume 30 and stores whatever the volume bar sets.
        final int[] volume = {30};
        controller.setPlayer(new VideoControllerView.Player() {
            public void replay() {
                events.add("replay");
            }

            public void pause() {
                playing[0] = false;
                events.add("pause");
            }

            public void seek(long time) {
                events.add("seek " + time);
            }

            public void resume() {
                playing[0] = true;
                events.add("resume");
            }

            public boolean isPlaying() {
                return playing[0];
            }

            public boolean isPaused() {
                return !playing[0];
            }

            public boolean isFinished() {
                return false;
            }

            public boolean canSeek() {
                return true;
            }

            public long getCurrentTime() {
                return 30000;
            }

            public long getDuration() {
                return 120000;
            }

            public void setVolume(int progress) {
                volume[0] = progress;
            }

            public int getVolume() {
                return volume[0];
            }
        }, true);
        activity.setContentView(controller);
        idle();
        controller.performClick();
        idle();
        assertEquals(View.VISIBLE, controller.findViewById(R.id.videoControllerPanel).getVisibility());
        // Position 30000 of 120000 ms gives 25 on the seek bar, and the duration reads "02:00".
        assertEquals(25, ((SeekBar) controller.findViewById(R.id.videoControllerSeekBar)).getProgress());
        assertEquals("02:00", ((TextView) controller.findViewById(R.id.videoControllerDurationTextView)).getText().toString());
        // Pause, play and restart map to pause(), resume() and replay().
        controller.findViewById(R.id.videoControllerPauseButton).performClick();
        controller.findViewById(R.id.videoControllerPlayButton).performClick();
        controller.findViewById(R.id.videoControllerRestartButton).performClick();
        SeekBar seekBar = (SeekBar) controller.findViewById(R.id.videoControllerSeekBar);
        // Tapping the centre of the track seeks to half of 120000, which is 60000, and the
        // controller then resumes.
        tap(seekBar, seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f, seekBar.getHeight() / 2f);
        controller.findViewById(R.id.videoControllerVolumeButton).performClick();
        idle();
        SeekBar volumeBar = (SeekBar) controller.findViewById(R.id.videoControllerVolumeBar);
        assertEquals(30, volumeBar.getProgress());
        // A tap near the right end of the volume bar sets a value above 90.
        tap(volumeBar, volumeBar.getWidth() - volumeBar.getPaddingRight() - 1, volumeBar.getHeight() / 2f);
        assertTrue(volume[0] > 90);
        assertEquals(Arrays.asList("pause", "resume", "replay", "seek 60000", "resume"), events);
    }

    @Test
    public void documentViewZoomsInOnATap() {
        ZoomableDocumentView document = new ZoomableDocumentView(activity);
        document.setOnZoomListener(zoom -> events.add("zoom " + zoom));
        activity.setContentView(document);
        idle();
        document.setDocumentCallback(new ZoomableDocumentView.DocumentContentCallback() {
            public void loadFullDocumentImage(int width, int height) {
                events.add("full");
            }

            public void loadZoomedDocumentImage(android.graphics.RectF rect, int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
                events.add("zoomed");
            }
        });
        document.setFullDocumentImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // The first event logged is the full-image request; after the tap on the centre and one
        // second of clock time, a zoomed-region request must also appear.
        tap(document, document.getWidth() / 2f, document.getHeight() / 2f);
        idleFor(1000);
        assertEquals("full", events.get(0));
        assertTrue(events.toString(), events.contains("zoomed"));
        // A request still pending when the callback is cleared is dropped.
        tap(document, document.getWidth() / 2f, document.getHeight() / 2f);
        document.setDocumentCallback(null);
        // The test expects no error while the clock runs past the dropped request.
        idleFor(1000);
    }
}
