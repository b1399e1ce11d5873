/*
 * Shows a row with two round action buttons, speech and keyboard, inflated from
 * input_options_panel. Its owner attaches their click handlers through the two setters. Both
 * buttons get an ActionBulletDrawable background, a default one at construction and a coloured one
 * from setButtonColor. Ambient mode hides both buttons with INVISIBLE, which keeps their space so
 * the row does not change size, and leaving ambient shows them again.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.ActionBulletDrawable;

public class InputOptionsPanel extends LinearLayout implements AmbientView {
    private ImageView keyboardBulletView;
    private ImageView speechBulletView;

    public InputOptionsPanel(Context context) {
        super(context);
        init();
    }

    public InputOptionsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputOptionsPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * This four-argument LinearLayout constructor exists only from API level 21.
     */
    public InputOptionsPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.input_options_panel, null);

        // Added without explicit params, so the root gets the LinearLayout's default layout
        // params.
        addView(layout);

        speechBulletView = (ImageView)findViewById(R.id.inputOptionsSpeechIcon);
        keyboardBulletView = (ImageView)findViewById(R.id.inputOptionsKeyboardIcon);

        // Each button gets its own getMaterialAction call, and setButtonColor later replaces both
        // backgrounds the same way.
        speechBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));
        keyboardBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));
    }

    /**
     * Replaces any earlier click listener on the keyboard button.
     */
    public void setOnKeyboardClickListener(View.OnClickListener keyboardOnClickListener) {
        keyboardBulletView.setOnClickListener(keyboardOnClickListener);
    }

    public void setOnVoiceClickListener(View.OnClickListener speechOnClickListener) {
        speechBulletView.setOnClickListener(speechOnClickListener);
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        // INVISIBLE rather than GONE keeps the layout size the same in ambient mode.
        keyboardBulletView.setVisibility(INVISIBLE);
        speechBulletView.setVisibility(INVISIBLE);
    }

    public void onExitAmbient() {
        keyboardBulletView.setVisibility(VISIBLE);
        speechBulletView.setVisibility(VISIBLE);
    }

    /**
     * Nothing to redraw per ambient tick.
     */
    public void onUpdateAmbient() {
    }

    public void setButtonColor(int color) {
        // Can be called at any time after construction and overrides the default backgrounds set
        // in init.
        speechBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext(), color));
        keyboardBulletView.setBackground(ActionBulletDrawable.getMaterialAction(getContext(), color));
    }
}
