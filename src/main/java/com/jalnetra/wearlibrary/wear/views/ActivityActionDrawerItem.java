/*
 * Turns one action-drawer menu item into a configurable action: each setter funnels into
 * setAction0, which stores the listener and delay, tints the icon and installs a click handler. A
 * click runs through click, which first closes an open drawer, then startClick, which either runs
 * the listener at once or shows a delayed overlay first. The phone variants wrap the caller's
 * listener so that a processing overlay is shown until a PhoneActionCallback result arrives. The
 * overlay is then hidden, and a toast or confirm animation is shown before the caller's own
 * callback.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation;

public class ActivityActionDrawerItem {

  private final ActivityDrawer activityDrawer;
  private final MenuItem menuItem;
  private final Context context;
  /**
   * Stays null until a setter runs, and setDisabledAction stores null on purpose, so click on such
   * an item does nothing.
   */
  private OnActionListener listener;
  /**
   * Zero means run at once; any other value is a string resource id passed to the delayed-action
   * overlay in startClick.
   */
  private int delayText;

  public ActivityActionDrawerItem(Context context, ActivityDrawer activityDrawer, MenuItem item) {
    this.activityDrawer = activityDrawer;
    this.menuItem = item;
    this.context = context;
  }

  public void setDisabledAction(int icon, int text) {
    // The null listener plus the disabled flag give a grey icon that ignores clicks.
    setAction0(icon, context.getResources().getString(text), 0, true, null);
  }

  public void setPhoneAction(int icon, int text, int processingText, OnPhoneActionListener listener) {
    setPhoneAction0(icon, text, 0, processingText, false, listener);
  }

  public void setConfirmPhoneAction(int icon, int text, int processingText, OnPhoneActionListener listener) {
    setPhoneAction0(icon, text, 0, processingText, true, listener);
  }

  public void setDelayedConfirmPhoneAction(int icon, int text, int delayText, OnPhoneActionListener listener) {
    // delayText is also passed as processingText, so the same string shows during the delay and
    // while the phone call is processing.
    setPhoneAction0(icon, text, delayText, delayText, true, listener);
  }

  public void setDelayedPhoneAction(int icon, int text, int delayText, OnPhoneActionListener listener) {
    setPhoneAction0(icon, text, delayText, delayText, false, listener);
  }

  /**
   * Builds an OnActionListener around the phone listener: its onClick shows the processing overlay
   * and hands a callback to onExecute. Each result in that callback returns early for a destroyed
   * activity, hides the overlay, shows feedback and then forwards the result to the caller's
   * listener.
   */
  private void setPhoneAction0(final int icon, final int text, int delayText, final int processingText, final boolean confirm, final OnPhoneActionListener listener) {
    setAction0(icon, context.getResources().getString(text), delayText, false, new OnActionListener() {
      @Override
      public boolean onInterceptDelay() {
        return listener.onInterceptDelay();
      }

      @Override
      public void onClick() {
        OverlayActionAnimation.showProcessing(context, icon, processingText);
        listener.onExecute(new PhoneActions.PhoneActionCallback() {
          @Override
          public void onSuccess() {
            // A destroyed activity gets no overlay change, toast or listener call, so its context
            // is not touched after teardown.
            if (context instanceof Activity && ((Activity)context).isDestroyed()) {
              // activity was destroyed
              return;
            }

            setEnabled();
            // With confirm set, listener.onSuccess runs only from the Runnable given to the
            // success animation, not right away.
            if (confirm) {
              ConfirmAnimation.showSuccess(context, new Runnable() {
                @Override
                public void run() {
                  listener.onSuccess();
                }
              });
            } else {
              listener.onSuccess();
            }
          }

          private void setEnabled() {
            OverlayActionAnimation.hide(context);
          }

          @Override
          public void onTimeout() {
            if (context instanceof Activity && ((Activity)context).isDestroyed()) {
              // activity was destroyed
              return;
            }

            setEnabled();
            Toast.makeText(context, R.string.action_timeout, Toast.LENGTH_SHORT).show();
            listener.onTimeout();
          }

          @Override
          public void onFail(String msg) {
            if (context instanceof Activity && ((Activity)context).isDestroyed()) {
              // activity was destroyed
              return;
            }

            setEnabled();
            // A null msg falls back to the failed string formatted with this action's title text.
            Toast.makeText(context, msg != null ? msg : context.getResources().getString(R.string.failed, context.getResources().getString(text)), Toast.LENGTH_SHORT).show();
            listener.onFail(msg);
          }
        });
      }
    });
  }

  public void setAction(int icon, String text, OnActionListener listener) {
    setAction0(icon, text, 0, false, listener);
  }

  public void setAction(int icon, int text, OnActionListener listener) {
    setAction0(icon, context.getResources().getString(text), 0, false, listener);
  }

  public void setDelayedAction(int icon, int text, int delayText, OnActionListener listener) {
    setAction0(icon, context.getResources().getString(text), delayText, false, listener);
  }

  private void setAction0(int icon, String text, int delayText, boolean disabled, OnActionListener listener) {
    // Each setter call replaces the previous listener and delay, so the last call made on an item
    // decides its behaviour.
    this.listener = listener;
    this.delayText = delayText;

    // The drawer only updates a peek icon if this item is its current primary or secondary button;
    // other items ignore the call.
    activityDrawer.setFavoriteIcon(this, icon, disabled);

    Drawable drawable = getTintedDrawable(context,
        icon,
        disabled ? context.getResources().getColor(R.color.action_disabled) : activityDrawer.getDrawerColor());

    menuItem.setTitle(text);
    menuItem.setIcon(drawable);
    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        click();
        return true;
      }
    });
  }


  /**
   * Returns a new drawable tinted with SRC_IN, so every opaque pixel takes the colour while alpha
   * is kept. A vector is first rasterised at its intrinsic size into an ARGB_8888 bitmap, for
   * example a 24x24 vector becomes a 24x24 bitmap. Any other drawable type is returned untinted.
   */
  private static Drawable getTintedDrawable(Context context, int resId, int color) {
    Drawable drawable = context.getResources().getDrawable(resId);
    if (drawable instanceof BitmapDrawable) {
      // tint a copy of the bitmap
      drawable = new BitmapDrawable(((BitmapDrawable)drawable).getBitmap());
      drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    } else if (drawable instanceof VectorDrawable) {
      VectorDrawable vectorDrawable = (VectorDrawable) drawable;
      Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
          vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      vectorDrawable.draw(canvas);

      drawable = new BitmapDrawable(bitmap);
      drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    return drawable;
  }

  /**
   * With the drawer open, it is closed first and the action starts 150 ms later on a Handler bound
   * to the calling thread's looper.
   */
  public void click() {
    if (listener != null) {
      if (activityDrawer.isActionMenuOpen()) {
        activityDrawer.closeActionMenu();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            startClick();
          }
        }, 150);
      } else {
        startClick();
      }
    }
  }

  private void startClick() {
    if (delayText != 0) {
      // When onInterceptDelay returns true, neither the overlay nor onClick runs, so the listener
      // has fully taken over the click.
      if (!listener.onInterceptDelay()) {
        // The overlay gets the cancel icon, the delay text, the value 2000, and the listener's
        // onClick wrapped as a Runnable.
        OverlayActionAnimation.showDelayedAction(context, R.drawable.action_cancel, delayText, 2000, new Runnable() {
          @Override
          public void run() {
            listener.onClick();
          }
        });
      }
    } else {
      listener.onClick();
    }
  }

  public interface OnActionListener {
    public boolean onInterceptDelay();
    public void onClick();
  }

  /**
   * Besides starting the work in onExecute, the listener also receives the final onSuccess,
   * onTimeout or onFail, which are called only after the overlay and feedback are handled.
   */
  public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
    public boolean onInterceptDelay();
    public void onExecute(PhoneActions.PhoneActionCallback callback);
  }
}
