package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base of the rows of a FormActivityLayout: a vertical layout that knows its form, whether it is
 * the form's initial view, and the background colour the form paints behind it.
 */
public abstract class FormView extends LinearLayout {
    private FormActivityLayout layout;
    private boolean initialView;
    private int formBackgroundColor;

    public FormView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public FormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setLayout(FormActivityLayout layout) {
        this.layout = layout;
    }

    public void setIsInitialView() {
        initialView = true;
    }

    public boolean isInitialView() {
        return initialView;
    }

    /**
     * 0 means none: the form stays white behind this row.
     */
    public int getFormBackgroundColor() {
        return formBackgroundColor;
    }

    public void setFormBackgroundColor(int color) {
        formBackgroundColor = color;
        // The form's container paints the colour, so it has to draw again.
        if (getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }

    /**
     * Scrolls the form to this row.
     */
    public void show() {
        if (layout != null) {
            layout.showView(this);
        }
    }

    /**
     * Runs the row's action, if it has one.
     */
    public void click() {
    }

    /**
     * The text naming the row's action (for voice commands), or null for rows without one.
     */
    public String getActionText() {
        return null;
    }
}
