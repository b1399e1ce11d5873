/*
 * Registers each of the library's Connection.Protocol feature classes with Connection for the
 * given context, then initializes the audio manager and clipboard APIs. Callers use this single
 * entry point to enable every feature at once.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.apis.AudioManagerApi;
import com.jalnetra.wearlibrary.apis.ClipboardApi;
import com.jalnetra.wearlibrary.wear.connection.Connection;

public class ApiFactory {

    /**
     * Adds all APIs supported by Wear Library into the connection
     *
     * @param context The caller context
     */
    public static void addApi(Context context) {
        Connection.add(context, HttpBridge.class);
        Connection.add(context, PhoneIntents.class);
        Connection.add(context, InstallStatus.class);
        Connection.add(context, ConnectivityStatus.class);
        Connection.add(context, DeviceState.class);
        Connection.add(context, ApplicationSettings.class);
        Connection.add(context, LicenseState.class);
        Connection.add(context, AssetLoader.class);
        Connection.add(context, Analytics.class);
        Connection.add(context, WearIntents.class);
        Connection.add(context, PhoneActions.class);
        Connection.add(context, WearActions.class);
        Connection.add(context, PhoneData.class);
        Connection.add(context, PhoneDataStream.class);
        // These two APIs are initialized directly with the context rather than registered through
        // Connection.add.
        AudioManagerApi.init(context);
        ClipboardApi.init(context);
    }
}
