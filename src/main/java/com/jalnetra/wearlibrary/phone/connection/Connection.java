package com.jalnetra.wearlibrary.phone.connection;

import android.content.Context;

import com.jalnetra.wearlibrary.apis.AudioManagerApi;
import com.jalnetra.wearlibrary.apis.ClipboardApi;
import com.jalnetra.wearlibrary.phone.features.Analytics;
import com.jalnetra.wearlibrary.phone.features.ApplicationSettings;
import com.jalnetra.wearlibrary.phone.features.AssetLoader;
import com.jalnetra.wearlibrary.phone.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.phone.features.HttpBridge;
import com.jalnetra.wearlibrary.phone.features.InstallStatus;
import com.jalnetra.wearlibrary.phone.features.LicenseState;
import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.features.PhoneIntents;

/**
 * The phone's link to the watch: the mirror of the watch's Connection, with the phone counterpart
 * of each watch protocol. The phone has no listener service, so it listens to the data layer live.
 */
public class Connection extends com.jalnetra.wearlibrary.wear.connection.Connection {

    private static Connection instance;

    private Connection(Context context) {
        super(context, true);
    }

    public static synchronized Connection instance(Context context) {
        if (instance == null) {
            instance = new Connection(context);
        }
        return instance;
    }

    /**
     * Registers the phone counterpart of every watch protocol, and the phone data loaders the
     * library offers.
     */
    public static void addApi(Context context) {
        Connection connection = instance(context);
        connection.addProtocol(HttpBridge.class);
        connection.addProtocol(PhoneIntents.class);
        connection.addProtocol(InstallStatus.class);
        connection.addProtocol(ConnectivityStatus.class);
        connection.addProtocol(ApplicationSettings.class);
        connection.addProtocol(LicenseState.class);
        connection.addProtocol(AssetLoader.class);
        connection.addProtocol(Analytics.class);
        connection.addProtocol(PhoneActions.class);
        connection.addProtocol(PhoneData.class);
        AudioManagerApi.init(context);
        ClipboardApi.init(context);
    }

    public static <T extends Protocol> T get(Context context, Class<T> protocolClass) {
        return instance(context).addProtocol(protocolClass);
    }
}
