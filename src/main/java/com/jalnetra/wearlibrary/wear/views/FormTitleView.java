/*
 * Builds the title header of a form from a title text, an optional icon and an optional subtitle
 * inside a title layout. setTitle comes in two families. Overloads whose last int is the colour
 * make the texts white, add 10 dp bottom padding and use the colour as the form background through
 * setFormBackgroundColor. Overloads taking resourceId right after the title use the colour only to
 * tint the icon and leave the text colour and background alone. Calls only ever reveal parts, so a
 * later call without an icon or subtitle does not hide one shown earlier.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

public class FormTitleView extends FormView implements AmbientView {
    private View layout;

    public FormTitleView(Context context) {
        super(context);
        init();
    }

    public FormTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        layout = LayoutInflater.from(getContext()).inflate(R.layout.form_titleview, null);

        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTitle(String title, int color) {
        // No subtitle and no icon, with the colour used as the background.
        setTitle(title, null, 0, color);
    }

    public void setTitle(String title, String subTitle, int color) {
        setTitle(title, subTitle, 0, color);
    }

    /**
     * A resourceId of 0 means no icon and a null subTitle means no subtitle; in both cases that
     * part is skipped, not hidden.
     */
    public void setTitle(String title, String subTitle, int resourceId, int color) {
        findViewById(R.id.wearTextViewTitleLayout).setVisibility(VISIBLE);

        TextView titleView = (TextView)findViewById(R.id.wearTextViewTitle);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
        // Text is forced to white in this family, whatever the colour argument is.
        titleView.setTextColor(Color.WHITE);

        if (resourceId != 0) {
            ImageView imageView = (ImageView)findViewById(R.id.wearTextViewTitleIcon);
            imageView.setImageResource(resourceId);
            imageView.setVisibility(VISIBLE);
        }

        if (subTitle != null) {
            TextView subTitleView = (TextView)findViewById(R.id.wearTextViewSubTitle);
            subTitleView.setVisibility(VISIBLE);
            subTitleView.setText(subTitle);
            subTitleView.setTextColor(Color.WHITE);
        }

        AndroidHelper.setPaddingBottomDp(layout, 10);

        // The colour becomes the form's background, not the title's colour.
        setFormBackgroundColor(color);
    }

    public void setTitle(String title) {
        // Title only, with no icon and no subtitle; null makes the call resolve to the (String,
        // int, String) overload.
        setTitle(title, 0, null);
    }

    public void setTitle(String title, int resourceId, String subTitle) {
        setTitle(title, resourceId, 0, subTitle);
    }

    /**
     * A null title skips both title and icon, while a subtitle is still applied, so this can also
     * update the subtitle alone.
     */
    public void setTitle(String title, int resourceId, int color, String subTitle) {
        if (title != null) {
            findViewById(R.id.wearTextViewTitleLayout).setVisibility(VISIBLE);

            TextView titleView = (TextView) findViewById(R.id.wearTextViewTitle);
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);

            if (resourceId != 0) {
                ImageView imageView = (ImageView) findViewById(R.id.wearTextViewTitleIcon);
                imageView.setImageResource(resourceId);
                imageView.setVisibility(VISIBLE);

                // A colour of 0 leaves the icon untinted; MULTIPLY multiplies each icon pixel by
                // the colour, so white areas take the colour and black areas stay black.
                if (color != 0) {
                    imageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        if (subTitle != null) {
            TextView subTitleView = (TextView) findViewById(R.id.wearTextViewSubTitle);
            subTitleView.setVisibility(VISIBLE);
            subTitleView.setText(subTitle);
        }
    }

    /**
     * Titles need no ambient change, so the callbacks are empty.
     */
    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {
    }

    public void onUpdateAmbient() {
    }
}
