/*
 * Draws a thin full-width rule using the text_separator colour. Each constructor calls init()
 * after the superclass has set up the vertical layout, so every separator gets the same line
 * whatever way it is created.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.wearlibrary.R;

/**
 * A thin line between form rows; the row above it gets no bottom padding.
 */
public class FormSeparator extends FormView {
    public FormSeparator(Context context) {
        super(context);
        init();
    }

    public FormSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormSeparator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View line = new View(getContext());
        line.setBackgroundColor(getResources().getColor(R.color.text_separator));
        // The height is the display density cut to whole pixels, so about one dp, but never below
        // one pixel. For example, density 0.75 gives 0 and is raised to 1, and density 2.0 gives
        // 2.
        addView(line, ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) getResources().getDisplayMetrics().density));
    }
}
