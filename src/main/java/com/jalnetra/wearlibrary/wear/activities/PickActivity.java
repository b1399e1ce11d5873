/*
 * Offers photo picking for an incoming intent whose MIME type is an image type, and passes the
 * picked result back to whoever started it. The list has one entry, PHOTO. Tapping it launches the
 * photo picker with REQUEST_PHOTO and the original type. onActivityResult then forwards that
 * result's data unchanged as this activity's own result.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;
import java.util.List;

public class PickActivity extends WearActivityBase {
	private static final int REQUEST_PHOTO = 54646;
	
	private static final int PHOTO = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String type = getIntent().getType();
		ListActivityLayout layout = new ListActivityLayout(this);
		setContentView(layout);
		
		// An intent with no type, or one not starting with image/, makes the activity finish.
		if(type == null || !type.startsWith("image/"))
			finish();
		
		final List<Integer> items = Arrays.asList(PHOTO);
		layout.setListAdapter(new WearListViewAdpater<Integer>() {			
			@Override
			public int getItemCount() {
				return items.size();
			}

			@Override
			public CharSequence getText(Integer item) {
				String text = null;
				// Both switches cover only PHOTO, the single item in the list. Any other value
				// would give null text and icon 0.
				switch(item) {
				case PHOTO:
					text = getString(R.string.pick_photo);
					break;
				}
				return text;
			}

			@Override
			public int getImageIcon(Integer item) {
				int icon = 0;
				switch(item) {
				case PHOTO:
					icon = R.drawable.ic_launcher_photos;
					break;
				}
				return icon;
			}
		});

		layout.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {
			@Override
			public void onItemClick(Integer item) {
				switch(item) {
				case PHOTO:
					WearIntents.pickPhoto(PickActivity.this, REQUEST_PHOTO, type);
					break;
				}
			}
			
			@Override
			public void onItemLongClick(Integer item) {
				// Do Nothing
			}
			
			@Override
			public void onTopEmptyRegionClick() {
				//Do Nothing				
			}
			
			@Override
			public void onTopEmptyRegionLongClick() {
				//Do Nothing
			}
		});
		layout.setListItems(items);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only a successful pick with this request code ends the screen. A cancelled pick leaves
	    // the list open for another try.
	    if(requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
	    	setResult(RESULT_OK, data);
	    	finish();
	    }
	}
}
