/*
 * Wraps a WearableListView so callers work with adapter items instead of view holders. init wires
 * the base class click listener and a scroll listener. Taps forward the tapped item to
 * OnItemClickListener, and central-position changes pass through onCenterItemChange, which reports
 * a new center item or its absence. onTouchEvent records where a press began and posts the
 * long-press Runnable built in init, cancelling it on a move past a small radius, on up or on
 * cancel. setListItems stores an empty list as one null item, so no items surfaces as a null
 * center item. Ambient enter and exit flip isAmbient and rebind every row.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;

import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.Arrays;
import java.util.List;

public class WearListView extends WearableListView implements AmbientView {

	private OnItemClickListener clickListener;
	private OnCenterItemChangeListener centerItemListener;
	/**
	 * Starts as the empty string so that the first center item reported, even null, differs from
	 * it and reaches the listener.
	 */
	private Object lastCenterItem = "";

	public WearListView(Context context) {
		super(context);
		init();
	}

	public WearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WearListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Squared movement threshold for cancelling a long press: (10 dp)² in pixels, e.g. 400 at
		// density 2, which is a 20 px radius, so onTouchEvent can compare squared distances
		// without a square root.
		distance2 = 100 * getResources().getDisplayMetrics().density * getResources().getDisplayMetrics().density;
		// Runs after the long-press timeout unless onTouchEvent removed it first; setting
		// wasLongPressed lets the following ACTION_UP return early, so that event never reaches
		// the base class handler.
		longPressed = new Runnable() {
			@Override
			public void run() {
				wasLongPressed = true;
				if (clickListener != null && !AndroidHelper.isDismissSwiping(WearListView.this)) {
					if (centerViewClicked) {
						// The center child is looked up again when the long press fires; with no
						// child left it falls back to the top-region callback.
						int index = findCenterViewIndex();
						if (index >= 0) {
							View view = getChildAt(index);
							WearableListView.ViewHolder viewHolder = getChildViewHolder(view);

							Object item = getListAdapter().getItem(viewHolder.getPosition());

							// A null item is the placeholder for an empty list, so nothing is
							// reported for it.
							if (item != null) {
								clickListener.onItemLongClick(item);
							}
						}
						else {
							clickListener.onTopEmptyRegionLongClick();
						}
					}
					else
					if (topRegionClicked) {
						clickListener.onTopEmptyRegionLongClick();
					}
				}
			}
		};
		setClickListener(new ClickListener() {

			@Override
			public void onTopEmptyRegionClick() {
				if (clickListener != null) {
					clickListener.onTopEmptyRegionClick();
				}
			}

			@Override
			public void onClick(ViewHolder viewHolder) {
				if (clickListener != null) {
					// The holder's adapter position is mapped back to its item; the null
					// placeholder of an empty list yields no click.
					Object item = getListAdapter().getItem(viewHolder.getPosition());
					if (item != null) {
						clickListener.onItemClick(item);
					}
				}
			}
		});
		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(int scroll) {
			}

			@Override
			public void onAbsoluteScrollChange(int scroll) {
			}

			@Override
			public void onScrollStateChanged(int state) {
			}

			@Override
			public void onCentralPositionChanged(int position) {
				if (centerItemListener != null) {
					// Routed through onCenterItemChange so repeated reports of the same item
					// object are dropped.
					onCenterItemChange(getListAdapter().getItem(position));
				}
			}
		});
	}

	/**
	 * Items are compared by identity, not equals, so an equal but distinct object after a list
	 * refresh is reported again; a null item means the list holds only the empty placeholder.
	 */
	private void onCenterItemChange(Object centerItem) {
		if (centerItemListener != null && lastCenterItem != centerItem) {
			lastCenterItem = centerItem;
			if (centerItem != null) {
				centerItemListener.onCenterItemSelected(centerItem);
			}
			else {
				centerItemListener.onCenterItemNotAvailable();
			}
		}
	}

	public <T> void setListItems(List<T> items) {
		// Skipped when the adapter already shows the empty placeholder and the new list is empty
		// as well, so the same empty state is not loaded twice.
		boolean noChange = isNoChange(items);

		if (!noChange) {
			// An empty list is shown as a single null item
			if (items.size() == 0) {
				items = Arrays.asList((T) null);
			}
			this.<T>getListAdapter().setItems(items);

			// Index of the child nearest the vertical center, used below to detect a center
			// position that lies past the end of the new list.
			int index = findCenterViewIndex();

			onCenterItemChange(getCenterItem());

			// If the center item's position falls past the shorter list, scroll back to the last
			// remaining item.
			if (index >= 0 && getChildViewHolder(getChildAt(index)).getPosition() >= items.size()) {
				// E.g. centered on position 8 when a five-item list arrives: 8 ≥ 5, so the view
				// scrolls to position 4.
				scrollToPosition(items.size() - 1);
			}
		}
	}

	/**
	 * True only when the adapter holds exactly the one null placeholder and the new list is empty
	 * or is itself a single null.
	 */
	private <T> boolean isNoChange(List<T> items) {
		return getListAdapter().getItemCount() == 1 && getListAdapter().getItem(0) == null &&
				(items.size() == 0 || items.size() == 1 && items.get(0) == null);
	}

	/**
	 * Unchecked cast where the caller picks T; an adapter that is not a WearListViewAdpater throws
	 * ClassCastException here.
	 */
	public <T> WearListViewAdpater<T> getListAdapter() {
		return (WearListViewAdpater<T>) getAdapter();
	}

	public <T> void setListAdapter(WearListViewAdpater<T> listAdapter) {
		// The adapter gets a reference to this view before it is attached.
		listAdapter.setListView(this);
		setAdapter(listAdapter);
	}

	/**
	 * Returns null when there are no children or when the center row is the empty-list
	 * placeholder.
	 */
	public <T> T getCenterItem() {
		int index = findCenterViewIndex();
		Object result = null;
		if (index >= 0) {
			View view = getChildAt(index);
			ViewHolder viewHolder = getChildViewHolder(view);
			result = getListAdapter().getItem(viewHolder.getPosition());
		}

		return (T) result;
	}

	public View getCenterItemView() {
		int index = findCenterViewIndex();
		return index >= 0 ? getChildAt(index) : null;
	}

	public <T> void clickItem(T item) {
		if (clickListener != null && item != null) {
			clickListener.onItemClick(item);
		}
	}

	public void setOnItemClickListener(OnItemClickListener<?> clickListener) {
		this.clickListener = clickListener;
	}


	/**
	 * Reports the current center straight away, as long as it is not the same object last
	 * reported.
	 */
	public void setOnCenterItemChangeListener(OnCenterItemChangeListener<?> centerItemListener) {
		this.centerItemListener = centerItemListener;
		onCenterItemChange(getCenterItem());
	}

	public interface OnItemClickListener<T> {
		void onItemClick(T item);
		void onItemLongClick(T item);
		void onTopEmptyRegionClick();
		void onTopEmptyRegionLongClick();
	}

	public interface OnCenterItemChangeListener<T> {
		void onCenterItemSelected(T centerItem);
		void onCenterItemNotAvailable();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		WatchLayout.onAttachedToWindow(this);
		onApplyWatchLayout();
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// WatchLayout sees the insets after the base class has applied them, while the insets
		// passed in are what is returned.
		WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
		onApplyWatchLayout();
		return insets;
	}

	private void onApplyWatchLayout() {
	}

	public boolean isRoundWatchLayout() {
		return WatchLayout.isRoundWatch;
	}

	private float downX;
	private float downY;
	private float distance2;
	/**
	 * Set on each ACTION_DOWN: whether the press hit the center child, or landed above the first
	 * child or on an empty list; the long-press Runnable reads them.
	 */
	private boolean centerViewClicked;
	private boolean topRegionClicked;
	/**
	 * True while a long press is pending for the current touch.
	 */
	private boolean isDown;
	private Runnable longPressed;
	private boolean wasLongPressed;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press counts only on the center child or, when that child is the first one, in the
		// empty space above it; anywhere else no long press is armed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int index = findCenterViewIndex();
			if (index >= 0) {
				View view = getChildAt(index);
				Rect rect = new Rect();
				view.getHitRect(rect);

				centerViewClicked = rect.contains((int) event.getX(), (int) event.getY());
				topRegionClicked = index == 0 && event.getY() < rect.top;
				if (centerViewClicked || topRegionClicked) {
					isDown = true;
					wasLongPressed = false;
					downX = event.getX();
					downY = event.getY();
					postDelayed(longPressed, ViewConfiguration.getLongPressTimeout());
				}
			}
			else {
				// With no children the whole view counts as the top empty region.
				topRegionClicked = true;
				isDown = true;
				wasLongPressed = false;
				downX = event.getX();
				downY = event.getY();
				postDelayed(longPressed, ViewConfiguration.getLongPressTimeout());
			}
		}
		else
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (isDown) {
					float dist2 = (event.getX() - downX) * (event.getX() - downX) + (event.getY() - downY) * (event.getY() - downY);
					if (dist2 > distance2) {
						isDown = false;
						removeCallbacks(longPressed);
					}
				}
		}
		else
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isDown) {
					isDown = false;
					removeCallbacks(longPressed);
					// A long press already handled this touch
					if (wasLongPressed) {
						return true;
					}
				}

			}
		else
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (isDown) {
					isDown = false;
					removeCallbacks(longPressed);
				}
		}
		// Every event still reaches the base class, which handles scrolling and taps; only an up
		// following a fired long press is withheld.
		return super.onTouchEvent(event);
	}

	/**
	 * Picks the child whose vertical center is nearest this view's center; both values include
	 * this view's top, so they are compared in one frame. E.g. a 320 px tall list at top 0 without
	 * padding has center 160, and a child at top 120 of height 80 scores 0 + 120 + 40 = 160,
	 * distance 0. Ties keep the earlier child; -1 means there are no children.
	 */
	private int findCenterViewIndex() {
		int childCount = getChildCount();
		int index = -1;
		int distance = Integer.MAX_VALUE;
		int center = getCenterYPos(this);
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			int position = getTop() + getCenterYPos(view);
			int dist = Math.abs(center - position);
			if (dist < distance) {
				distance = dist;
				index = i;
			}
		}
		return index;
	}

	private static int getCenterYPos(View view) {
		return view.getTop() + view.getPaddingTop() + getAdjustedHeight(view) / 2;
	}

	private static int getAdjustedHeight(View view) {
		return view.getHeight() - view.getPaddingBottom() - view.getPaddingTop();
	}


	private boolean isAmbient;

	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		isAmbient = true;
		// Rebinds every row so that rows can read isAmbient() again.
		getListAdapter().notifyDataSetChanged();
	}

	@Override
	public void onExitAmbient() {
		isAmbient = false;
		getListAdapter().notifyDataSetChanged();
	}

	@Override
	public void onUpdateAmbient() {
	}

	public boolean isAmbient() {
		return isAmbient;
	}
}
