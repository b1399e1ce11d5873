/*
 * Keeps a full-version flag received from the other side. On connect it sends QUERY_LICENSE. It
 * stores the boolean from each UPDATE_LICENSE message in SharedPreferences and notifies a single
 * listener on the handler's thread. isFullVersion can read the stored flag at any time.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

public class LicenseState implements Connection.Protocol {
    private static final String UPDATE_LICENSE = "/license_update";
    private static final String QUERY_LICENSE = "/license_query";

    private OnUpdateLicensedListener listener;
    private Context context;
    private Handler handler;

    public interface OnUpdateLicensedListener {
        void onUpdateLicensed();
    }

    public static void setOnUpdateLicensedListenerListener(Context context, OnUpdateLicensedListener listener){
        LicenseState license = Connection.get(context, LicenseState.class);
        // Replaces any earlier listener; only one is kept.
        license.listener = listener;
    }

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
        // The Handler binds to the Looper of the thread running init, and listener calls are
        // posted there.
        handler = new Handler();
    }

    @Override
    public void onConnected() {
        Connection.send(context, QUERY_LICENSE);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path){
            case UPDATE_LICENSE:
                boolean isFullVersion = ds.readBoolean();
                // commit writes synchronously, so isFullVersion already sees the new value when
                // the listener runs.
                context.getSharedPreferences("Licenses", Context.MODE_PRIVATE)
                        .edit().putBoolean("Licensed", isFullVersion).commit();
                if(listener!=null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUpdateLicensed();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream ds, Connection.ChannelOutputStream ds1) throws Exception {

    }

    public static boolean isFullVersion(Context context){
        // Returns false until an update has been stored.
        return context.getSharedPreferences("Licenses", Context.MODE_PRIVATE).getBoolean("Licensed", false);
    }
}
