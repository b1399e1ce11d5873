/*
 * Reports to the watch whether the full version is owned, as a single boolean in
 * "/license_update". The report is sent when the watch sends "/license_query", and again each time
 * the shop's purchases change.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.marketing.InAppShop;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;

/**
 * Tells the watch whether the full version is owned: on its "/license_query", and again whenever
 * the shop's purchases change.
 */
public class LicenseState implements Connection.Protocol {
    private static final String UPDATE_LICENSE = "/license_update";
    private static final String QUERY_LICENSE = "/license_query";

    private Context context;
    private Connection connection;

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
        this.connection = conn;
        // One purchase listener is added for each init; every purchase change then resends the
        // state.
        InAppShop.addOnPurchasesChangedListener(new Runnable() {
            @Override
            public void run() {
                sendUpdate();
            }
        });
    }

    private void sendUpdate() {
        // Ownership is read when the update is built, and that value is what the message carries.
        final boolean isFullVersion = InAppShop.isFullVersion(context);
        connection.send(UPDATE_LICENSE, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeBoolean(isFullVersion);
            }
        });
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        if (QUERY_LICENSE.equals(path)) {
            sendUpdate();
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
