package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * Pings the watch on connect and answers its pings, so that each side learns the other's version.
 * The watch echoes every ping, so a ping that comes soon after this side sent one is an echo, from
 * any of the watches, and is not answered.
 */
public class InstallStatus implements Connection.Protocol {

    private static final String PING = "/ping";
    private static final long ECHO_WINDOW_MS = 5000;

    private Connection connection;
    private long lastPingSent;

    @Override
    public void init(Context context, Connection conn) {
        this.connection = conn;
    }

    @Override
    public void onConnected() {
        ping();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        if (PING.equals(path) && System.currentTimeMillis() - lastPingSent >= ECHO_WINDOW_MS) {
            ping();
        }
    }

    private void ping() {
        lastPingSent = System.currentTimeMillis();
        connection.send(PING, (Connection.MessageDataProvider) null);
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
