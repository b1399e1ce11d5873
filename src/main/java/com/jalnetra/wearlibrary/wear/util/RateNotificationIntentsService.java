/*
 * Builds the like and dislike actions of the rate notification and handles them on the
 * IntentService worker thread. Each factory packs an action and a source tag into an explicit
 * intent for this service. onHandleIntent reads them back, removes the notification, shows a
 * confirmation and logs the choice with its source. A like also opens the app's store page on the
 * phone.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.Analytics;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

import java.util.Random;

public class RateNotificationIntentsService extends IntentService {

    private static final String ACTION_LIKE = "ACTION_LIKE";
    private static final String ACTION_DISLIKE = "ACTION_DISLIKE";
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String EXTRA_SOURCE = "EXTRA_SOURCE";

    /**
     * Each PendingIntent gets a random request code because PendingIntents that differ only in
     * extras count as the same one, so without it the like and dislike actions could share one set
     * of extras.
     */
    public static PendingIntent getLikeIntent(Context context, String source) {
        Intent intent = new Intent(context, RateNotificationIntentsService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_LIKE);
        intent.putExtra(EXTRA_SOURCE, source);
        PendingIntent pendingIntentYes = PendingIntent.getService(context, new Random().nextInt(), intent, 0);
        return pendingIntentYes;
    }

    /**
     * Mirrors getLikeIntent; only the action extra differs.
     */
    public static PendingIntent getDislikeIntent(Context context, String source) {
        Intent intent = new Intent(context, RateNotificationIntentsService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_DISLIKE);
        intent.putExtra(EXTRA_SOURCE, source);
        PendingIntent pendingIntentNo = PendingIntent.getService(context, new Random().nextInt(), intent, 0);
        return pendingIntentNo;
    }

    /**
     * No-argument constructor for the system to create the service; the class name becomes the
     * worker thread's name.
     */
    public RateNotificationIntentsService() {
        super(RateNotificationIntentsService.class.getName());
    }

    public RateNotificationIntentsService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with no action extra, or any other value, matches neither branch and is
        // ignored.
        if (ACTION_LIKE.equals(intent.getStringExtra(EXTRA_ACTION))) {
            // remove notification
            RateNotification.removeNotification(this);
            // open market on the phone
            PhoneIntents.openGooglePlay(this, getPackageName());
            // display confirmation
            ConfirmAnimation.showOpenOnPhone(this, R.string.rate_msg_on_phone);
            // analytics
            Analytics.logEvent(this, "Rating", "Liked from " + intent.getStringExtra(EXTRA_SOURCE));


        } else if (ACTION_DISLIKE.equals(intent.getStringExtra(EXTRA_ACTION))) {
            // remove notification
            RateNotification.removeNotification(this);
            // display confirmation
            ConfirmAnimation.showSuccess(this);
            // analytics
            Analytics.logEvent(this, "Rating", "Disliked from " + intent.getStringExtra(EXTRA_SOURCE));

        }
    }
}
