/*
 * Sends assets the watch requests. A "/assets_load" message lists a count, then a name and version
 * for each asset, and each pair gets its own thread. That thread reads the asset fully from this
 * app's assets and opens a "/assets_loaded" channel to the requesting node. It writes the name,
 * version, length and bytes, then closes both channel streams. Read and transfer errors are logged
 * and end only that one asset.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.wearable.Channel;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends the watch the assets it asks for with "/assets_load", each from this app's assets over a
 * channel of its own: name, version, length, then the bytes.
 */
public class AssetLoader implements Connection.Protocol {

    private static final String LOAD_ASSETS = "/assets_load";
    private static final String TRANSFER_ASSET = "/assets_loaded";

    private static final String TAG = "AssetLoader";

    private Context context;
    private Connection connection;

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
        this.connection = conn;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(final String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        if (LOAD_ASSETS.equals(path)) {
            // All names and versions are read here, on the calling thread, before any thread
            // starts, because the message stream is consumed in order.
            int count = ds.readInt();
            for (int i = 0; i < count; i++) {
                final String assetName = ds.readUTF();
                final String assetVersion = ds.readUTF();
                // One thread per asset keeps file reads and channel writes off the message
                // callback; several assets can transfer at the same time.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendAsset(nodeId, assetName, assetVersion);
                    }
                }, "AssetLoader").start();
            }
        }
    }

    private void sendAsset(String nodeId, String assetName, String assetVersion) {
        try {
            byte[] asset;
            // The whole asset is buffered first, because its length has to be written before its
            // bytes.
            InputStream in = context.getAssets().open(assetName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) {
                    bytes.write(buf, 0, read);
                }
                asset = bytes.toByteArray();
            } finally {
                in.close();
            }
            Channel channel = connection.openChannel(nodeId, TRANSFER_ASSET);
            // Without a channel the asset is dropped, with no log entry.
            if (channel == null) {
                return;
            }
            Connection.ChannelOutputStream out = connection.getOutputStream(channel);
            try {
                out.writeUTF(assetName);
                out.writeUTF(assetVersion);
                // The length comes as a long ahead of the bytes, telling the watch how many bytes
                // follow.
                out.writeLong(asset.length);
                out.write(asset);
                out.flush();
            } finally {
                // Both streams are closed even after a failed write, which ends the channel on
                // both sides.
                out.close();
                connection.getInputStream(channel).close();
            }
        } catch (IOException e) {
            // A missing asset, or the watch closed the channel early (it already has the asset)
            Log.w(TAG, "Asset " + assetName + " not sent: " + e.getMessage());
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
