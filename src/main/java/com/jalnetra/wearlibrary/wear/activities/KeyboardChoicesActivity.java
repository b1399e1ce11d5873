/*
 * Lets the user pick one string from a list passed by the caller and returns it as EXTRA_RESULT.
 * show packs the choices into the launching intent. onCreate reads them back into ListItem
 * wrappers and adds one fixed configure entry at the end. The click listener either finishes with
 * the tapped string or, for the configure entry, sends the user to the phone while this screen
 * stays open.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyboardChoicesActivity extends WearActivityBase {
	private static final String EXTRA_CHOICES = "EXTRA_CHOICES";
	public static final String EXTRA_RESULT = "EXTRA_RESULT";

	/**
	 * Shows a list of choices to pick
	 * @param parent The parent activity
	 * @param requestCode The request code used when invoking onActivityResult()
	 * @param choices A list of strings to pick up
	 */
	public static void show(Activity parent, int requestCode, List<String> choices) {
		// The choices are copied into a new ArrayList because putStringArrayListExtra takes only
		// that type. A null list just leaves the extra out, and the screen then shows only the
		// configure entry.
		Intent intent = new Intent(parent, KeyboardChoicesActivity.class);
		if(choices != null)
			intent.putStringArrayListExtra(EXTRA_CHOICES, new ArrayList<String>(choices));
		parent.startActivityForResult(intent, requestCode);
	}

	private static class ListItem {
		public String choice;
		/**
		 * Marks the one entry that opens settings on the phone instead of returning a value. It
		 * decides both the bullet icon and which branch a tap takes.
		 */
		public boolean isConfigureAction = false;

		public ListItem(String choice) {
			this.choice = choice;
		}

		public void setConfigureAction() {
			isConfigureAction = true;
		}
	}

	private ListActivityLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new ListActivityLayout(this);
		setContentView(layout);
		WearListViewAdpater<ListItem> adapter = new WearListViewAdpater<ListItem>() {
			@Override
			public CharSequence getText(ListItem item) {
				return item.choice;
			}
			@Override
			public int getBulletIcon(ListItem item) {
				return item.isConfigureAction ? R.drawable.action_more_horizontal : R.drawable.action_choices;
			}
		};
		layout.setListAdapter(adapter);
		layout.setOnItemClickListener(new WearListView.OnItemClickListener<KeyboardChoicesActivity.ListItem>() {
			@Override
			public void onItemClick(ListItem item) {
				// The configure branch does not call finish, so after the phone activity is opened
				// the list stays on screen and the user can still pick a choice.
				if(item.isConfigureAction) {
					ConfirmAnimation.showOpenOnPhone(KeyboardChoicesActivity.this, R.string.settings_choices_configure_on_phone);
					Map<String, String> extras = new HashMap<String, String>();
					extras.put("EXTRA_SETTINGS", "Settings");
					// The phone-side activity name is this app's package name plus .PhoneActivity,
					// and EXTRA_SETTINGS is its one extra.
					PhoneIntents.openActivity(KeyboardChoicesActivity.this, getPackageName() + ".PhoneActivity", extras);
				} else
					finishWithResult(item.choice);
			}
			@Override
			public void onItemLongClick(ListItem item) {
				// Do nothing
			}
			@Override
			public void onTopEmptyRegionClick() { }
			@Override
			public void onTopEmptyRegionLongClick() { }
		});
		List<ListItem> items = new ArrayList<ListItem>();
		List<String> extraChoices = getIntent().getStringArrayListExtra(EXTRA_CHOICES);
		if(extraChoices != null)
			for(String choice : extraChoices)
				items.add(new ListItem(choice));
		// Appended after the caller's choices, so it is always the last row and the list is never
		// empty.
		ListItem configure = new ListItem(getString(R.string.settings_choices_configure));
		configure.setConfigureAction();
		items.add(configure);
		layout.setListItems(items);
	}

	/**
	 * Returns the chosen text under EXTRA_RESULT with RESULT_OK. Leaving with back instead of a
	 * tap keeps Android's default cancelled result.
	 */
	private void finishWithResult(String result) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_RESULT, result);
		setResult(RESULT_OK, intent);
		finish();
	}
}
