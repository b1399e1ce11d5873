package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.Keyboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Preference keys name stored values, so renaming a key drops what users already saved under it.
 */
public class KeyboardSettingsActivity extends WearPreferencesActivityBase {
	private static final String EXTRA_PREDICTIONS = "EXTRA_PREDICTIONS";

	/**
	 * Shows keyboard settings submenu
	 * @param parent The parent activity
	 * @param requestCode The request code used when invoking onActivityResult()
	 * @param predictions Whether predictions are available, passed as EXTRA_PREDICTIONS
	 */
	public static void show(Activity parent, int requestCode, boolean predictions) {
		Intent intent = new Intent(parent, KeyboardSettingsActivity.class);
		intent.putExtra(EXTRA_PREDICTIONS, predictions);
		parent.startActivityForResult(intent, requestCode);
	}

	@Override
	protected List<Preference> getPreferences() {
		ListPreference language = new ListPreference(this);
		language.setKey("keyboard_language");
		language.setTitle(R.string.keyboard_pref_language);
		List<String> texts = new ArrayList<String>();
		// Entries and entry values are built in the same order, so the name at index i labels
		// Keyboard.KEYBOARDS[i].
		for(String kb : Keyboard.KEYBOARDS)
			texts.add(Keyboard.getKeyboardName(this, kb));
		language.setEntries(texts.toArray(new String[texts.size()]));
		language.setEntryValues(Keyboard.KEYBOARDS);
		// Until the user picks a language, the value follows the system keyboard.
		language.setDefaultValue(Keyboard.getSystemKeyboard());
		language.setIcon(R.drawable.action_keyboard);

		CheckBoxPreference height = new CheckBoxPreference(this);
		height.setKey("keyboard_small_keys");
		height.setTitle(R.string.keyboard_pref_small_keys);
		height.setDefaultValue(false);
		height.setIcon(R.drawable.action_format_size);

		CheckBoxPreference predictions = new CheckBoxPreference(this);
		predictions.setKey("keyboard_predictions");
		predictions.setTitle(R.string.keyboard_pref_predictions);
		predictions.setDefaultValue(true);
		predictions.setIcon(R.drawable.action_abc);

		CheckBoxPreference vibration = new CheckBoxPreference(this);
		vibration.setKey("keyboard_touch_feedback");
		vibration.setTitle(R.string.keyboard_pref_vibrate);
		vibration.setDefaultValue(true);
		vibration.setIcon(R.drawable.action_vibrate2);
		// This order is the display order: predictions before small keys, although the items are
		// built the other way round. Predictions are left out when the caller says they are not
		// available.
		List<Preference> prefs = new ArrayList<Preference>(Arrays.asList(new Preference[]{language, predictions, height, vibration}));
		if(!getIntent().getBooleanExtra(EXTRA_PREDICTIONS, true))
			prefs.remove(predictions);
		return prefs;
	}
}
