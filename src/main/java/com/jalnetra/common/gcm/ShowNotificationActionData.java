package com.jalnetra.common.gcm;

/**
 * A push message that shows a notification: its title and text, and the page a tap opens (null:
 * the app).
 */
public class ShowNotificationActionData {
    public final String title;
    public final String message;
    public final String url;

    public ShowNotificationActionData(String title, String message, String url) {
        this.title = title;
        this.message = message;
        this.url = url;
    }
}
