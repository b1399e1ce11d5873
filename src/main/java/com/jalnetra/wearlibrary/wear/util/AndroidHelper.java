/*
 * Each layout setter reads the view's current layout params, changes one field and hands them back
 * through setLayoutParams so the new value takes effect on the next layout. Views without suitable
 * params are skipped. Padding setters replace one side and pass the other three sides through
 * unchanged. isDismissSwiping climbs the parent chain and reports any horizontal shift it finds.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Sets a view's margins, size and padding. "Dp" values are multiplied by the screen density;
 * margins need MarginLayoutParams (views without them are left as they are).
 */
public class AndroidHelper {

    private static int px(View view, float dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which becomes 5.
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    private static ViewGroup.MarginLayoutParams margins(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Null both when the view has no params yet and when its params carry no margins, such as
        // plain ViewGroup.LayoutParams.
        return params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) params : null;
    }

    public static void setLayoutMarginTopDp(View view, float dp) {
        ViewGroup.MarginLayoutParams params = margins(view);
        if (params != null) {
            params.topMargin = px(view, dp);
            // Setting the field alone would not request a new layout; writing the params back
            // does.
            view.setLayoutParams(params);
        }
    }

    public static void setLayoutMarginLeftDp(View view, float dp) {
        ViewGroup.MarginLayoutParams params = margins(view);
        if (params != null) {
            params.leftMargin = px(view, dp);
            view.setLayoutParams(params);
        }
    }

    public static void setLayoutMarginRightDp(View view, float dp) {
        ViewGroup.MarginLayoutParams params = margins(view);
        if (params != null) {
            params.rightMargin = px(view, dp);
            view.setLayoutParams(params);
        }
    }

    public static void setLayoutMarginsDp(View view, float left, float top, float right, float bottom) {
        ViewGroup.MarginLayoutParams params = margins(view);
        if (params != null) {
            params.setMargins(px(view, left), px(view, top), px(view, right), px(view, bottom));
            view.setLayoutParams(params);
        }
    }

    /**
     * In pixels; may be negative.
     */
    public static void setLayoutMarginBottom(View view, int px) {
        ViewGroup.MarginLayoutParams params = margins(view);
        if (params != null) {
            params.bottomMargin = px;
            view.setLayoutParams(params);
        }
    }

    public static void setLayoutSizeDp(View view, float width, float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Size setters need no margins, but still do nothing while the view has no layout params.
        if (params != null) {
            // Constants such as MATCH_PARENT (-1) are scaled like any value: at density 2 it
            // becomes -2, which is WRAP_CONTENT.
            params.width = px(view, width);
            params.height = px(view, height);
            view.setLayoutParams(params);
        }
    }

    public static void setLayoutHeightDp(View view, float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = px(view, height);
            view.setLayoutParams(params);
        }
    }

    public static void setPaddingTopDp(View view, float dp) {
        view.setPadding(view.getPaddingLeft(), px(view, dp), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingBottomDp(View view, float dp) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), px(view, dp));
    }

    public static void setPaddingLeftDp(View view, float dp) {
        view.setPadding(px(view, dp), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingRightDp(View view, float dp) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), px(view, dp), view.getPaddingBottom());
    }

    /**
     * A swipe-to-dismiss moves the screen's content sideways: true while the view or one of its
     * parents is shifted horizontally.
     */
    public static boolean isDismissSwiping(View view) {
        View current = view;
        while (current != null) {
            // Any nonzero shift counts, in either direction, on the view or any ancestor.
            if (current.getTranslationX() != 0) {
                return true;
            }
            ViewParent parent = current.getParent();
            // The chain ends at the root, whose parent is not a View.
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }
}
