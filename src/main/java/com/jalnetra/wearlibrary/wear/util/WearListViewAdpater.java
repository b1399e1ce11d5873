/*
 * Base adapter for the wearable list: subclasses override the hook methods to supply each item's
 * text, icon, bullet, colours or a custom view, and onBindViewHolder picks among them. setListView
 * must be called before rows are created, since it supplies the context, inflater and ambient
 * state used when creating and binding rows. The item list is replaced whole through setItems.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.wearable.view.WearableListView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.WearListItemLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Collections;
import java.util.List;

abstract public class WearListViewAdpater<T> extends WearableListView.Adapter {
	/**
	 * Starts as one null item, so a single blank row shows until setItems is called.
	 */
	private List<T> items = Collections.singletonList(null);
	protected LayoutInflater inflater;
	protected Context context;
	private WearListView listView;

	/**
	 * Override to provide proper image id
	 */
	public int getImageIcon(T item) {
		// Zero means no resource icon, which makes the row fall back to the bullet.
		return 0;
	}

	/**
	 * Override to provide image bitmap to display instead of the icon
	 */
	public Bitmap getImageIconBitmap(T item) {
		return null;
	}

	/**
	 * Whether list items use the large image icon layout.
	 * @see #isLargeImageIcon(Object)
	 */
	public boolean hasLargeImageIcons() {
		// Read only when a row view is created, so it applies to every row.
		return false;
	}

	/**
	 * Whether list item's bitmap icon is large.
	 * @see #hasLargeImageIcons()
	 */
	public boolean isLargeImageIcon(T item) {
		return false;
	}

	/**
	 * Icon tint color
	 */
	public int getIconTintColor(T item) {
		return 0;
	}

	/**
	 * Bullet icon shown when there is no image icon
	 */
	public int getBulletIcon(T item) {
		return 0;
	}

	public int getBulletColor(T item) {
		return 0;
	}

	/**
	 * Whether the bullet is drawn filled
	 */
	public boolean isBulletFilled(T item) {
		return true;
	}

	public CharSequence getText(T item) {
		return "";
	}

	public Class<? extends View> getCustomLayout(T item) {
		return null;
	}

	public void fillCustomLayout(T item, View customlayout, boolean inAmbient) {

	}

	public int getBackgroundColor(T item, int position) {
		return 0;
	}

	public void setListView(WearListView listView) {
		this.context = listView.getContext();
		this.listView = listView;
		inflater = LayoutInflater.from(context);
	}

	public void setItems(List<T> items) {
		// Keeps the given list itself rather than a copy, then refreshes all rows.
		this.items = items;
		notifyDataSetChanged();
	}

	public T getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public void onViewDetachedFromWindow(WearableListView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		holder.itemView.clearAnimation();
	}

	@Override
	public boolean onFailedToRecycleView(WearableListView.ViewHolder holder) {
		// Returning true lets a view with transient state, such as a running animation, be
		// recycled anyway.
		return true;
	}

	@Override
	public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		WearListItemLayout itemLayout = (WearListItemLayout) inflater.inflate(R.layout.wlist_item, null);
		if (hasLargeImageIcons()) {
			itemLayout.applyLargeIconLayout();
		}
		return new WearableListView.ViewHolder(itemLayout);
	}

	@Override
	public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
		WearListItemLayout itemLayout = (WearListItemLayout) holder.itemView;
		// Ambient mode is reapplied on every bind, since the list can switch modes while rows stay
		// in use.
		itemLayout.setAmbient(listView.isAmbient());
		T item = items.get(position);
		// A null item, like the initial placeholder, is bound as an empty row with no icon and no
		// background colour.
		if (item == null) {
			itemLayout.setText("");
			itemLayout.setImageIcon(null, false, 0);
			itemLayout.setItemBackgroundColor(0);
		} else {
			itemLayout.setItemBackgroundColor(getBackgroundColor(item, position));
			Class<? extends View> customLayout = getCustomLayout(item);
			if (customLayout != null) {
				View customLayoutView = itemLayout.setCustomLayout(customLayout);
				fillCustomLayout(item, customLayoutView, listView.isAmbient());
			} else {
				itemLayout.setText(getText(item));
				Bitmap imageIconBitmap = getImageIconBitmap(item);
				// Icon precedence: a bitmap first, then a non-zero resource icon, then the bullet;
				// the tint colour applies to each.
				if (imageIconBitmap != null) {
					itemLayout.setImageIcon(imageIconBitmap, isLargeImageIcon(item), getIconTintColor(item));
				} else {
					int imageIcon = getImageIcon(item);
					if (imageIcon != 0) {
						itemLayout.setImageIcon(imageIcon, getIconTintColor(item));
					} else {
						itemLayout.setBulletIcon(getBulletIcon(item), getBulletColor(item), isBulletFilled(item), getIconTintColor(item));
					}
				}
			}
		}
		// The position is stored as the view's tag, so code handling the view can map it back to
		// its row.
		holder.itemView.setTag(position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	protected CharSequence makePreferencesLabel(String title) {
		return makePreferencesLabel(title, null);
	}

	protected CharSequence makePreferencesLabel(String title, String value) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(title);
		if (value != null) {
			ssb.append("\n").append(value);
		}
		// The colour covers the whole label, title and value alike.
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.prefs_foreground)), 0, ssb.length(), 0);
		return ssb;
	}

	protected CharSequence makeLabel(String label, String secondaryInfo) {
		return makeLabel(label, secondaryInfo, false);
	}

	protected CharSequence makeLabel(String label, String secondaryInfo, boolean labelBold) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		ssb.append(label);
		ssb.append("\n");
		ssb.append(secondaryInfo);
		// The light-text span covers the last secondaryInfo.length() characters. For "Bob" and
		// "online" the text "Bob\nonline" has length 10, so the span runs from 4 to 10 and bold
		// from 0 to 3.
		ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_light)), ssb.length() - secondaryInfo.length(), ssb.length(), 0);
		if (labelBold) {
			ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
		}

		return ssb;
	}

	protected Bitmap makeRoundBitmap(byte[] avatar) {
		return BitmapHelper.createRoundBitmap(avatar);
	}
}
