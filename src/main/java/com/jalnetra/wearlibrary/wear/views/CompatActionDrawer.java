/*
 * Adapts the action drawer to the watch: WatchLayout is refreshed on attach and on each inset
 * pass, and onApplyWatchLayout is applied after it. Round watches below API 23 get extra item
 * padding, and the peek container stops receiving window insets.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import com.jalnetra.wearlibrary.wear.support.WearableActionDrawer;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

public class CompatActionDrawer extends WearableActionDrawer {

  public CompatActionDrawer(Context context) {
    super(context);
    init();
  }

  public CompatActionDrawer(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CompatActionDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    WatchLayout.onAttachedToWindow(this);
    // Runs after WatchLayout has read this window, so isRoundWatch is current.
    onApplyWatchLayout();
  }

  @Override
  public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
    onApplyWatchLayout();
    return super.onApplyWindowInsets(insets);
  }

  private void onApplyWatchLayout() {
    if (Build.VERSION.SDK_INT < 23) {
      if (WatchLayout.isRoundWatch) {
        // extra item padding on round watches before API 23
        mLeftPadding = (int) (50 * getResources().getDisplayMetrics().density);

        mFirstItemTopPadding = (int) (20 * getResources().getDisplayMetrics().density);
      }
    }
  }

  @Override
  public void setPeekContent(View v) {
    super.setPeekContent(v);
    ((View)v.getParent()).setOnApplyWindowInsetsListener(null);
  }
}
