/*
 * Shows a list of value and label pairs for one preference and returns the tapped value together
 * with the preference key. The caller passes the key, the current value, parallel arrays of values
 * and texts, and an icon through show. onCreate reads them back, pairs values[i] with texts[i]
 * into ListItem rows and scrolls to the row whose value equals the current one. On a tap it
 * finishes with RESULT_OK, carrying EXTRA_PREF_NAME and EXTRA_PREF_VALUE. Every row shows the same
 * icon in the preference colours.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.List;

public class ListPreferenceActivity extends WearActivityBase {
	public static final String EXTRA_PREF_VALUE = "EXTRA_PREF_VALUE";
	public static final String EXTRA_PREF_NAME = "EXTRA_PREF_NAME";
	private static final String EXTRA_ICON = "EXTRA_ICON";
	private static final String EXTRA_TEXTS = "EXTRA_TEXTS";
	private static final String EXTRA_VALUES = "EXTRA_VALUES";

	/**
	 * Shows list preferences screen
	 * @param parent The parent activity
	 * @param requestCode The request code used when invoking onActivityResult()
	 * @param key The preference name
	 * @param value The current value of the preference
	 * @param values Possible values to assign to the preference
	 * @param texts Texts shown in the list for the values
	 * @param icon The icon to use to show preferences 
	 */
	public static void show(Activity parent, int requestCode, String key, String value, String[] values, String[] texts, int icon) {
		Intent intent = new Intent(parent, ListPreferenceActivity.class);
		intent.putExtra(EXTRA_PREF_VALUE, value);
		intent.putExtra(EXTRA_PREF_NAME, key);
		intent.putExtra(EXTRA_ICON, icon);
		// values and texts are index-aligned: the row built from index i shows texts[i] and
		// returns values[i] when tapped.
		intent.putExtra(EXTRA_TEXTS, texts);
		intent.putExtra(EXTRA_VALUES, values);
		parent.startActivityForResult(intent, requestCode);
	}

	private static class ListItem {
		public ListItem(String value, String text) {
			this.value = value;
			this.text = text;
		}

		public String value, text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String currentValue = getIntent().getStringExtra(EXTRA_PREF_VALUE);
		final String key = getIntent().getStringExtra(EXTRA_PREF_NAME);
		// Without an icon extra this falls back to -1, and getBulletIcon then hands that same
		// value to the adapter for every row.
		final int icon = getIntent().getIntExtra(EXTRA_ICON, -1);
		String[] values = getIntent().getStringArrayExtra(EXTRA_VALUES);
		String[] texts = getIntent().getStringArrayExtra(EXTRA_TEXTS);

		// Subclassed only to swap in the preference background colour.
		ListActivityLayout layout = new ListActivityLayout(this) {
			@Override
			protected int getActivityBackgroundColor() {
				return getResources().getColor(R.color.prefs_background);
			}
		};
		setContentView(layout);
		WearListViewAdpater<ListItem> adapter = new WearListViewAdpater<ListItem>() {
			@Override
			public CharSequence getText(ListItem setting) {
				return makePreferencesLabel(setting.text);
			}
			// Bullets are drawn unfilled in the preference foreground colour, the same for every
			// row.
			@Override
			public int getBulletColor(ListItem setting) {
				return ListPreferenceActivity.this.getResources().getColor(R.color.prefs_foreground);
			}
			@Override
			public boolean isBulletFilled(ListItem setting) {
				return false;
			}
			@Override
			public int getBulletIcon(ListItem setting) {
				return icon;
			}
		};
		layout.setListAdapter(adapter);
		layout.setOnItemClickListener(new WearListView.OnItemClickListener<ListItem>() {
			@Override
			public void onItemClick(ListItem setting) {
				Intent intent = new Intent();
				// Echoing the key back lets the caller's result handler tell which preference the
				// returned value belongs to.
				intent.putExtra(EXTRA_PREF_NAME, key);
				intent.putExtra(EXTRA_PREF_VALUE, setting.value);
				setResult(RESULT_OK, intent);
				finish();
			}
			@Override
			public void onItemLongClick(ListItem setting) {
				// Do nothing
			}
			@Override
			public void onTopEmptyRegionClick() { }
			@Override
			public void onTopEmptyRegionLongClick() { }
		});
		List<ListItem> options = new ArrayList<ListItem>();
		// Stays -1 when no value equals the current one, for example when the current value is
		// null. With duplicate values the last match wins. The index is then passed to setItem
		// unchanged.
		int currentItem = -1;
		for(int i = 0; i < values.length; i++) {
			if(values[i].equals(currentValue))
				currentItem = i;
			options.add(new ListItem(values[i], texts[i]));
		}
		layout.setListItems(options);
		layout.setItem(currentItem);
	}
}
