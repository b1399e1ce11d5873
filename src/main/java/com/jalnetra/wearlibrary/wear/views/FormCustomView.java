/*
 * Provides a form row whose content is a view supplied by the caller, placed into a container
 * inside the inflated form_customview layout.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;

public class FormCustomView extends FormView implements AmbientView {

    private View inflatedLayout;

    public FormCustomView(Context context) {
        super(context);
        init();
    }

    public FormCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Custom content layout
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflatedLayout = inflater.inflate(R.layout.form_customview, null);
        addView(inflatedLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Makes the container visible and clears it first, so repeated calls keep only the latest
     * view; the container is looked up again on every call.
     */
    public void setContentView(View view) {
        LinearLayout container = (LinearLayout) findViewById(R.id.wearTextViewCustomContainer);
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();
        container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    // AmbientView
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
    }

    @Override
    public void onExitAmbient() {
    }

    @Override
    public void onUpdateAmbient() {
    }
}
