/*
 * Receives Wearable messages, opened channels and peer connect and disconnect events in a listener
 * service and passes each one to the object that Connection.instance returns for this service's
 * context.
 */
package com.jalnetra.wearlibrary.wear.connection;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Service that receives Wearable events and forwards them to the connection
 */
public class WearConnectionService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Connection.instance(this).onMessageReceived(messageEvent);
    }

    @Override
    public void onChannelOpened(Channel channel) {
        Connection.instance(this).onChannelOpened(channel);
    }

    @Override
    public void onPeerConnected(Node peer) {
        // The Node argument is dropped here and in onPeerDisconnected, so the connection learns
        // only that some peer came or went.
        Connection.instance(this).onConnected();
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Connection.instance(this).onDisconnected();
    }
}
