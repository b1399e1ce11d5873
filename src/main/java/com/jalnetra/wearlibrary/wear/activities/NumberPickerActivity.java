/*
 * Lets the user choose an integer in a range by drilling into ranges instead of scrolling through
 * every number. The list shows single numbers only near the current value and coarser ranges
 * elsewhere. Tapping a range recentres on its midpoint and rebuilds the list, while tapping a
 * single number returns it as EXTRA_CURRENT. refreshList builds the rows through addItems and
 * scrolls to the current number through findCurrentItem. Both onCreate and refreshList use the
 * shared layout field.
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

public class NumberPickerActivity extends WearActivityBase {
	public static final String EXTRA_CURRENT = "EXTRA_CURRENT";
	private static final String EXTRA_MAX = "EXTRA_MAX";
	private static final String EXTRA_MIN = "EXTRA_MIN";

	private ListActivityLayout layout;

	public static void show(Activity parent, int currentValue, int minValue, int maxValue, int requestCode) {
		Intent intent = new Intent(parent, NumberPickerActivity.class);
		intent.putExtra(NumberPickerActivity.EXTRA_CURRENT, currentValue);
		intent.putExtra(NumberPickerActivity.EXTRA_MIN, minValue);
		intent.putExtra(NumberPickerActivity.EXTRA_MAX, maxValue);
		parent.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing extras default to 1 for min, max and current alike.
		final int minValue = getIntent().getIntExtra(EXTRA_MIN, 1);
		final int maxValue = getIntent().getIntExtra(EXTRA_MAX, 1);
		int currentValue = getIntent().getIntExtra(EXTRA_CURRENT, 1);

		layout = new ListActivityLayout(this);
		setContentView(layout);
		WearListViewAdpater<NumberItem> adapter = new WearListViewAdpater<NumberItem>() {
			@Override
			public int getBulletIcon(NumberItem item) {
				return item.start == item.end ? R.drawable.action_check2 : R.drawable.action_more_horizontal;
			}

			@Override
			public CharSequence getText(NumberItem item) {
				return item.start == item.end ? Integer.toString(item.start) : Integer.toString(item.start) + "\u2026" + Integer.toString(item.end);
			}
		};
		layout.setListAdapter(adapter);
		layout.setOnItemClickListener(new WearListView.OnItemClickListener<NumberItem>() {
			@Override
			public void onItemClick(NumberItem item) {
				if(item.start == item.end) {
					Intent intent = new Intent();
					intent.putExtra(NumberPickerActivity.EXTRA_CURRENT, item.start);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Midpoint of the tapped range. For example, 200…250 gives (250 + 200) / 2 =
					// 225, so the rebuilt list breaks that range into the single numbers 200 to
					// 250.
					int newValue = (item.end + item.start) / 2;
					refreshList(minValue, maxValue, newValue);
				}
			}
			@Override
			public void onItemLongClick(NumberItem item) {
				// Do Nothing
			}
			@Override
			public void onTopEmptyRegionClick() { }
			@Override
			public void onTopEmptyRegionLongClick() { }
		});

		refreshList(minValue, maxValue, currentValue);
	}

	private void refreshList(int minValue, int maxValue, int currentValue) {
		List<NumberItem> numbers = new ArrayList<NumberItem>();
		// Starts from blocks of 100000000, and each level of recursion divides by 100, giving
		// 100000000, 1000000, 10000, 100, 1. Example with min 1, max 250, current 42: the rows
		// come out as 1 to 99 one by one, then 100…199, then 200…250 clipped to max, and 42 lands
		// at index 41.
		addItems(numbers, 100000000, minValue, maxValue, minValue, maxValue, currentValue);
		int currentItem = findCurrentItem(numbers, currentValue);
		layout.setListItems(numbers);
		layout.setItem(currentItem);
	}

	private int findCurrentItem(List<NumberItem> numbers, int value) {
		for(int i = 0; i < numbers.size(); i++) {
			NumberItem item = numbers.get(i);
			if(item.start == value && item.end == value)
				return i;
		}
		// Falls back to the first row when no single-number row equals the value, for example when
		// the current value lies outside min..max.
		return 0;
	}

	// Adds ranges of the given block size; the block containing the current value is split recursively into blocks 100 times smaller
	private void addItems(List<NumberItem> numbers, int blockSize, int start, int end, int minValue, int maxValue, int currentValue) {
		// Rounds down to a block boundary so ranges line up. For example, start 250 with block 100
		// gives 200, and that block is then clipped to 250…299; start -250 gives -300.
		start = Math.floorDiv(start, blockSize) * blockSize;
		for(int s = start; s <= end; s += blockSize) {
			int e = s + blockSize - 1;
			// The block holding the current value is split further unless it is already size 1. At
			// size 1 it falls through and is added as a single number like any other block in
			// range. Blocks that don't overlap min..max are dropped and overlapping ones are
			// clipped, so rows stay in ascending order.
			if(blockSize > 1 && s <= currentValue && e >= currentValue)
				addItems(numbers, blockSize / 100, s, e, minValue, maxValue, currentValue);
			else if(s <= maxValue && e >= minValue)
				numbers.add(new NumberItem(Math.max(minValue, s), Math.min(maxValue, e)));
		}
	}

	/**
	 * One row: a single number when start equals end, otherwise an inclusive range shown with an
	 * ellipsis.
	 */
	private static class NumberItem {
		public int start, end;

		public NumberItem(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
