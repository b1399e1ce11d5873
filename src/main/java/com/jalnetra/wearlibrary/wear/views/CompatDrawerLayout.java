/*
 * Exposes WearableDrawerLayout under this package, with each of its constructors passing straight
 * to the superclass and no behaviour added.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnetra.wearlibrary.wear.support.WearableDrawerLayout;

public class CompatDrawerLayout extends WearableDrawerLayout {
  public CompatDrawerLayout(Context context) {
    super(context);
  }

  public CompatDrawerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CompatDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CompatDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }
}
