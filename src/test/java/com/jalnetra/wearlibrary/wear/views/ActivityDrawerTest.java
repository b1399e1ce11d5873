/*
 * Drives ActivityDrawer through a WearActivityBase on a round 320dp screen: peek icons and the
 * action menu, delayed actions shown by OverlayActionAnimation, phone actions with progress and
 * results, and the ambient clock. Each test adds items with addAction, clicks them, then follows
 * the activities that were started by launching them and advancing the looper clock. Listeners
 * write to the shared events list, and phone actions park their callback in pending so the test
 * can choose how each one ends.
 */
package com.jalnetra.wearlibrary.wear.views;

import static com.jalnetra.wearlibrary.wear.WearTestSupport.idle;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.idleFor;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class ActivityDrawerTest {
    private WearActivityBase activity;
    private ActivityDrawer drawer;
    private final List<String> events = new ArrayList<String>();
    /**
     * Holds the callback from the latest onExecute; the test finishes the phone action through it,
     * so the action stays open until then.
     */
    private PhoneActions.PhoneActionCallback pending;

    @Before
    public void setUp() {
        // setup() runs the activity through its lifecycle; the content layout needs a list
        // adapter, so an empty anonymous subclass is given.
        activity = Robolectric.buildActivity(WearActivityBase.class).setup().get();
        ListActivityLayout content = new ListActivityLayout(activity);
        content.setListAdapter(new WearListViewAdpater<String>() {
        });
        activity.setContentView(content);
        drawer = activity.getDrawer();
        idle();
    }

    /**
     * Each click adds the given name to events, so tests can check exactly which actions ran and
     * in what order.
     */
    private ActivityActionDrawerItem.OnActionListener action(final String name) {
        return new ActivityActionDrawerItem.OnActionListener() {
            public boolean onInterceptDelay() {
                return false;
            }

            public void onClick() {
                events.add(name);
            }
        };
    }

    /**
     * onExecute only logs and stores the callback; success, timeout or failure happens later, when
     * the test calls pending.
     */
    private ActivityActionDrawerItem.OnPhoneActionListener phoneAction() {
        return new ActivityActionDrawerItem.OnPhoneActionListener() {
            public boolean onInterceptDelay() {
                return false;
            }

            public void onExecute(PhoneActions.PhoneActionCallback callback) {
                events.add("execute");
                pending = callback;
            }

            public void onSuccess() {
                events.add("success");
            }

            public void onTimeout() {
                events.add("timeout");
            }

            public void onFail(String msg) {
                events.add("fail " + msg);
            }
        };
    }

    private View peek(int id) {
        // Looks inside the action drawer view itself, where the peek icons sit.
        return activity.findViewById(R.id.activityDrawerActionDrawer).findViewById(id);
    }

    /** The open drawer's row with this title. */
    private View row(String title) {
        // Rows sit at child 0 of the drawer's child 1, and in each row the title TextView is child
        // 1; a missing title fails the test at once.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.activityDrawerActionDrawer)).getChildAt(1)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            if (((TextView) row.getChildAt(1)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The activity the last action started, run. */
    private Activity startedScreen(Class<?> type) throws Exception {
        // Asserts that the next started intent targets the given class, then launches it and
        // returns the running screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(intent);
    }

    @Test
    public void peekIconsRunTheFirstTwoActionsAndMoreOpensTheMenu() throws Exception {
        drawer.addAction().setAction(R.drawable.action_like, R.string.rate_like, action("like"));
        // With only two actions, the "more" icon stands for the second, disabled one, so clicking
        // it logs nothing and opens no menu.
        drawer.addAction().setDisabledAction(R.drawable.action_dislike, R.string.rate_dislike);
        peek(R.id.actionDrawerPeekPrimaryImageView).performClick();
        peek(R.id.actionDrawerPeekMoreImageView).performClick();
        assertEquals(List.of("like"), events);
        assertFalse(drawer.isActionMenuOpen());

        // A third action makes "more" open the menu instead.
        drawer.addAction().setAction(R.drawable.action_search, R.string.search, action("search"));
        peek(R.id.actionDrawerPeekMoreImageView).performClick();
        assertTrue(drawer.isActionMenuOpen());
        // The disabled row does nothing when clicked; the search row closes the menu at once, but
        // its action is checked only after 150 ms.
        row(activity.getString(R.string.rate_dislike)).performClick();
        row(activity.getString(R.string.search)).performClick();
        assertFalse(drawer.isActionMenuOpen());
        idleFor(150);
        assertEquals(List.of("like", "search"), events);
    }

    @Test
    public void delayedActionRunsUnlessItsOverlayIsTapped() throws Exception {
        ActivityActionDrawerItem delayed = drawer.addAction();
        delayed.setDelayedAction(R.drawable.action_cancel, R.string.share_mail, R.string.share_message, action("sent"));
        // A delayed action starts the overlay, which shows the message; the action runs only once
        // the overlay has timed out and finished.
        delayed.click();
        Activity overlay = startedScreen(OverlayActionAnimation.class);
        assertEquals(activity.getString(R.string.share_message), ((TextView) overlay.findViewById(R.id.actionOverlayText)).getText().toString());
        idleFor(2000);
        assertTrue(overlay.isFinishing());
        assertEquals(List.of("sent"), events);

        delayed.click();
        overlay = startedScreen(OverlayActionAnimation.class);
        // Tapping the overlay's confirm view in time finishes it without running the action, so
        // events still holds one "sent".
        overlay.findViewById(R.id.actionOverlayConfirmView).performClick();
        idleFor(2000);
        assertTrue(overlay.isFinishing());
        assertEquals(List.of("sent"), events);

        // With a 500 ms delay, the runnable has fired by the time 600 ms have passed.
        OverlayActionAnimation.showDelayedAction(activity, R.drawable.action_cancel, R.string.share_message, 500, () -> events.add("soon"));
        startedScreen(OverlayActionAnimation.class);
        idleFor(600);
        assertEquals(List.of("sent", "soon"), events);
    }

    @Test
    public void phoneActionShowsProgressUntilSuccessTimeoutOrFailure() throws Exception {
        ActivityActionDrawerItem item = drawer.addAction();
        item.setConfirmPhoneAction(R.drawable.open_on_phone, R.string.share_on_phone, R.string.installing, phoneAction());
        item.click();
        Activity overlay = startedScreen(OverlayActionAnimation.class);
        // The confirming variant shows a progress view in the overlay while the phone action is
        // pending.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.actionOverlayProgress).getVisibility());
        // Success finishes the overlay and starts a ConfirmationActivity with the success
        // animation, which closes itself within 1300 ms.
        pending.onSuccess();
        assertTrue(overlay.isFinishing());
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        Activity animation = launch(confirmation);
        idleFor(1300);
        assertTrue(animation.isFinishing());
        assertEquals(List.of("execute", "success"), events);

        // The same item is given a plain phone action; timeout and failure then show toasts.
        item.setPhoneAction(R.drawable.open_on_phone, R.string.share_on_phone, R.string.installing, phoneAction());
        item.click();
        pending.onTimeout();
        assertEquals(activity.getString(R.string.action_timeout), ShadowToast.getTextOfLatestToast());
        item.click();
        // A null failure message still gives the toast "<label> failed", and the listener logs
        // "fail null".
        pending.onFail(null);
        assertEquals(activity.getString(R.string.share_on_phone) + " failed", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("execute", "success", "execute", "timeout", "execute", "fail null"), events);
    }

    @Test
    public void ambientModeShowsTheClockAndBlackensTheScreenUntilItEnds() {
        View time = activity.findViewById(R.id.activityBaseTimeView);
        // The drawer container's first child is the content whose background turns black in
        // ambient mode.
        View content = ((ViewGroup) activity.findViewById(R.id.activityDrawerContainer)).getChildAt(0);
        activity.onEnterAmbient(new Bundle());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(Color.BLACK, ((ColorDrawable) content.getBackground()).getColor());
        // An ambient update in between must not undo the ambient state; leaving ambient hides the
        // clock again and restores a white background.
        activity.onUpdateAmbient();
        activity.onExitAmbient();
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) content.getBackground()).getColor());
    }
}
