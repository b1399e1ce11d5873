package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A vertical scroll view that reports each change of its scroll position to one listener.
 */
public class ListenerNestedScrollView extends ScrollView {
    private OnScrollListener onScrollListener;

    public ListenerNestedScrollView(Context context) {
        super(context);
    }

    public ListenerNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * The largest scrollY: how far the content reaches below the visible area, 0 if it fits.
     */
    public int getScrollRange() {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(t);
        }
    }

    public interface OnScrollListener {
        void onScrollChanged(int scrollY);
    }
}
