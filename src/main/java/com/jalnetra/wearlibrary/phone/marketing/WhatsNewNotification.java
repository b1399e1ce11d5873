/*
 * init should run at each app start: it reads the installed version code and compares it with the
 * one stored in preferences. It always stores the current code, and posts the notification only
 * when a stored code exists and the current one is higher.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnetra.wearlibrary.R;

/**
 * Posts one notification after the app was upgraded: when its version code is higher than the one
 * seen at the last start. A first install posts nothing.
 */
public class WhatsNewNotification {
    private static final String PREFS = "WhatsNew";
    private static final String LAST_VERSION_CODE = "LastVersionCode";
    private static final String CHANNEL = "whats_new";

    public static void init(Context context, int notificationId, int iconRes, int titleRes, PendingIntent onClick) {
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info nothing is stored or posted.
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // -1 marks that no earlier start was recorded, which is the first-install case.
        int lastVersionCode = prefs.getInt(LAST_VERSION_CODE, -1);
        // Stored before the comparison so the next start compares against this version; e.g.
        // stored 12, now 13 posts once, and the next start sees 13 against 13 and posts nothing.
        prefs.edit().putInt(LAST_VERSION_CODE, versionCode).apply();
        if (lastVersionCode != -1 && versionCode > lastVersionCode) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // From API 26 a notification needs a channel; creating one that already exists leaves
            // it as it is.
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.whats_new_title), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL);
            } else {
                builder = new Notification.Builder(context);
            }
            // Reusing notificationId replaces an earlier notice with the same id, and auto cancel
            // removes it once tapped.
            manager.notify(notificationId, builder.setSmallIcon(iconRes)
                    .setContentTitle(context.getString(titleRes))
                    .setContentText(context.getString(R.string.whats_new_title))
                    .setContentIntent(onClick)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
