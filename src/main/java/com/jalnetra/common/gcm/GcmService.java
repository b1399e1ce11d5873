/*
 * Turns each push broadcast into a notification and then a callback, through one runtime receiver
 * registered on the application context. The receiver reads the title, message and optional url
 * extras, and drops any broadcast that lacks a title or a message. It builds a
 * ShowNotificationActionData, shows it through showNotification, and only then passes it to the
 * callback. A static counter, shared by every notification this class posts, gives each
 * notification a fresh id.
 */
package com.jalnetra.common.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

/**
 * Receives push messages (the broadcast com.google.android.c2dm.intent.RECEIVE, guarded by the
 * app's C2D_MESSAGE permission) with the extras "title", "message" and, optional, "url": shows each
 * as a notification and hands it to the callback.
 */
public class GcmService {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String CHANNEL = "push";

    /**
     * Last id handed to NotificationManager; it starts at 0 and is only ever incremented.
     */
    private static int lastNotificationId;

    public static void init(Context context, final ShowNotificationActionCallback callback) {
        // The receiver is registered on the application context so that it stays registered after
        // the caller goes away; the notification is built with the same context.
        final Context appContext = context.getApplicationContext();
        // Each call registers one more receiver, so calling init twice shows every message twice
        // and calls the callback twice.
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String title = intent.getStringExtra("title");
                String message = intent.getStringExtra("message");
                // A broadcast lacking either required extra is logged with its extras and dropped,
                // with no notification and no callback.
                if (title == null || message == null) {
                    GcmLog.e("Push message without title or message: " + intent.getExtras());
                    return;
                }
                ShowNotificationActionData data = new ShowNotificationActionData(title, message, intent.getStringExtra("url"));
                GcmLog.d("Push message: " + title);
                showNotification(appContext, data);
                callback.dataReceived(data);
            }
        }, new IntentFilter(ACTION_RECEIVE), appContext.getPackageName() + ".permission.C2D_MESSAGE", null);
    }

    private static void showNotification(Context context, ShowNotificationActionData data) {
        // With a url, a tap opens that address with ACTION_VIEW; without one, a tap launches the
        // app.
        Intent open = data.url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(data.url))
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 a notification needs a channel; creating one whose id already exists
            // keeps that channel, so it can be created on each message.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The pre-increment gives ids 1, 2, 3 and so on, so a new notification never replaces an
        // earlier one.
        manager.notify(++lastNotificationId, builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(data.title)
                .setContentText(data.message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
