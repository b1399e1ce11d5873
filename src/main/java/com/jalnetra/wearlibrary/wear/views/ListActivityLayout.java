/*
 * Lays out a full-screen list: a WearListView plus an empty-state text, a progress bar and a
 * header icon. Two flags decide the empty state: listIsEmpty, set by the last setListItems call,
 * and emptyProgressVisible. The text shows when the list is empty, and the progress bar shows when
 * the list is empty and progress was requested. The header icon shows only while the list is
 * scrolled to the top. The background is white by default through the overridable
 * getActivityBackgroundColor and black in ambient mode, and ambient calls are passed on to the
 * list.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.List;

public class ListActivityLayout extends LinearLayout implements AmbientView {
    /**
     * Starts true, so the empty-state setters take effect before any items arrive.
     */
    private boolean listIsEmpty = true;

    private WearListView listView;
    private TextView emptyTextView;
    private ProgressBar emptyProgress;
    private ImageView headerIcon;

    /**
     * Requested progress state; the bar actually shows only when this and listIsEmpty are both
     * true.
     */
    private boolean emptyProgressVisible;

    public ListActivityLayout(Context context) {
        super(context);
        init();
    }

    public ListActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListActivityLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.list_layout, null);

        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        listView = (WearListView)findViewById(R.id.listLayoutList);
        emptyTextView = (TextView)findViewById(R.id.listLayoutEmptyText);
        emptyProgress = (ProgressBar)findViewById(R.id.listLayoutProgressBar);
        headerIcon = (ImageView)findViewById(R.id.listLayoutTopIcon);

        listView.addOnScrollListener(new WearableListView.OnScrollListener() {
            @Override
            public void onScroll(int scroll) {
            }

            @Override
            public void onAbsoluteScrollChange(int scroll) {
                // An absolute scroll of 0 or less is the top; for example, 0 shows the icon and 40
                // hides it.
                setHeaderIconVisible((scroll <= 0));
            }

            @Override
            public void onScrollStateChanged(int state) {
            }

            @Override
            public void onCentralPositionChanged(int pos) {
            }
        });

        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialised and should return a constant.
        setBackgroundColor(getActivityBackgroundColor());
    }

    /**
     * Subclasses override this for a different normal background; ambient exit restores this
     * value.
     */
    protected int getActivityBackgroundColor() {
        return Color.WHITE;
    }

    public void setHeaderIcon(int resource) {
        headerIcon.setImageResource(resource);
    }

    private void setHeaderIconVisible(boolean visible) {
        headerIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEmptyProgressVisible(boolean visible) {
        emptyProgressVisible = visible;

        // For example, true on an empty list shows the bar, while true on a list with items keeps
        // it hidden until the list empties.
        emptyProgress.setVisibility(listIsEmpty && emptyProgressVisible ? VISIBLE : GONE);

        if (visible) {
            // Showing progress clears the empty text so the two don't show at once; hiding
            // progress does not restore the text.
            emptyTextView.setText("");
        }
    }

    public void setEmptyText(int textRes) {
        emptyTextView.setText(textRes);
        // Clears the progress request, but the bar itself only hides on the next setListItems or
        // setEmptyProgressVisible call.
        emptyProgressVisible = false;

        emptyTextView.setVisibility(listIsEmpty ? VISIBLE : GONE);
    }

    public <T> void setListItems(List<T> list) {
        listView.setListItems(list);
        // Recomputed on every call; an empty list sets it true and brings the empty-state views
        // back.
        listIsEmpty = (list.size() == 0);

        emptyTextView.setVisibility(listIsEmpty ? VISIBLE : GONE);
        emptyProgress.setVisibility(listIsEmpty && emptyProgressVisible ? VISIBLE : GONE);
    }

    public void setItem(int pos) {
        // Negative positions are ignored and the scroll position is left as it is.
        if (pos >= 0) {
            listView.scrollToPosition(pos);
        }
    }

    public <T> void setOnItemClickListener(WearListView.OnItemClickListener<T> clickListener) {
        listView.setOnItemClickListener(clickListener);
    }

    public <T> void setListAdapter(WearListViewAdpater<T> adapter) {
        listView.setListAdapter(adapter);
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        // The ambient background is always black, whatever getActivityBackgroundColor returns.
        setBackgroundColor(Color.BLACK);
        listView.onEnterAmbient(ambientDetails);
    }

    public void onExitAmbient() {
        // Restores the overridable normal background, not a stored earlier colour.
        setBackgroundColor(getActivityBackgroundColor());
        listView.onExitAmbient();
    }

    public void onUpdateAmbient() {
        listView.onUpdateAmbient();
    }
}
