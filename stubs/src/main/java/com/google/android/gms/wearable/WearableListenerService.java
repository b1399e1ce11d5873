/*
 * Stand-in for Google Play services (not served by any registry; on devices a host program):
 * only the members WearVideos calls. See Wearable for the in-JVM data layer behind it.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared in the manifest with the action com.google.android.gms.wearable.BIND_LISTENER; the data
 * layer creates it for a node that has no live listeners and calls it on its own thread.
 */
public abstract class WearableListenerService extends Service implements MessageApi.MessageListener, ChannelApi.ChannelListener, NodeApi.NodeListener {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onChannelOpened(Channel channel) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }
}
