package com.jalnetra.common.gcm;

/**
 * Hears of each push message that showed a notification.
 */
public interface ShowNotificationActionCallback {
    void dataReceived(ShowNotificationActionData data);
}
