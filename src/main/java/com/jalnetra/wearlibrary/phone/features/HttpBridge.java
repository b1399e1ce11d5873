/*
 * Serves the phone end of the watch's HTTP tunnel. start looks up the shared protocol instance
 * through Connection.get and stores the port. Each tunnel channel then gets its own thread, which
 * connects a socket to that port on the loopback address and hands the socket and both channel
 * streams to the watch-side HttpBridge.join. If nothing listens on the port, it logs the failure
 * and closes the channel.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The phone end of the watch's HTTP tunnel: each tunnel channel is joined to a connection to
 * 127.0.0.1 on the port given to start, where the phone's own server listens.
 */
public class HttpBridge implements Connection.Protocol {

    private static final String TAG = "HttpBridge";

    /**
     * Stays 0 until start is called.
     */
    private int port;

    public static void start(Context context, int port) {
        Connection.get(context, HttpBridge.class).port = port;
    }

    @Override
    public void init(Context context, com.jalnetra.wearlibrary.wear.connection.Connection conn) {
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
    public void onChannelOpened(String nodeId, String path, final Connection.ChannelInputStream in, final Connection.ChannelOutputStream out) throws Exception {
        if (com.jalnetra.wearlibrary.wear.features.HttpBridge.TUNNEL.equals(path)) {
            // The port is copied when the channel opens, so a later start does not affect a tunnel
            // already under way.
            final int serverPort = port;
            // The socket connect and the join both block, so each tunnel runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Socket socket;
                    try {
                        socket = new Socket(InetAddress.getLoopbackAddress(), serverPort);
                    } catch (IOException e) {
                        Log.e(TAG, "No server on port " + serverPort, e);
                        // Closing both streams ends the channel, so the watch is not left waiting
                        // on a tunnel with no server.
                        try {
                            in.close();
                            out.close();
                        } catch (IOException closing) {
                            // already closed
                        }
                        return;
                    }
                    com.jalnetra.wearlibrary.wear.features.HttpBridge.join(socket, in, out);
                }
            }, TAG).start();
        }
    }
}
