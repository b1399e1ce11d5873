/*
 * Tests text entry through the activity's own keyboard and through speech results, both in a
 * searchable list and in a form field. Keys are found by their visible label with a depth-first
 * search of the keyboard view, and clicking them in order stands in for typing. The tests check
 * how the search filter reports changes and entries, that list results count only for the current
 * filter, and that capitalisation, predictions and the editor action depend on the field's input
 * type.
 */
package com.jalnetra.wearlibrary.wear.views;

import static com.jalnetra.wearlibrary.wear.WearTestSupport.idle;
import static com.jalnetra.wearlibrary.wear.WearTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;

/** Typing and speaking into the library's views through its on-screen keyboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class InputViewsTest {
    private WearActivityBase activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WearActivityBase.class).setup().get();
    }

    /** The keyboard's key (or prediction) showing this text. */
    private TextView key(String label) {
        TextView key = find(activity.getKeyboard(), label);
        if (key == null) {
            throw new AssertionError("no key " + label);
        }
        return key;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the label, or null if
     * none does.
     */
    private static TextView find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Labels are separated by spaces, so "c a t" is three key clicks, while "Help" is a single
     * label, which can be a prediction.
     */
    private void type(String keys) {
        for (String label : keys.split(" ")) {
            key(label).performClick();
        }
    }

    @Test
    public void searchFilterFollowsTypingAndSpeech() {
        SearchableListActivityLayout layout = new SearchableListActivityLayout(activity);
        activity.setContentView(layout);
        layout.setListAdapter(new WearListViewAdpater<String>() {
        });
        layout.setOnUserInteractionListener(new SearchableListActivityLayout.OnUserInteractionListener<String>() {
            public void onItemClicked(String item) {
            }

            public void onItemLongClicked(String item) {
            }

            public void onSearchFilterChanged(String filter) {
                events.add("changed " + filter);
            }

            public void onSearchFilterEntered(String filter) {
                events.add("entered " + filter);
            }
        });
        // Before any key is pressed, the listener gets a null filter and then an empty one, each
        // reported as both changed and entered.
        layout.setSearchEnabled(true);
        idle();
        activity.findViewById(R.id.inputOptionsKeyboardIcon).performClick();
        // A search gets no capital letters.
        type("c a t");
        // Each key reports a changed filter; the arrow key enters the final text and hides the
        // keyboard.
        key("\u2192").performClick();
        assertEquals(View.GONE, activity.getKeyboard().getVisibility());
        assertEquals(Arrays.asList("changed null", "entered null", "changed ", "entered ", "changed c", "changed ca",
                "changed cat", "entered cat"), events);

        events.clear();
        activity.findViewById(R.id.inputOptionsSpeechIcon).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // Of the recognised phrases only the first, "Dog", is used; it fills the search field and
        // is reported once as changed and once as entered.
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Dog", "Dock"))));
        assertEquals("Dog", ((EditText) activity.findViewById(R.id.searchableListSearchText)).getText().toString());
        assertEquals(Arrays.asList("changed Dog", "entered Dog"), events);
        assertEquals("Dog", layout.getSearchFilter());

        // Results count only for the current filter; none at all shows the empty text.
        WearListView list = (WearListView) activity.findViewById(R.id.searchableList);
        layout.setEmptyText(R.string.search);
        layout.setListItems("cat", Arrays.asList("Cat food"));
        // These items belong to the filter "cat" while the current filter is "Dog", so the adapter
        // takes none of them.
        assertEquals(null, list.getListAdapter().getItem(0));
        layout.setListItems("Dog", Arrays.asList("Dog food", "Dogma"));
        assertEquals(2, list.getAdapter().getItemCount());
        layout.setListItems("Dog", new ArrayList<String>());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchableListEmptyText).getVisibility());
    }

    @Test
    public void setSearchingKeepsItsFilterAndAnEmptyResultEndsTheProgress() {
        SearchableListActivityLayout layout = new SearchableListActivityLayout(activity);
        activity.setContentView(layout);
        layout.setListAdapter(new WearListViewAdpater<String>() {
        });
        // setSearching sets the filter, and an empty result for that same filter hides the
        // progress bar.
        layout.setSearching("cat");
        assertEquals("cat", layout.getSearchFilter());
        layout.setListItems("cat", new ArrayList<String>());
        assertEquals(View.GONE, activity.findViewById(R.id.searchablelistProgressBar).getVisibility());
    }

    @Test
    public void keyboardCapitalisesSentencesPredictsAndRunsItsAction() {
        FormActivityLayout form = new FormActivityLayout(activity);
        activity.setContentView(form);
        FormEditText field = new FormEditText(activity);
        field.setHint("Name");
        // These choices are offered as predictions that start with the typed text.
        field.setChoices(Arrays.asList("Hello", "Help", "World"));
        // The arrow key runs this action and hides the keyboard.
        field.setAction(EditorInfo.IME_ACTION_GO, () -> events.add("go"));
        form.appendView(field);
        idle();
        field.click();
        idle();
        EditText editText = (EditText) field.findViewById(R.id.wearEditText);
        assertEquals(View.VISIBLE, activity.getKeyboard().getVisibility());
        // Text (input type 1) starts sentences with a capital letter.
        type("H e");
        // Picking the prediction replaces "He" with "Help" and a trailing space, which gives "Help
        // . I" after the next keys.
        type("Help");
        // In a form the keyboard stays after a prediction.
        key(".").performClick();
        key(" ").performClick();
        // After ". " the key labels switch to capitals again, so the key to find is "I".
        key("I").performClick();
        assertEquals("Help . I", editText.getText().toString());
        key("\u2192").performClick();
        assertEquals(View.GONE, activity.getKeyboard().getVisibility());
        assertEquals(Arrays.asList("go"), events);

        // Passwords: no capitals, no predictions.
        field.setInputType(5);
        field.setText("");
        // Focus is cleared so the next click gives focus back and opens the keyboard again.
        editText.clearFocus();
        field.click();
        idle();
        assertEquals(View.VISIBLE, activity.getKeyboard().getVisibility());
        type("h");
        assertEquals("h", editText.getText().toString());
        // No key labelled "Hello" is shown after typing "h".
        assertTrue(find(activity.getKeyboard(), "Hello") == null);
    }
}
