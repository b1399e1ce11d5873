/*
 * Turns any broadcast it is registered for into a connectivity refresh: it ignores the intent's
 * contents and asks the ConnectivityStatus feature obtained from Connection to re-evaluate.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;

/**
 * Forwards received broadcasts to ConnectivityStatus as a connectivity update
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Connection.get(context, ConnectivityStatus.class).onUpdateConnectivityStatus();
    }
}
