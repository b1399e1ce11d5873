/*
 * Runs a loopback TCP listener and joins each accepted socket to a data-layer channel on TUNNEL,
 * copying bytes both ways. setPort starts one accept thread. Each accepted socket gets its own
 * thread, which opens the channel through the Connection saved by init, so init must have run
 * before any connection arrives. join pumps the two directions on two threads and closes all three
 * ends once both are done. The other protocol callbacks are empty.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.wearable.Channel;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A local HTTP proxy: every connection made to 127.0.0.1 on the port is tunnelled, byte for byte,
 * over a channel to the phone's HttpBridge, which connects it to the phone's server.
 */
public class HttpBridge implements Connection.Protocol {

    public static final String TUNNEL = "/http_bridge";

    private static final String TAG = "HttpBridge";

    private Connection connection;
    /**
     * Non-null once listening; later setPort calls, even with another port, do nothing.
     */
    private ServerSocket serverSocket;

    @Override
    public void init(Context context, Connection conn) {
        this.connection = conn;
    }

    /**
     * Starts listening on 127.0.0.1:port, once.
     */
    public synchronized void setPort(int port) {
        if (serverSocket != null) {
            return;
        }
        try {
            // Allows a backlog of 50 pending connections and binds to the loopback address, so
            // only processes on this device can connect.
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.e(TAG, "Could not listen on port " + port, e);
            return;
        }
        final ServerSocket server = serverSocket;
        startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Ends only when accept throws, for instance once the server socket is closed.
                    while (true) {
                        final Socket socket = server.accept();
                        startThread(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Proxy stopped", e);
                }
            }
        });
    }

    private void tunnel(Socket socket) {
        // The channel is opened with a blocking call on this per-socket thread; null means no
        // phone is reachable, so the client's socket is closed.
        Channel channel = connection.openChannel(TUNNEL);
        if (channel == null) {
            closeQuietly(socket);
            return;
        }
        join(socket, connection.getInputStream(channel), connection.getOutputStream(channel));
    }

    /**
     * Copies the socket's input to the channel and the channel's input to the socket until both
     * ends are done, then closes everything.
     */
    public static void join(final Socket socket, final InputStream channelIn, final OutputStream channelOut) {
        Thread upstream = startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The upstream copy ends on socket end-of-stream or an error; closing
                    // channelOut afterwards tells the far side that no more request bytes will
                    // come.
                    copy(socket.getInputStream(), channelOut);
                } catch (IOException e) {
                    // the socket is gone
                }
                closeQuietly(channelOut);
            }
        });
        try {
            copy(channelIn, socket.getOutputStream());
            // A half-close: the client sees the end of the response while its request direction
            // stays open for the upstream thread.
            socket.shutdownOutput();
        } catch (IOException e) {
            // the other side is gone
        }
        try {
            // Waits for the other direction, so nothing is closed while it is still copying.
            upstream.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closeQuietly(channelIn);
        closeQuietly(channelOut);
        closeQuietly(socket);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads at most 16 KiB at a time and flushes after each chunk, so interactive traffic is
        // not held back in a buffer.
        byte[] buf = new byte[16384];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
            out.flush();
        }
    }

    private static Thread startThread(Runnable task) {
        Thread thread = new Thread(task, TAG);
        // A daemon thread, so open tunnels never keep the process alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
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
