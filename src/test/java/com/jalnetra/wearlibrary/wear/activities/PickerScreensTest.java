/*
 * Drives the library's picker screens under Robolectric on a round 320dp watch configuration. Each
 * screen is started by its show method from a plain caller, tapped on its central row or at a
 * computed spot, and its finished result is read back. The value, list preference, number, date
 * and keyboard choice pickers each return what was tapped. PickActivity turns an image pick into a
 * GET_CONTENT request and returns that request's answer unchanged.
 */
package com.jalnetra.wearlibrary.wear.activities;

import static com.jalnetra.wearlibrary.wear.WearTestSupport.caller;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.idleFor;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.launch;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.startRequested;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.tap;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.tapCentralRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.wearlibrary.R;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class PickerScreensTest {
    /**
     * Fails unless the screen finished with RESULT_OK, so every use of this helper also checks
     * that the pick succeeded.
     */
    private static Intent result(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void valueAndListPreferencePickersReturnTheCurrentValueTapped() throws Exception {
        Activity caller = caller();
        ValuePickerActivity.show(caller, 5, "b", Arrays.asList("a", "b", "c"), Arrays.asList("A", "B", "C"), 0);
        Activity picker = startRequested(caller);
        // The current value b starts as the centred row, so a tap at the centre returns it.
        tapCentralRow(picker);
        assertEquals("b", result(picker).getStringExtra(ValuePickerActivity.EXTRA_VALUE));

        ListPreferenceActivity.show(caller, 3, "sort", "bySize", new String[]{"byDate", "bySize"}, new String[]{"Date", "Size"}, R.drawable.action_abc);
        picker = startRequested(caller);
        // The list preference returns both its preference name and the centred current value,
        // bySize.
        tapCentralRow(picker);
        assertEquals("sort", result(picker).getStringExtra(ListPreferenceActivity.EXTRA_PREF_NAME));
        assertEquals("bySize", result(picker).getStringExtra(ListPreferenceActivity.EXTRA_PREF_VALUE));
    }

    @Test
    public void numberPickerSplitsTheTappedRangeAroundItsMiddle() throws Exception {
        Activity caller = caller();
        NumberPickerActivity.show(caller, 5, 0, 250, 1);
        Activity picker = startRequested(caller);
        // Rows: 0…99 one by one, then "100…199" and "200…250"; 5 is centred.
        WearableListView list = (WearableListView) picker.findViewById(R.id.listLayoutList);
        // 102 rows are the 100 single numbers 0 to 99 plus the two grouped ranges.
        assertEquals(102, list.getAdapter().getItemCount());
        // Position 100 is the 101st row, the 100…199 group.
        list.scrollToPosition(100);
        idleFor(100);
        tapCentralRow(picker);
        // Tapping a group expands it instead of finishing the screen.
        assertFalse(picker.isFinishing());
        // Now 100…199 one by one around 149, which is centred.
        assertEquals(102, list.getAdapter().getItemCount());
        tapCentralRow(picker);
        // 149 is the middle of 100…199, which is 100 plus 99/2 rounded down, so the centred row
        // returns it.
        assertEquals(149, result(picker).getIntExtra(NumberPickerActivity.EXTRA_CURRENT, 0));

        // A negative minimum: -250…-201, -200…-101, -100…-1 one by one, 0…250; -5 is centred.
        NumberPickerActivity.show(caller, -5, -250, 250, 1);
        picker = startRequested(caller);
        tapCentralRow(picker);
        // With the negative range, -5 is centred from the start, so one tap returns it without
        // expanding a group.
        assertEquals(-5, result(picker).getIntExtra(NumberPickerActivity.EXTRA_CURRENT, 0));
    }

    @Test
    public void datePickerReturnsTheTappedDayAfterShowingIt() throws Exception {
        Activity caller = caller();
        DatePickerActivity.show(caller, 4, new GregorianCalendar(2026, 11, 17));
        Activity picker = startRequested(caller);
        // The first child of the drawer container is the calendar view that takes the tap.
        View calendar = ((ViewGroup) picker.findViewById(R.id.activityDrawerContainer)).getChildAt(0);
        // The week of 17 Dec 2026 (a Thursday, column 4 of weeks from Sunday) is the top row of two.
        tap(calendar, calendar.getWidth() * 4.5f / 7, calendar.getHeight() / 4f);
        assertFalse(picker.isFinishing());
        // The tapped day is shown first, and the screen finishes only after a further second of
        // looper time.
        idleFor(1000);
        assertEquals(new GregorianCalendar(2026, 11, 17), result(picker).getSerializableExtra(DatePickerActivity.EXTRA_DATE));
    }

    @Test
    public void keyboardChoicesReturnTheTappedChoice() throws Exception {
        Activity caller = caller();
        KeyboardChoicesActivity.show(caller, 2, Arrays.asList("yes", "no"));
        Activity choices = startRequested(caller);
        tapCentralRow(choices);
        // When choices are given, the first one, yes, is the centred row.
        assertEquals("yes", result(choices).getStringExtra(KeyboardChoicesActivity.EXTRA_RESULT));
    }

    @Test
    public void pickActivityHandsAnImagePickOnAndReturnsItsResult() throws Exception {
        Activity pick = launch(new Intent(Intent.ACTION_PICK).setClass(caller(), PickActivity.class).setType("image/*"));
        tapCentralRow(pick);
        ShadowActivity.IntentForResult picker = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Intent photo = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadowOf(pick).receiveResult(picker.intent, Activity.RESULT_OK, photo);
        // assertSame shows that the very Intent the picker returned is passed on as the result.
        assertSame(photo, result(pick));
        // Without a MIME type it just closes.
        assertTrue(launch(new Intent(Intent.ACTION_PICK).setClass(caller(), PickActivity.class)).isFinishing());
    }
}
