/*
 * LinearLayout base that passes its context, window attachment and window insets to WatchLayout
 * and exposes the screen shape and sizes it records. Both attachment and every insets pass call
 * the onApplyWatchLayout hook, so subclasses rerun their shape-dependent layout whenever the round
 * or square state may have changed.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.wear.util.WatchLayout;

public class WearLinearLayout extends LinearLayout {
    public WearLinearLayout(Context context) {
        super(context);
        init();
    }

    public WearLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WearLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        WatchLayout.init(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WatchLayout.onAttachedToWindow(this);

        onApplyWatchLayout();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // WatchLayout receives the result of the superclass call, but the insets passed in are
        // what is returned.
        WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));

        onApplyWatchLayout();
        return insets;
    }

    protected void onApplyWatchLayout() {
    }

    /**
     * Reads a static field, so every instance reports the same value.
     */
    public boolean isRoundWatch() {
        return WatchLayout.isRoundWatch;
    }

    public int getFullWatchScreenHeight() {
        return WatchLayout.fullWatchScreenHeight;
    }

    /**
     * Width and visible height come from the display metrics, while the full height comes from
     * WatchLayout.
     */
    public int getFullWatchScreenWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public int getVisibleWatchScreenHeight() {
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
