/*
 * Shows a content view over a background image that can be swapped at once or faded in. Two
 * stacked image views cooperate: background holds the current image, and background2 is visible
 * only while a 500 ms fade runs. At the end of the fade, its image is copied into background and
 * background2 is hidden again. Ambient calls are forwarded to the content view when it implements
 * AmbientView.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalnetra.wearlibrary.R;

public class BackgroundImageLayout extends FrameLayout implements AmbientView {

  private ViewGroup container;
  private View contentView;
  /**
   * Holds the settled image as its background drawable, not as its image content.
   */
  private ImageView background;
  /**
   * Fade layer, kept GONE except while setBackgroundImageSmooth is animating.
   */
  private ImageView background2;

  public BackgroundImageLayout(Context context) {
    super(context);
    init();
  }

  public BackgroundImageLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BackgroundImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public BackgroundImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.background_image_layout, null);
    addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    container = (ViewGroup) findViewById(R.id.backgroundImageLayoutContainer);
    background = (ImageView) findViewById(R.id.backgroundImageLayoutBackground);
    background2 = (ImageView) findViewById(R.id.backgroundImageLayoutBackground2);
  }

  public void setContentView(int layout) {
    // Inflated with a null root, so the layout root's own layout params are dropped and it is
    // added with MATCH_PARENT instead.
    View contentView = LayoutInflater.from(getContext()).inflate(layout, null);
    setContentView(contentView);
  }

  public void setContentView(View contentView) {
    this.contentView = contentView;
    container.removeAllViews();
    container.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  public void setBackgroundImage(int resource) {
    // A running fade is cancelled first, so its end does not put its image back over this one.
    background2.animate().cancel();
    background2.setVisibility(View.GONE);
    background.setVisibility(View.VISIBLE);
    background.setBackgroundResource(resource);
  }

  public void setBackgroundImage(final Bitmap img) {
    // A null bitmap leaves the current background unchanged.
    if (img != null) {
      background2.animate().cancel();
      background2.setVisibility(View.GONE);
      background.setVisibility(View.VISIBLE);
      background.setBackgroundDrawable(new BitmapDrawable(img));
    }
  }

  public void setBackgroundImageSmooth(final Bitmap img) {
    if (img != null) {
      // Cancelling fires the previous fade's cancel handler, which commits that image to
      // background, so the new fade starts over the last image shown.
      background2.animate().cancel();

      background2.setVisibility(View.VISIBLE);
      background2.setAlpha(0f);
      background2.setImageBitmap(img);
      // Fades the new image from alpha 0 to 1 over 500 ms. Both the end and cancel handlers copy
      // the image into background and hide the fade layer, so even an interrupted fade leaves the
      // new image shown.
      background2.animate().alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          background2.setVisibility(View.GONE);
          background.setVisibility(View.VISIBLE);
          background.setBackgroundDrawable(new BitmapDrawable(img));
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          background2.setVisibility(View.GONE);
          background.setVisibility(View.VISIBLE);
          background.setBackgroundDrawable(new BitmapDrawable(img));
        }
      });
    }
  }

  @Override
  public void onEnterAmbient(Bundle ambientDetails) {
    if (contentView instanceof AmbientView) {
      ((AmbientView) contentView).onEnterAmbient(ambientDetails);
    }
  }

  @Override
  public void onExitAmbient() {
    if (contentView instanceof AmbientView) {
      ((AmbientView) contentView).onExitAmbient();
    }
  }

  @Override
  public void onUpdateAmbient() {
    if (contentView instanceof AmbientView) {
      ((AmbientView) contentView).onUpdateAmbient();
    }
  }
}
