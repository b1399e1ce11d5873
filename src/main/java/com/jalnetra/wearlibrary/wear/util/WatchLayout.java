/*
 * Records, once per process, whether the watch is round, its bottom chin inset and the full screen
 * height, taken from the first window insets a view receives.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.view.View;
import android.view.WindowInsets;

/**
 * Helper class to detect whether it is round or square watch
 */
public class WatchLayout {
    public static boolean hasWatchLayout;
    public static boolean isRoundWatch;
    public static int watchChinHeight;
    public static int fullWatchScreenHeight;

    /**
     * Gives a display-based height until insets arrive.
     */
    public static void init(Context context) {
        if (!hasWatchLayout) {
            fullWatchScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    public static void onAttachedToWindow(View rootView) {
        if (!hasWatchLayout) {
            rootView.requestApplyInsets();
        }
    }

    public static void onApplyWindowInsets(View rootView, WindowInsets insets) {
        if (!hasWatchLayout) {
            hasWatchLayout = true;
            isRoundWatch = insets.isRound();
            watchChinHeight = insets.getSystemWindowInsetBottom();
            // Adds the chin back to the display height, for example 290 + 30 = 320 pixels.
            fullWatchScreenHeight = rootView.getContext().getResources().getDisplayMetrics().heightPixels + insets.getSystemWindowInsetBottom();
        }
    }

}
