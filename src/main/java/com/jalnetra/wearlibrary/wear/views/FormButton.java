/*
 * Implements a form row holding a single round-icon button whose look and click behaviour are
 * replaced as a whole by each setter. Every public setter ends in setAction0, which stores the
 * listener, label and optional delay label, rebuilds the state-list background from
 * BulletWithIconDrawable bullets and resets the progress and delay views. Taps go through one
 * click handler that either runs the listener at once or, when a delay label is set, starts a
 * DelayedConfirmationView countdown that a second tap cancels. The phone-action setters wrap an
 * OnPhoneActionListener, so a tap shows progress, calls onExecute and restores the same action
 * when a result arrives.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;

public class FormButton extends FormView {

    /**
     * A null listener makes taps do nothing; the disabled, progress and disabled-value states are
     * all expressed this way.
     */
    private OnActionListener listener;
    private TextView buttonView;
    private ProgressBar progressBar;
    private DelayedConfirmationView delayedConfirmationView;
    private View delayedConfirmationLayout;
    private ImageView delayedConfirmationImageView;
    /**
     * A non-null value turns a tap into a countdown, and this text is shown on the button while it
     * runs.
     */
    private String delayText;
    /**
     * True while a countdown runs; a second tap then cancels it instead of starting another.
     */
    private boolean isDelaying;
    /**
     * The label restored when a countdown ends, and the value getActionText returns.
     */
    private String text;
    /**
     * Kept so the background can be put back after the countdown overlay replaced it with
     * transparency.
     */
    private StateListDrawable buttonBackground;

    public FormButton(Context context) {
        super(context);
        init();
    }

    public FormButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The click handler is registered once; setters only change the fields it reads, so it never
     * has to be registered again.
     */
    private void init() {
        // Button view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.form_button, null);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonView = (TextView) findViewById(R.id.wearButtonButton);
        progressBar = (ProgressBar) findViewById(R.id.wearButtonProgress);
        delayedConfirmationView = (DelayedConfirmationView) findViewById(R.id.wearButtonConfirmView);
        delayedConfirmationImageView = (ImageView) findViewById(R.id.wearButtonConfirmIcon);
        delayedConfirmationLayout = findViewById(R.id.wearButtonConfirmLayout);

        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Without a delay label the action runs at once.
                    if (delayText != null) {
                        if (isDelaying) {
                            // Cancel delay
                            isDelaying = false;
                            hideDelayedConfirmationView();
                            delayedConfirmationView.reset();
                        } else {
                            // Start delay
                            if (!listener.onInterceptDelay()) {
                                isDelaying = true;
                                showDelayedConfirmationView();
                                // A new listener is set for each countdown. Both outcomes clear
                                // isDelaying and restore the normal button before anything else
                                // runs.
                                delayedConfirmationView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                                    @Override
                                    public void onTimerFinished(View view) {
                                        // Delay ended without being canceled, execute action
                                        isDelaying = false;
                                        hideDelayedConfirmationView();
                                        // Reaching the end of the countdown is the only way a
                                        // delayed tap gets to onClick.
                                        listener.onClick();
                                    }
                                    @Override
                                    public void onTimerSelected(View view) {
                                        // Timer tapped, cancel and show button again
                                        isDelaying = false;
                                        hideDelayedConfirmationView();
                                        delayedConfirmationView.reset();
                                    }
                                });
                                delayedConfirmationView.start();
                            }
                        }
                    } else {
                        listener.onClick();
                    }
                }
            }
        });
    }

    @Override
    public String getActionText() {
        return text;
    }

    @Override
    public void click() {
        // Goes through the same handler as a real tap, so a delayed action starts or cancels its
        // countdown rather than firing at once.
        buttonView.performClick();
    }

    /**
     * Sends an action to the phone, showing progress until it finishes, and shows a success
     * animation when it succeeds.
     */
    public void setConfirmPhoneAction(int iconRes, int textRes, int processingTextRes,
                                      OnPhoneActionListener listener) {
        setPhoneAction0(iconRes, getContext().getString(textRes), null,
                getContext().getString(processingTextRes), true, listener);
    }

    /**
     * Sends an action to the phone after a cancelable delay and shows a success animation
     * when it succeeds.
     */
    public void setDelayedConfirmPhoneAction(int iconRes, int textRes, int confirmTextRes,
                                      OnPhoneActionListener listener) {
        setPhoneAction0(iconRes, getContext().getString(textRes),
                getContext().getString(confirmTextRes), getContext().getString(confirmTextRes),
                true, listener);
    }

    /**
     * Sends an action to the phone after a cancelable delay and shows a success animation
     * when it succeeds.
     */
    public void setDelayedConfirmPhoneAction(int iconRes, String text, String confirmText,
                                             OnPhoneActionListener listener) {
        setPhoneAction0(iconRes, text, confirmText, confirmText, true, listener);
    }

    /**
     * Sends an action to the phone, showing progress until it finishes.
     */
    public void setPhoneAction(int iconRes, int textRes, int processingTextRes,
                               OnPhoneActionListener listener) {
        setPhoneAction0(iconRes, getContext().getString(textRes), null,
                getContext().getString(processingTextRes), false, listener);
    }

    /**
     * Sends an action to the phone after a cancelable delay.
     */
    public void setDelayedPhoneAction(int iconRes, int textRes, int confirmTextRes,
                                      OnPhoneActionListener listener) {
        setPhoneAction0(iconRes, getContext().getString(textRes),
                getContext().getString(confirmTextRes), getContext().getString(confirmTextRes),
                false, listener);
    }

    /**
     * Sends an action to the phone after a cancelable delay.
     */
    public void setDelayedPhoneAction(int iconRes, String text, String confirmText,
                                      OnPhoneActionListener listener) {
        setPhoneAction0(iconRes, text, confirmText, confirmText, false, listener);
    }

    /**
     * processingText is shown with the progress bar while the phone works; for the delayed
     * variants it is the same string as the countdown label. The confirm flag decides whether a
     * success animation plays before listener.onSuccess.
     */
    private void setPhoneAction0(final int iconRes, final String text, final String confirmText,
                                 final String processingText, final boolean confirm,
                                 final OnPhoneActionListener listener) {
        setAction(iconRes, text, confirmText, new OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return listener.onInterceptDelay();
            }

            @Override
            public void onClick() {
                // The progress state sets a null listener, so taps are ignored until a result
                // restores the action.
                setProgressAction(iconRes, processingText);
                listener.onExecute(new PhoneActions.PhoneActionCallback() {
                    @Override
                    public void onSuccess() {
                        // When the context is a destroyed activity, the result is dropped: no view
                        // is changed and the listener is not called.
                        if (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed()) {
                            return;
                        }
                        setEnabled();
                        if (confirm) {
                            // listener.onSuccess runs from the runnable handed to
                            // ConfirmAnimation.showSuccess rather than directly.
                            ConfirmAnimation.showSuccess(getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        } else {
                            listener.onSuccess();
                        }
                    }

                    // Re-applies the original action with the captured arguments, which also hides
                    // the progress bar and makes the button tappable again.
                    private void setEnabled() {
                        setPhoneAction0(iconRes, text, confirmText, processingText, confirm, listener);
                    }

                    @Override
                    public void onTimeout() {
                        if (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed()) {
                            return;
                        }
                        setEnabled();
                        Toast.makeText(getContext(), R.string.action_timeout, Toast.LENGTH_SHORT).show();
                        listener.onTimeout();
                    }

                    @Override
                    public void onFail(String message) {
                        if (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed()) {
                            return;
                        }
                        setEnabled();
                        // A null message falls back to the generic failed string, formatted with
                        // the button label.
                        Toast.makeText(getContext(), message != null ? message :
                                getResources().getString(R.string.failed, text),
                                Toast.LENGTH_SHORT).show();
                        listener.onFail(message);
                    }
                });
            }
        });
    }

    /**
     * Used for showing progress.
     * (<b>Note</b>: The button cannot be clicked until the method is called again either
     * with {@code setOkAction} or {@code setAction})
     */
    public void setProgressAction(int iconRes, String text) {
        // No delay and no listener, with the progress bar visible; the bullet is the filled
        // disabled-color one.
        setAction0(iconRes, text, 0, null, 0, false, true, null);
    }

    /**
     * Used for the button to act as a value showing button.
     */
    public void setValueAction(int iconRes, String text, OnActionListener listener) {
        setAction0(iconRes, text, 0, null, 0, true, false, listener);
    }

    /**
     * Used for the button to act as a disabled value showing button.
     * (<b>Note</b>: The button cannot be clicked until the method is called again either
     * with {@code setOkAction} or {@code setAction})
     */
    public void setDisabledValueAction(int iconRes, String text) {
        setAction0(iconRes, text, 0, null, 0, true, false, null);
    }

    /**
     * Used for the button to be disabled
     * (<b>Note</b>: The button cannot be clicked until the method is called again either
     * with {@code setOkAction} or {@code setAction})
     */
    public void setDisabledAction(int iconRes, int textRes) {
        // Disabled simply means a null listener, which selects the disabled-color bullet in
        // setAction0.
        setAction(iconRes, getResources().getString(textRes), null, null);
    }

    /**
     * Used for the button to be disabled
     * (<b>Note</b>: The button cannot be clicked until the method is called again either
     * with {@code setOkAction} or {@code setAction})
     */
    public void setDisabledAction(int iconRes, String text) {
        setAction(iconRes, text, null, null);
    }

    /**
     * Used to execute an action with the check icon
     */
    public void setOkAction(int textRes, OnActionListener listener) {
        setOkAction(getResources().getString(textRes), null, listener);
    }

    /**
     * Used to execute an action with the check icon
     */
    public void setOkAction(String text, OnActionListener listener) {
        setOkAction(text, null, listener);
    }

    /**
     * Used to execute an action with the check icon
     */
    public void setOkAction(String text, String confirmText, OnActionListener listener) {
        setAction(R.drawable.action_check, text, confirmText, listener);
    }

    /**
     * Used to execute an action with the check icon
     */
    public void setOkAction(int textRes, int confirmTextRes, OnActionListener listener) {
        setAction(R.drawable.action_check, textRes, confirmTextRes, listener);
    }

    public void setAction(int iconRes, int textRes, OnActionListener listener) {
        setAction(iconRes, getResources().getString(textRes), null, listener);
    }

    public void setAction(int iconRes, int textRes, int confirmTextRes, OnActionListener listener) {
        setAction(iconRes, getResources().getString(textRes),
                getResources().getString(confirmTextRes), listener);
    }

    /**
     * Used to execute an action without delay
     */
    public void setAction(int iconRes, String text, OnActionListener listener) {
        setAction(iconRes, text, null, listener);
    }

    /**
     * Used to execute an action, delayed if a confirm text is given
     */
    public void setAction(int iconRes, String text, String confirmText, OnActionListener listener) {
        // Any confirm text gives a 2000 ms countdown with the cancel icon; a null confirm text
        // means no countdown.
        setAction(iconRes, text, R.drawable.action_cancel, confirmText, 2000, listener);
    }

    /**
     * Used to execute an action, delayed if a delay text is given
     */
    public void setAction(int iconRes, String text, int delayIconRes, String delayText,
                          long delay, OnActionListener listener) {
        setAction0(iconRes, text, delayIconRes, delayText, delay, false, false, listener);
    }

    /**
     * Replaces the label, listener, delay settings and background together; every public setter
     * ends here.
     */
    private void setAction0(int iconRes, String text, int delayIconRes, String delayText,
                            long delay, boolean valueText, boolean showProgress, OnActionListener listener) {
        this.listener = listener;
        this.delayText = delayText;
        this.text = text;

        buttonView.setText(text);
        // Value style is an outlined bullet with the icon tinted in the value color. Without a
        // listener the outline color is 0, which is transparent, so only the tinted icon shows;
        // with a listener the outline uses the border color and is filled while pressed.
        if (valueText) {
            // A form color of 0 means FormActivityLayout paints no band behind this row.
            setFormBackgroundColor(0);
            if (listener == null) {
                buttonBackground = new StateListDrawable();
                buttonBackground.addState(new int[]{},
                        new BulletWithIconDrawable(getContext(), 0,
                                getResources().getColor(R.color.action_value), iconRes, false));
            } else {
                buttonBackground = new StateListDrawable();
                // The pressed entry has to come before the empty-state entry, because
                // StateListDrawable uses the first matching set and an empty set matches every
                // state.
                buttonBackground.addState(new int[]{android.R.attr.state_pressed},
                        new BulletWithIconDrawable(getContext(),
                                getResources().getColor(R.color.action_value_border),
                                getResources().getColor(R.color.action_value), iconRes,
                                true));
                buttonBackground.addState(new int[]{},
                        new BulletWithIconDrawable(getContext(),
                                getResources().getColor(R.color.action_value_border),
                                getResources().getColor(R.color.action_value), iconRes,
                                false));
            }
        } else {
            setFormBackgroundColor(0);
            // Normal style is a filled bullet with the untinted icon: the disabled color without a
            // listener, otherwise the primary dark color, darkened while pressed.
            if (listener == null) {
                buttonBackground = new StateListDrawable();
                buttonBackground.addState(new int[]{},
                        new BulletWithIconDrawable(getContext(),
                                getResources().getColor(R.color.action_disabled), iconRes));
            } else {
                buttonBackground = new StateListDrawable();
                buttonBackground.addState(new int[]{android.R.attr.state_pressed},
                        new BulletWithIconDrawable(getContext(),
                                getPressedColor(getResources().getColor(R.color.colorPrimaryDark)),
                                iconRes));
                buttonBackground.addState(new int[]{},
                        new BulletWithIconDrawable(getContext(),
                                getResources().getColor(R.color.colorPrimaryDark), iconRes));
            }
        }

        buttonView.setBackground(buttonBackground);
        // The progress bar follows its flag, and the countdown icon and duration are prepared for
        // the next countdown.
        progressBar.setVisibility(showProgress ? VISIBLE : GONE);
        delayedConfirmationImageView.setImageResource(delayIconRes);
        delayedConfirmationView.setTotalTimeMs(delay);
        // The overlay is hidden, so a new setter call also takes down a visible countdown overlay.
        delayedConfirmationLayout.setVisibility(GONE);
    }

    /**
     * Multiplies the HSV value (brightness) by 0.8 and keeps hue and saturation, so a value of 0.5
     * becomes 0.4. HSVToColor(float[]) returns an opaque color, so any alpha in the input is lost.
     */
    private static int getPressedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * During a countdown the button shows the delay label on a transparent background, so the
     * bullet disappears and the overlay layout shows instead.
     */
    private void showDelayedConfirmationView() {
        buttonView.setText(delayText);
        buttonView.setBackgroundColor(Color.TRANSPARENT);
        delayedConfirmationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes showDelayedConfirmationView using the stored label and background.
     */
    private void hideDelayedConfirmationView() {
        buttonView.setText(text);
        buttonView.setBackground(buttonBackground);
        delayedConfirmationLayout.setVisibility(View.GONE);
    }

    /**
     * Draws a circle of 23 dp radius with a 20 dp icon centred in it, placed in a square at the
     * canvas origin whose side is the bounds height.
     */
    private static class BulletWithIconDrawable extends Drawable {

        private Context context;
        private Paint bulletPaint;
        private Bitmap iconBitmap;
        private Paint iconPaint;

        /**
         * Gives a filled bullet in the given color with the icon untinted.
         */
        public BulletWithIconDrawable(Context context, int color, int iconRes) {
            this(context, color, 0, iconRes, true);
        }

        public BulletWithIconDrawable(Context context, int bulletColor, int tintColor,
                                      int iconRes, boolean fill) {
            this.context = context;

            // Bullet
            bulletPaint = new Paint();
            bulletPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
            // The outline is one dp wide, converted to pixels.
            if (!fill) {
                bulletPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
            }
            bulletPaint.setColor(bulletColor);
            bulletPaint.setAntiAlias(true);

            // Icon
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), iconRes);
            iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            iconPaint.setAntiAlias(true);
            // SRC_IN keeps the icon's shape from its alpha but replaces its colors with tintColor;
            // a tint of 0 leaves the icon as decoded.
            if (tintColor != 0) {
                iconPaint.setColorFilter(
                        new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
            }
        }

        @Override
        public void draw(Canvas canvas) {
            float density = context.getResources().getDisplayMetrics().density;
            float radius = 23 * density;
            float size = 20 * density;

            // Bullet
            float totalSize = getBounds().height();
            canvas.drawCircle(totalSize / 2f, totalSize / 2f, radius, bulletPaint);

            // Icon
            canvas.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()),
                    new RectF((totalSize - size) / 2f, (totalSize - size) / 2f,
                            (totalSize + size) / 2f, (totalSize + size) / 2f), iconPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        /**
         * Reported as translucent because the circle does not cover the whole bounds.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * onClick fires the action, either at once or after the countdown; onInterceptDelay is
     * consulted only when a countdown is about to start.
     */
    public interface OnActionListener {
        void onClick();
        boolean onInterceptDelay();
    }

    /**
     * Also receives the phone result itself: setPhoneAction0 forwards success, timeout and failure
     * to it after restoring the button.
     */
    public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
        void onExecute(PhoneActions.PhoneActionCallback callback);
        boolean onInterceptDelay();
    }
}
