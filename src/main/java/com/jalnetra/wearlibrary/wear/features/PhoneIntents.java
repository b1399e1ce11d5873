package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.net.Uri;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the phone to open something there; fire and forget.
 */
public class PhoneIntents implements Connection.Protocol {

    public static final String OPEN_GOOGLE_PLAY = "/phoneintents_open_google_play";
    public static final String OPEN_SHOP = "/phoneintents_open_shop";
    public static final String OPEN_ACTIVITY = "/phoneintents_open_activity";
    public static final String SHARE = "/phoneintents_share";

    /**
     * Opens Google Play's page of a package on the phone.
     */
    public static void openGooglePlay(Context context, String packageName) {
        Connection.send(context, OPEN_GOOGLE_PLAY, packageName);
    }

    /**
     * Opens the companion app's shop on the phone; source tells where the watch asked from.
     */
    public static void openCompanionAppShop(Context context, String source) {
        Connection.send(context, OPEN_SHOP, source);
    }

    /**
     * Opens an activity of this app on the phone, with string extras.
     */
    public static void openActivity(Context context, final String className, Map<String, String> extras) {
        final HashMap<String, String> extrasCopy = new HashMap<>(extras);
        Connection.send(context, OPEN_ACTIVITY, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeUTF(className);
                ds.writeObject(extrasCopy);
            }
        });
    }

    /**
     * Shows the phone's share chooser for a text and, if not null, a file on the phone.
     */
    public static void showShareActivityChooser(Context context, String subject, String text, Uri phoneFileUri) {
        Connection.send(context, SHARE, subject, text, phoneFileUri != null ? phoneFileUri.toString() : null);
    }

    @Override
    public void init(Context context, Connection conn) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
