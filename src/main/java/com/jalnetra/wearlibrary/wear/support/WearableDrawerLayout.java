/*
 * Keeps one drawer state for the bottom edge and applies it by sliding the first
 * WearableActionDrawer child with setTranslationY. The drawer itself stays laid out full size.
 * Each state change and each layout pass recomputes the offset from the drawer's current height
 * and peek height, then tells the drawer whether it is open so it can rebuild its rows.
 */
package com.jalnetra.wearlibrary.wear.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the content and a bottom WearableActionDrawer. The drawer is closed (below the screen),
 * peeking (only its peek area shows at the bottom) or open (covering the content). Only
 * Gravity.BOTTOM has a drawer.
 */
public class WearableDrawerLayout extends FrameLayout {
    private static final int CLOSED = 0;
    private static final int PEEKING = 1;
    private static final int OPEN = 2;

    /**
     * One of CLOSED, PEEKING or OPEN; it starts closed.
     */
    private int state = CLOSED;

    public WearableDrawerLayout(Context context) {
        super(context);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void openDrawer(int gravity) {
        setState(gravity, OPEN);
    }

    public void peekDrawer(int gravity) {
        setState(gravity, PEEKING);
    }

    public void closeDrawer(int gravity) {
        setState(gravity, CLOSED);
    }

    public boolean isOpened(int gravity) {
        return gravity == Gravity.BOTTOM && state == OPEN;
    }

    private void setState(int gravity, int state) {
        // Calls for any other gravity are ignored, and isOpened returns false for them.
        if (gravity == Gravity.BOTTOM) {
            this.state = state;
            placeDrawer();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-placed after each layout because the offsets depend on measured heights, which are 0
        // before the first pass.
        placeDrawer();
    }

    private void placeDrawer() {
        WearableActionDrawer drawer = findDrawer();
        if (drawer != null) {
            int height = drawer.getHeight();
            // For example, with a 300 px drawer and a 60 px peek area, the offset is 0 when open,
            // 240 when peeking (only the peek shows) and 300 when closed (entirely below the
            // content).
            drawer.setTranslationY(state == OPEN ? 0 : state == PEEKING ? height - drawer.getPeekHeight() : height);
            drawer.onStateChanged(state == OPEN);
        }
    }

    private WearableActionDrawer findDrawer() {
        // Only the first drawer child is managed; later ones are left in place.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WearableActionDrawer) {
                return (WearableActionDrawer) child;
            }
        }
        return null;
    }
}
