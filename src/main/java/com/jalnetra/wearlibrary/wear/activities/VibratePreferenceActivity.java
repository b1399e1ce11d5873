/*
 * Lets the user choose a vibration pattern for one preference key from resource arrays, or record
 * a custom pattern through VibrateRecordActivity. On entry the current pattern plays after a delay
 * unless it is "default". The row matching it is selected, or the "record" row when none matches.
 * Choosing a stock pattern needs the full version according to LicenseState; with it, the key and
 * pattern are returned as the result, the activity finishes, and the pattern plays. A recorded
 * pattern from VibrateRecordActivity is passed straight back under the same key, with no license
 * check in this class.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference to select a vibration pattern
 */
public class VibratePreferenceActivity extends WearActivityBase {

    /**
     * Used for both the launch intent and the result. onActivityResult also reads EXTRA_PATTERN
     * from the recorder's reply.
     */
    public static final String EXTRA_KEY = "EXTRA_KEY";
    public static final String EXTRA_PATTERN = "EXTRA_PATTERN";
    private static final int REQUEST_RECORDING = 65476;

    /**
     * Pairs a stored pattern value with the text shown for it.
     */
    private static class ListItem {

        public String value;
        public String text;

        public ListItem(String value, String text) {
            this.value = value;
            this.text = text;
        }
    }

    /**
     * The key is only copied into the result, so the caller knows which preference to store the
     * pattern under.
     */
    public static void show(Activity parent, int requestCode, String key, String pattern) {
        Intent call = new Intent(parent, VibratePreferenceActivity.class);
        call.putExtra(EXTRA_KEY, key);
        call.putExtra(EXTRA_PATTERN, pattern);
        parent.startActivityForResult(call, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String pattern = getIntent().getStringExtra(EXTRA_PATTERN);

        // Parallel arrays: index j of values belongs to index j of texts.
        String[] values = getResources().getStringArray(R.array.pref_vibrate_values);
        String[] texts = getResources().getStringArray(R.array.pref_vibrate_entries);

        // play vibration on entry with short delay
        if(!"default".equals(pattern)){
            // Plays the current pattern one second after onCreate, through a Handler on the thread
            // running onCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VibrationAndSound.playPattern(VibratePreferenceActivity.this, pattern);
                }
            }, 1000);
        }

        ListActivityLayout layout = new ListActivityLayout(this){
            @Override
            protected int getActivityBackgroundColor() {
                return getResources().getColor(R.color.prefs_background);
            }
        };
        setContentView(layout);

        layout.setListAdapter(new WearListViewAdpater<ListItem>() {

            @Override
            public CharSequence getText(ListItem listItem) {
                return makePreferencesLabel(listItem.text);
            }

            @Override
            public int getBulletColor(ListItem listItem) {
                return getResources().getColor(R.color.prefs_foreground);
            }

            @Override
            public boolean isBulletFilled(ListItem item) {
                return false;
            }

            @Override
            public int getBulletIcon(ListItem item) {
                // "off" gets no icon (0), "record" gets action_vibrate, and every other pattern
                // gets action_vibrate2.
                return "off".equals(item.value) ? 0
                        : "record".equals(item.value) ? R.drawable.action_vibrate
                        : R.drawable.action_vibrate2;
            }
        });

        layout.setOnItemClickListener(new WearListView.OnItemClickListener<ListItem>() {
            @Override
            public void onItemClick(ListItem item) {
                // The recorder opens without a license check here; its reply is handled in
                // onActivityResult under REQUEST_RECORDING.
                if("record".equals(item.value)){
                    VibrateRecordActivity.show(VibratePreferenceActivity.this, REQUEST_RECORDING);
                } else if (!LicenseState.isFullVersion(VibratePreferenceActivity.this)) {
                    ConfirmAnimation.showOpenOnPhone(VibratePreferenceActivity.this, R.string.unlock_full_version);
                    PhoneIntents.openCompanionAppShop(VibratePreferenceActivity.this, "vibrate_setting");
                } else {
                    // Returns the caller's key unchanged alongside the chosen value.
                    Intent i = new Intent();
                    i.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
                    i.putExtra(EXTRA_PATTERN, item.value);
                    setResult(RESULT_OK, i);
                    finish();
                    // The chosen pattern plays as feedback after the result is set; "default" is
                    // skipped, as it is on entry.
                    if(!"default".equals(item.value)){
                        VibrationAndSound.playPattern(VibratePreferenceActivity.this, item.value);
                    }
                }
            }

            @Override
            public void onItemLongClick(ListItem item) {
            }

            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });

        List<ListItem> items = new ArrayList<ListItem>();
        int pos = -1;
        for (int j = 0; j < values.length; j++) {
            if(values[j].equals(pattern)){
                pos = j;
            }
            items.add(new ListItem(values[j], texts[j]));
        }
        // A pattern not among the values, such as one returned by the recorder, leaves pos at -1,
        // so the "record" row is selected instead. If no value is "record", pos stays -1 when
        // passed to setItem.
        if(pos == -1){
            // default value of "record" when no current pattern is selected
            for (int j = 0; j < values.length; j++) {
                if(values[j].equals("record")){
                    pos = j;
                }
            }
        }
        layout.setListItems(items);
        layout.setItem(pos);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recording leaves this list open for another choice.
        if (requestCode == REQUEST_RECORDING && resultCode == RESULT_OK) {
            Intent i = new Intent();
            i.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
            // The recorder's pattern is returned as is, paired with the key this activity was
            // launched with.
            i.putExtra(EXTRA_PATTERN, data.getStringExtra(EXTRA_PATTERN));
            setResult(RESULT_OK, i);
            finish();
        }
    }
}
