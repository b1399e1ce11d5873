/*
 * Stand-in for the Wearable support library 2.x (com.google.android.support:wearable, not served
 * by any registry): android.support.wearable.view.WearableListView with the nested types
 * WearVideos uses, built on the served RecyclerView.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list whose rows are a third of its height each. Top and bottom padding of a row let
 * the first and last rows reach the middle; the row nearest the middle is the central one, its
 * view (an OnCenterProximityListener) is told so, and a scroll settles with a row in the middle.
 * A tap on the central row gives ClickListener.onClick; a tap in the empty top third gives
 * onTopEmptyRegionClick.
 */
public class WearableListView extends RecyclerView {
    private final List<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
    private ClickListener clickListener;
    private int centralPosition = NO_POSITION;
    private View centralView;
    private final int touchSlop;
    private float downX, downY;
    private boolean tapPossible;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipToPadding(false);
        setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                // Rows inflated without params take the list's full width.
                return new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }

            @Override
            public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
                // Every row is a third of the list's height.
                child.getLayoutParams().height = WearableListView.this.getHeight() / 3;
                super.measureChildWithMargins(child, widthUsed, heightUsed);
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public ViewHolder getChildViewHolder(View child) {
        return (ViewHolder) super.getChildViewHolder(child);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setPadding(getPaddingLeft(), h / 3, getPaddingRight(), h - h / 3 - h / 3);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCentralRow(false);
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        // A recycled view may still look central.
        if (child != centralView && child instanceof OnCenterProximityListener) {
            ((OnCenterProximityListener) child).onNonCenterPosition(false);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) {
            listener.onScroll(dy);
            listener.onAbsoluteScrollChange(computeVerticalScrollOffset());
        }
        updateCentralRow(true);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) {
            listener.onScrollStateChanged(state);
        }
        if (state == SCROLL_STATE_IDLE) {
            View central = findCentralChild();
            if (central != null) {
                int offset = childCenter(central) - getHeight() / 2;
                if (offset != 0) {
                    smoothScrollBy(0, offset);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapPossible = getScrollState() == SCROLL_STATE_IDLE;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    tapPossible = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapPossible) {
                    onTap(event.getY());
                }
                tapPossible = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tapPossible = false;
                break;
        }
        return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    private void onTap(float y) {
        if (clickListener == null) {
            return;
        }
        View central = findCentralChild();
        if (central != null && y >= central.getTop() && y < central.getBottom()) {
            clickListener.onClick(getChildViewHolder(central));
        } else if (y < getHeight() / 3 && findChildViewUnder(getWidth() / 2f, y) == null) {
            clickListener.onTopEmptyRegionClick();
        }
    }

    private int childCenter(View child) {
        return (child.getTop() + child.getBottom()) / 2;
    }

    private View findCentralChild() {
        View central = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(childCenter(child) - getHeight() / 2);
            if (distance < best) {
                best = distance;
                central = child;
            }
        }
        return central;
    }

    private void updateCentralRow(boolean animate) {
        View central = findCentralChild();
        int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
        if (central != centralView) {
            if (centralView instanceof OnCenterProximityListener) {
                ((OnCenterProximityListener) centralView).onNonCenterPosition(animate);
            }
            if (central instanceof OnCenterProximityListener) {
                ((OnCenterProximityListener) central).onCenterPosition(animate);
            }
            centralView = central;
        }
        if (position != centralPosition && position != NO_POSITION) {
            centralPosition = position;
            for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) {
                listener.onCentralPositionChanged(position);
            }
        }
    }

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    /** Implemented by row views that look different while they are the central row. */
    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }
}
