/*
 * Answers each "/connectivity_query" by gathering the phone's network state and sending it as
 * "/connectivity_update". It takes the active network type from ConnectivityManager and the mobile
 * network type and signal from TelephonyManager. The Wi-Fi signal level comes from WifiManager,
 * but only while Wi-Fi is the active network. The reply is five fields in a fixed order that the
 * watch must read in the same order.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;

/**
 * Answers the watch's "/connectivity_query" with the phone's own network state.
 */
public class ConnectivityStatus implements Connection.Protocol {

    private static final String UPDATE_CONNECTIVITY = "/connectivity_update";
    private static final String QUERY_CONNECTIVITY = "/connectivity_query";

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
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        if (QUERY_CONNECTIVITY.equals(path)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // -1 when there is no active network or it is not connected, so a network that is
            // still connecting counts as none.
            final int networkType = activeNetwork != null && activeNetwork.isConnected() ? activeNetwork.getType() : -1;
            // Because of the -1 above, isWifi is false whenever nothing is connected.
            final boolean isWifi = networkType == ConnectivityManager.TYPE_WIFI;

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int telephonyType;
            int mobileBars;
            // Without the needed permission these calls throw SecurityException, and the reply
            // falls back to an unknown type and 0 bars.
            try {
                telephonyType = tm.getNetworkType();
                SignalStrength signal = tm.getSignalStrength();
                // getLevel returns 0 to 4; with no signal information the level is 0.
                mobileBars = signal != null ? signal.getLevel() : 0;
            } catch (SecurityException e) {
                telephonyType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
                mobileBars = 0;
            }
            final int telNetworkType = telephonyType;
            final int mobileSignalStrength = mobileBars;

            // WifiManager is taken from the application context rather than the given one.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // With 5 levels the result lies in 0 to 4, the same range as the mobile bars; it is 0
            // when not on Wi-Fi.
            final int wifiSignalStrength = isWifi ? WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 5) : 0;

            connection.send(UPDATE_CONNECTIVITY, new Connection.MessageDataProvider() {
                @Override
                public void fillData(Connection.MessageOutputStream ds) throws IOException {
                    // Field order is network type, telephony type, Wi-Fi level, mobile level,
                    // isWifi.
                    ds.writeInt(networkType);
                    ds.writeInt(telNetworkType);
                    ds.writeInt(wifiSignalStrength);
                    ds.writeInt(mobileSignalStrength);
                    ds.writeBoolean(isWifi);
                }
            });
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
