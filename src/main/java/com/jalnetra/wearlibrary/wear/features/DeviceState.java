/*
 * Implements every Protocol callback as an empty method, so registering it changes nothing.
 * Messages, channels and connection changes that reach it are ignored, and init keeps neither the
 * context nor the connection.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * Registered by ApiFactory; this app exchanges no messages through it.
 */
public class DeviceState implements Connection.Protocol {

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
