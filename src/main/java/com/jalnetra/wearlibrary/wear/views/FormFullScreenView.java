package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A form row whose content spans the full width: the form gives it no padding.
 */
public class FormFullScreenView extends FormView {
    public FormFullScreenView(Context context) {
        super(context);
    }

    public FormFullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormFullScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContentView(View view) {
        removeAllViews();
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
