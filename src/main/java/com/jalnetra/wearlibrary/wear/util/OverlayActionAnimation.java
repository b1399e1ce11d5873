/*
 * Shows a full-screen, dimmed activity over the current screen in one of two modes. One is a
 * delayed confirmation whose countdown the user can tap to cancel, the other a processing
 * indicator. Static methods start the activity and share state with it through static fields: the
 * pending callback and the last created instance. Each show method first hides any existing
 * overlay. Nothing in processing mode closes it, so callers end it with hide.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.WearLinearLayout;

/**
 * Window overlay animations for some circular menu actions.
 */
public class OverlayActionAnimation extends Activity {
    /**
     * Holds the delayed-action callback between showDelayedAction and onCreate, since a Runnable
     * cannot travel in the Intent. onCreate clears it after handing it to the view.
     */
    private static Runnable done;
    private static final String EXTRA_ICON = "EXTRA_ICON";
    private static final String EXTRA_TEXT = "EXTRA_TEXT";
    private static final String EXTRA_DELAY = "EXTRA_DELAY";
    private static final String EXTRA_DELAY_MILLIS = "EXTRA_DELAY_MILLIS";

    /**
     * The last created overlay, set in onCreate and cleared by hide.
     */
    private static Activity current;

    /**
     * The callback runs only if the countdown finishes untouched. A tap cancels the action and the
     * callback is not run.
     */
    public static void showDelayedAction(Context context, int icon, int delayText, int delayMillis, Runnable done) {
        hide(context);
        OverlayActionAnimation.done = done;
        Intent intent = new Intent(context, OverlayActionAnimation.class);
        intent.putExtra(EXTRA_ICON, icon);
        intent.putExtra(EXTRA_TEXT, delayText);
        intent.putExtra(EXTRA_DELAY, true);
        intent.putExtra(EXTRA_DELAY_MILLIS, delayMillis);
        context.startActivity(intent);
    }

    public static void showProcessing(Context context, int icon, int processingText) {
        hide(context);
        Intent intent = new Intent(context, OverlayActionAnimation.class);
        intent.putExtra(EXTRA_ICON, icon);
        intent.putExtra(EXTRA_TEXT, processingText);
        intent.putExtra(EXTRA_DELAY, false);
        context.startActivity(intent);
    }

    public static void hide(Context context) {
        // The isDestroyed check skips finishing an activity that is already gone. current is
        // cleared either way, so a second hide does nothing.
        if (current != null && !current.isDestroyed()) {
            current.finish();
        }
        current = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        ActionMenuButtonOverlay view = new ActionMenuButtonOverlay(this);
        setContentView(view);
        int icon = getIntent().getIntExtra(EXTRA_ICON, 0);
        int text = getIntent().getIntExtra(EXTRA_TEXT, 0);
        boolean delay = getIntent().getBooleanExtra(EXTRA_DELAY, false);
        int delayMillis;
        // Delay mode uses 2000 ms if the millis extra is absent. Processing mode ignores the delay
        // extras.
        if (delay) {
            delayMillis = getIntent().getIntExtra(EXTRA_DELAY_MILLIS, 2000);
            view.showDelayAnimation(icon, text, delayMillis, done);
            done = null;
        } else {
            view.showProcessingAnimation(icon, text);
        }
    }

    private static class ActionMenuButtonOverlay extends WearLinearLayout {
        private boolean canceled;

        public ActionMenuButtonOverlay(Context context) {
            super(context);
            init();
        }

        public ActionMenuButtonOverlay(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ActionMenuButtonOverlay(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * The overlay starts hidden, and each show method makes it visible. 0x88000000 is black at
         * about half opacity, which dims what lies beneath.
         */
        private void init() {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.action_overlay, null);
            addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setVisibility(GONE);
            setBackgroundColor(0x88000000);
        }

        /**
         * Switches the layout to countdown form: the icon goes in the confirmation area, the
         * progress bar and plain button are hidden, and the timer is set to delayMillis before it
         * starts.
         */
        public void showDelayAnimation(int icon, int delayText, int delayMillis, final Runnable runnable) {
            setVisibility(VISIBLE);
            TextView textView = (TextView) findViewById(R.id.actionOverlayText);
            textView.setText(delayText);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.actionOverlayProgress);
            progressBar.setVisibility(GONE);
            ImageView buttonView = (ImageView) findViewById(R.id.actionOverlayButton);
            buttonView.setVisibility(GONE);
            View delayLayout = findViewById(R.id.actionOverlayConfirmLayout);
            delayLayout.setVisibility(VISIBLE);
            ImageView delayIconView = (ImageView) findViewById(R.id.actionOverlayConfirmIcon);
            delayIconView.setImageResource(icon);
            DelayedConfirmationView confirmView = (DelayedConfirmationView) findViewById(R.id.actionOverlayConfirmView);
            confirmView.setTotalTimeMs(delayMillis);
            // Reset on each call so that a cancel from an earlier countdown does not block this
            // one.
            canceled = false;
            confirmView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                @Override
                public void onTimerFinished(View view) {
                    // Skipped after a tap, so a cancel just before the timer ends does not run the
                    // action. The overlay finishes before the callback runs.
                    if (!canceled) {
                        hide();
                        runnable.run();
                    }
                }

                @Override
                public void onTimerSelected(View view) {
                    canceled = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 100);
                }
            });
            confirmView.start();
        }

        /**
         * Processing form shows the progress bar and the icon button and hides the confirmation
         * area. Nothing here ends it, so the overlay stays until hide is called.
         */
        public void showProcessingAnimation(int icon, int processingText) {
            setVisibility(VISIBLE);
            TextView textView = (TextView) findViewById(R.id.actionOverlayText);
            textView.setText(processingText);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.actionOverlayProgress);
            progressBar.setVisibility(VISIBLE);
            ImageView buttonView = (ImageView) findViewById(R.id.actionOverlayButton);
            buttonView.setImageResource(icon);
            buttonView.setVisibility(VISIBLE);
            View delayLayout = findViewById(R.id.actionOverlayConfirmLayout);
            delayLayout.setVisibility(GONE);
        }

        /**
         * The cast holds because onCreate builds this view with the overlay activity as its
         * context.
         */
        public void hide() {
            ((Activity)getContext()).finish();
        }

        @Override
        protected void onApplyWatchLayout() {
            super.onApplyWatchLayout();
            // On round screens the text is pulled up by 10 dp and the layout is padded 28 dp from
            // the top.
            if (isRoundWatch()) {
                AndroidHelper.setLayoutMarginTopDp((TextView) findViewById(R.id.actionOverlayText), -10);
                AndroidHelper.setPaddingTopDp((LinearLayout) findViewById(R.id.actionOverlayLayout), 28);
            }
        }
    }
}
