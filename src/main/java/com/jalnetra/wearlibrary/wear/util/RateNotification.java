/*
 * Posts a single rate-the-app notification with like and dislike actions once the app has been
 * installed for more than 48 hours. init must run first to supply the notification id, icon and
 * app name; until then the id stays -1 and removal and showing do nothing. A flag in the "Rate"
 * preferences records that it was shown, so later calls do not post it again.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jalnetra.wearlibrary.R;

/**
 * Shows a one-time notification asking the user to like or dislike the
 * application, once it has been installed for longer than NOTIFICATION_TIME.
 */
public class RateNotification {
    /**
     * 48 hours in milliseconds: 48 × 60 × 60 × 1000 = 172,800,000, which fits in an int.
     */
    public static final int NOTIFICATION_TIME = (48 * 60 * 60 * 1000);

    private static int notificationId = -1;
    private static int launcherIcon;
    private static int appName;

    public static void init(Context context, int notificationId, int launcherIcon, int appName) {
        RateNotification.notificationId = notificationId;
        RateNotification.launcherIcon = launcherIcon;
        RateNotification.appName = appName;
    }

    public static void removeNotification(Context context) {
        if (notificationId != -1) {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notificationId);
        }
    }

    public static void mayShowRateNotification(Context context, String source) {
        if (notificationId != -1) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "Rate", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("RateShown", false)) {
                if (getInstallDuration(context) > NOTIFICATION_TIME) {
                    // The flag is committed before posting, so the notification is not offered
                    // again even if posting throws. An install 50 hours old gives 180,000,000 ms,
                    // which is above the limit, so the notification is posted.
                    prefs.edit().putBoolean("RateShown", true).commit();
                    showNotification(context, source);
                }
            }
        }
    }

    private static void showNotification(Context context, String source) {
        PendingIntent likePendingIntent = RateNotificationIntentsService.getLikeIntent(context, source);
        PendingIntent dislikePendingIntent = RateNotificationIntentsService.getDislikeIntent(context, source);

        Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(launcherIcon)
                        .setContentTitle(context.getString(appName))
                        .setContentText(context.getString(R.string.rate_message))
                        .setDefaults(Notification.DEFAULT_VIBRATE);

        // The first action has an empty icon and label and fires the like intent.
        // setContentAction(0) makes it the card's tap action on a wearable, while the other two
        // show as separate actions.
        Notification.Action action = new Notification.Action.Builder(R.drawable.empty, "", likePendingIntent).build();
        Notification.Action likeAction = new Notification.Action.Builder(R.drawable.action_like, context.getString(R.string.rate_like), likePendingIntent).build();
        Notification.Action dislikeAction = new Notification.Action.Builder(R.drawable.action_dislike, context.getString(R.string.rate_dislike), dislikePendingIntent).build();

        builder.extend(new Notification.WearableExtender()
                .addAction(action).setContentAction(0)
                .addAction(likeAction)
                .addAction(dislikeAction));
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, builder.build());
    }

    /**
     * Returns 0 if the package is not found, which keeps the duration below the limit so the
     * notification is not posted.
     */
    private static long getInstallDuration(Context context) {
        long duration = 0;
        try {
            duration = System.currentTimeMillis() - context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return duration;
    }
}
