/*
 * Launches the system ConfirmationActivity with a success, failure or open-on-phone animation and
 * an optional message. After a fixed delay it plays confirm feedback and runs an optional
 * callback. Every public overload funnels into show, passing 0 for no message and null for no
 * callback.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.wearable.activity.ConfirmationActivity;

/**
 * An animation+sound+vibrations effect pack based on the ConfirmationActivity.
 * This API provides 2 different usage styles depending on how do you want to
 * run your code, besides of the animation :
 * <pre>
 *     ConfirmAnimation.showSuccess(context)
 * OR
 *     ConfirmAnimation.showSuccess(context, new Runnable() { ... }
 * </pre>
 * Second allows to run any code once the animation is finished. Runnable runs on
 * the looper of the calling thread.
 */
public class ConfirmAnimation {
    public static void showFailure(final Context context) {
        show(context, ConfirmationActivity.FAILURE_ANIMATION, 0, null);
    }

    public static void showFailure(final Context context, final Runnable done) {
        show(context, ConfirmationActivity.FAILURE_ANIMATION, 0, done);
    }

    public static void showFailure(final Context context, int message) {
        show(context, ConfirmationActivity.FAILURE_ANIMATION, message, null);
    }

    public static void showFailure(final Context context, int message, final Runnable done) {
        show(context, ConfirmationActivity.FAILURE_ANIMATION, message, done);
    }

    public static void showSuccess(final Context context) {
        show(context, ConfirmationActivity.SUCCESS_ANIMATION, 0, null);
    }

    public static void showSuccess(final Context context, final Runnable done) {
        show(context, ConfirmationActivity.SUCCESS_ANIMATION, 0, done);
    }

    public static void showSuccess(final Context context, int message) {
        show(context, ConfirmationActivity.SUCCESS_ANIMATION, message, null);
    }

    public static void showSuccess(final Context context, int message, final Runnable done) {
        show(context, ConfirmationActivity.SUCCESS_ANIMATION, message, done);
    }

    public static void showOpenOnPhone(final Context context) {
        show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, 0, null);
    }

    public static void showOpenOnPhone(final Context context, final Runnable done) {
        show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, 0, done);
    }

    public static void showOpenOnPhone(final Context context, int message) {
        show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, message, null);
    }

    public static void showOpenOnPhone(final Context context, int message, final Runnable done) {
        show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, message, done);
    }

    /**
     * The delayed task is timed by a fixed 1300 ms and not by any signal from the activity.
     * Feedback and the callback fire on that schedule whether or not the animation is still
     * showing.
     */
    private static void show(final Context context,
                            int animation,
                            int message,
                            final Runnable done) {
        Intent confirmIntent = new Intent(context, ConfirmationActivity.class);
        confirmIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, animation);
        // 0 means no message. Any other value is treated as a string resource id and resolved
        // here.
        if (message != 0) {
            confirmIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, context.getString(message));
        }
        // NEW_TASK lets the start succeed from a non-activity context such as a service or
        // application context.
        confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(confirmIntent);

        // The Handler binds to the calling thread's Looper, so show must run on a thread that has
        // one, and the callback runs on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Feedback is triggered before done, so the callback runs after the vibration and
                // sound have started.
                VibrationAndSound.playConfirmFeedback(context);
                if (done != null) {
                    done.run();
                }
            }
        }, 1300);
    }
}
