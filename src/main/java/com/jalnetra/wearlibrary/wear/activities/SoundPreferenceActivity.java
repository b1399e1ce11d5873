/*
 * Lets the user choose a sound and a volume for two preference keys supplied by the caller, and
 * plays the current sound on entry and after every change. show puts the keys and current values
 * in the intent; onCreate copies them into fields and builds a two-row list. refresh fills each
 * row's label by finding the current value in a pair of parallel resource arrays. Tapping a row
 * opens ListPreferenceActivity with the matching arrays. onActivityResult accepts the picked value
 * only when LicenseState reports the full version, and otherwise sends the user to the companion
 * shop on the phone. onValueChanged replays the sound, refreshes the labels and sets a result
 * holding both values and both keys, without finishing.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;

/**
 * Preference to select a sound and its volume
 */
public class SoundPreferenceActivity extends WearActivityBase {

    /**
     * The two request codes tell the ListPreferenceActivity replies apart in onActivityResult;
     * RESOURCE and VOLUME are the row codes the adapter and listener switch on.
     */
    private static final int REQUEST_RESOURCE = 29398;
    private static final int REQUEST_VOLUME = 32989;
    private static final int RESOURCE = 0;
    private static final int VOLUME = 1;
    /**
     * The label fields start empty in onCreate and are set by refresh; if a value matches no
     * entry, the label keeps its previous text.
     */
    private String soundResourceText;
    private String soundResource;
    private String soundResourceKey;
    private String soundVolumeText;
    private String soundVolume;
    private String soundVolumeKey;

    /**
     * The same extra names are used for the launch intent and the result intent, so the caller
     * reads the result with the names it launched with.
     */
    public static final String EXTRA_RESOURCE = "EXTRA_RESOURCE";
    public static final String EXTRA_RESOURCE_KEY = "EXTRA_RESOURCE_KEY";
    public static final String EXTRA_VOLUME = "EXTRA_VOLUME";
    public static final String EXTRA_VOLUME_KEY = "EXTRA_VOLUME_KEY";
    private ListActivityLayout layout;

    /**
     * The keys are not used here except to be copied into every result, so the caller knows which
     * preferences to store the returned values under.
     */
    public static void show(Activity parent, int requestCode,
                            String soundResourceKey, String soundVolumeKey,
                            String soundResource, String soundVolume) {
        Intent call = new Intent(parent, SoundPreferenceActivity.class);
        call.putExtra(EXTRA_RESOURCE_KEY, soundResourceKey);
        call.putExtra(EXTRA_VOLUME_KEY, soundVolumeKey);
        call.putExtra(EXTRA_RESOURCE, soundResource);
        call.putExtra(EXTRA_VOLUME, soundVolume);
        parent.startActivityForResult(call, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Values come from the launch intent; later changes are held only in these fields and in
        // the result intent.
        soundResource = getIntent().getStringExtra(EXTRA_RESOURCE);
        soundVolume = getIntent().getStringExtra(EXTRA_VOLUME);
        soundResourceKey = getIntent().getStringExtra(EXTRA_RESOURCE_KEY);
        soundVolumeKey = getIntent().getStringExtra(EXTRA_VOLUME_KEY);
        soundResourceText = "";
        soundVolumeText = "";

        // play sound on entry
        VibrationAndSound.playSound(this, soundResource, soundVolume);
        // The sound is requested before the speaker check, and the toast only tells the user that
        // nothing will be heard.
        if(!VibrationAndSound.hasSpeaker(this)){
            Toast.makeText(this, R.string.no_speaker, Toast.LENGTH_SHORT).show();
        }

        // Anonymous subclass that gives this screen the preferences background colour.
        layout = new ListActivityLayout(this){
            @Override
            protected int getActivityBackgroundColor() {
                return getResources().getColor(R.color.prefs_background);
            }
        };
        setContentView(layout);

        layout.setListAdapter(new WearListViewAdpater<Integer>() {

            @Override
            public int getItemCount() {
                // Fixed at 2 to match the two items refresh sets.
                return 2;
            }

            @Override
            public CharSequence getText(Integer item) {
                CharSequence s = null;
                switch (item) {
                    case RESOURCE:
                        // Reads the label field when asked, so refresh must update the fields
                        // before it sets the list items.
                        s = makePreferencesLabel(soundResourceText);
                        break;
                    case VOLUME:
                        s = makePreferencesLabel(soundVolumeText);
                        break;
                }
                return s;
            }

            @Override
            public int getBulletColor(Integer item) {
                return getResources().getColor(R.color.prefs_foreground);
            }

            @Override
            public boolean isBulletFilled(Integer item) {
                return false;
            }

            @Override
            public int getBulletIcon(Integer item) {
                int ico = 0;
                switch (item) {
                    case RESOURCE:
                        ico = R.drawable.action_music;
                        break;
                    case VOLUME:
                        ico = R.drawable.action_volume;
                        break;
                }
                return ico;
            }
        });

        layout.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {

            @Override
            public void onItemClick(Integer item) {
                switch (item) {
                    case RESOURCE:
                        // Values and entry texts are parallel arrays: index i of one belongs to
                        // index i of the other, here and in refresh.
                        String[] soundResources = getResources().getStringArray(R.array.pref_sounds_values);
                        String[] soundResourceTexts = getResources().getStringArray(R.array.pref_sounds_entries);
                        // The current value goes along so the picker can mark it; its reply
                        // arrives in onActivityResult under REQUEST_RESOURCE.
                        ListPreferenceActivity.show(SoundPreferenceActivity.this, REQUEST_RESOURCE, soundResourceKey, soundResource, soundResources, soundResourceTexts, R.drawable.action_music);
                        break;
                    case VOLUME:
                        String[] soundVolumes = getResources().getStringArray(R.array.pref_sound_volume_values);
                        String[] soundVolumeTexts = getResources().getStringArray(R.array.pref_sound_volume_entries);
                        ListPreferenceActivity.show(SoundPreferenceActivity.this, REQUEST_VOLUME, soundVolumeKey, soundVolume, soundVolumes, soundVolumeTexts, R.drawable.action_volume);
                        break;
                }
            }

            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onItemLongClick(Integer integer) {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });
        // Must run after `layout` is assigned, because refresh calls setListItems on it.
        refresh();
    }

    /**
     * Linear lookup of display labels. For example, if soundVolume equals the third value in
     * pref_sound_volume_values, soundVolumeText becomes the third entry in
     * pref_sound_volume_entries. With duplicate values, the last match wins.
     */
    private void refresh() {
        // set current values
        String[] soundResources = getResources().getStringArray(R.array.pref_sounds_values);
        String[] soundResourceTexts = getResources().getStringArray(R.array.pref_sounds_entries);
        String[] soundVolumes = getResources().getStringArray(R.array.pref_sound_volume_values);
        String[] soundVolumeTexts = getResources().getStringArray(R.array.pref_sound_volume_entries);
        for (int i = 0; i < soundResources.length; i++) {
            if (soundResource.equals(soundResources[i])) {
                soundResourceText = soundResourceTexts[i];
            }
        }
        for (int i = 0; i < soundVolumes.length; i++) {
            if (soundVolume.equals(soundVolumes[i])) {
                soundVolumeText = soundVolumeTexts[i];
            }
        }
        // Sets the same two rows again after the labels change; this is how the new labels reach
        // the list in this class.
        layout.setListItems(Arrays.asList(RESOURCE, VOLUME));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches also require RESULT_OK, so a cancelled picker leaves the values and the
        // result unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_RESOURCE) {
            // The license is checked after the user has picked. Without the full version, the
            // picked value is discarded and the shop is opened on the phone.
            if(!LicenseState.isFullVersion(this)){
                ConfirmAnimation.showOpenOnPhone(this, R.string.unlock_full_version);
                PhoneIntents.openCompanionAppShop(this, "sound_setting");
            } else {
                // Reads the reply under the "EXTRA_PREF_VALUE" name, not under this class's own
                // extras.
                String newValue = data.getStringExtra("EXTRA_PREF_VALUE");
                soundResource = newValue;
                onValueChanged();
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_VOLUME) {
            if(!LicenseState.isFullVersion(this)){
                ConfirmAnimation.showOpenOnPhone(this, R.string.unlock_full_version);
                PhoneIntents.openCompanionAppShop(this, "sound_setting");
            } else {
                String newValue = data.getStringExtra("EXTRA_PREF_VALUE");
                soundVolume = newValue;
                onValueChanged();
            }
        }
    }

    /**
     * Order: play the new sound, update the labels, then set the result. The result is replaced on
     * each change and returned when the activity finishes.
     */
    private void onValueChanged() {
        // play sound on change
        VibrationAndSound.playSound(this, soundResource, soundVolume);

        refresh();

        // send back to calling activity
        Intent result = new Intent();
        // Both values are returned even if only one changed, each with its key, so the caller can
        // store the pair as a whole.
        result.putExtra(EXTRA_RESOURCE, soundResource);
        result.putExtra(EXTRA_RESOURCE_KEY, soundResourceKey);
        result.putExtra(EXTRA_VOLUME, soundVolume);
        result.putExtra(EXTRA_VOLUME_KEY, soundVolumeKey);
        setResult(RESULT_OK, result);
    }
}
