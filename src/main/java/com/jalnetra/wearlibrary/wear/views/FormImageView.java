/*
 * Shows a form row holding one image, inflated from form_imageview, and can pass taps on the whole
 * row to an OnActionListener. Every setImage overload ends by showing the ImageView, setting its
 * height in dp and giving the row equal top and bottom padding in dp. The overloads without a
 * padding argument use 10 dp. The ambient callbacks do nothing.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

public class FormImageView extends FormView implements AmbientView {
    public interface OnActionListener {
        void onClick();
    }

    /**
     * Kept as a field because both the click listener and the padding apply to the whole row, not
     * just the image.
     */
    private View layout;

    public FormImageView(Context context) {
        super(context);
        init();
    }

    public FormImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        layout = LayoutInflater.from(getContext()).inflate(R.layout.form_imageview, null);

        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Replaces any earlier listener; the listener is invoked on the row's click without a null
     * check.
     */
    public void setOnActionListener(final OnActionListener listener) {
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    public void setImage(byte[] imgData, int offset, int length, int heightInDP) {
        // BitmapFactory returns null when the bytes cannot be decoded, and the ImageView then
        // shows no image at the given height.
        setImage(BitmapFactory.decodeByteArray(imgData, offset, length), heightInDP);
    }

    /**
     * Delegates with the default 10 dp padding.
     */
    public void setImage(Bitmap bitmap, int heightInDP) {
        setImage(bitmap, heightInDP, 10);
    }

    public void setImage(Bitmap bitmap, int heightInDP, float paddingDP) {
        ImageView iv = (ImageView)findViewById(R.id.wearTextViewImage);
        iv.setVisibility(VISIBLE);
        iv.setImageBitmap(bitmap);

        // The height goes on the image, while the padding goes on the row above and below it.
        AndroidHelper.setLayoutHeightDp(iv, heightInDP);
        AndroidHelper.setPaddingTopDp(layout, paddingDP);
        AndroidHelper.setPaddingBottomDp(layout, paddingDP);
    }

    /**
     * Same defaults as the Bitmap form, using a drawable resource.
     */
    public void setImage(int resourceId, int heightInDP) {
        setImage(resourceId, heightInDP, 10);
    }

    public void setImage(int resourceId, int heightInDP, float paddingDP) {
        ImageView iv = (ImageView)findViewById(R.id.wearTextViewImage);
        iv.setVisibility(VISIBLE);
        iv.setImageResource(resourceId);

        AndroidHelper.setLayoutHeightDp(iv, heightInDP);
        AndroidHelper.setPaddingTopDp(layout, paddingDP);
        AndroidHelper.setPaddingBottomDp(layout, paddingDP);
    }

    /**
     * Images need no ambient change, so all three callbacks are no-ops.
     */
    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {
    }

    public void onUpdateAmbient() {
    }
}
