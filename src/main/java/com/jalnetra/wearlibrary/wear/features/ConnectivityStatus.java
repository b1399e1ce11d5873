/*
 * Tracks whether the watch or its paired phone can reach a network, and draws a status-bar style
 * icon for that state. The phone-side state comes from UPDATE_CONNECTIVITY messages: link up or
 * down, network type, radio type, signal levels and the wifi flag. The watch-side state is read
 * live from ConnectivityManager and WifiManager. The static helpers find the single instance
 * through Connection.get. checkConnectivity first tests the link, then sends QUERY_CONNECTIVITY so
 * that a later update message refreshes the fields and fires the registered callbacks. init must
 * run before any instance method, because context and handler are set there.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.util.List;

public class ConnectivityStatus implements Connection.Protocol{

    private static final String UPDATE_CONNECTIVITY = "/connectivity_update";
    private static final String QUERY_CONNECTIVITY = "/connectivity_query";

    private Context context;
    private Handler handler;

    /**
     * Holds a ConnectivityManager TYPE_ constant reported by the phone. -1 matches neither
     * TYPE_MOBILE nor TYPE_WIFI, so until the first update the phone counts as having no network.
     */
    private int conNetworkType = -1;
    /**
     * Starts true and is overwritten by every checkConnectivity result. When false, the phone's
     * network fields are ignored by the icon and offline logic.
     */
    private boolean isPhoneConnected = true;
    /**
     * A TelephonyManager NETWORK_TYPE_ value from the phone, used only to pick the data-type
     * overlay.
     */
    private int telNetworkType;
    /**
     * The wifi and mobile levels are used as bar counts from 1 to 4; any other value falls to the
     * zero-bar icon.
     */
    private int wifiSignalStrength;
    private int mobileSignalStrength;
    private boolean isWifiConnected;

    public interface ConnectivityCallback {
        void onConnectivityChanged();
    }

    public interface WatchConnectivityCallback{
        void onWatchConnectivityChanged(boolean isWatchOnline);
    }

    /**
     * Looks up the shared instance and renders the combined icon from its last known state.
     */
    public static Bitmap getConnectivityIcon(Context context) {
        ConnectivityStatus connectivityStatus = Connection.get(context, ConnectivityStatus.class);
        return connectivityStatus.getConnectivityIcon();
    }

    /**
     * Reports offline only when both sides fail. It counts as online if the phone is linked and on
     * mobile or wifi, or if the watch has its own mobile or wifi network; either one is enough.
     */
    public static boolean isOffline(Context context) {
        ConnectivityStatus connectivityStatus = Connection.get(context, ConnectivityStatus.class);
        boolean offline = true;
        boolean connected = connectivityStatus.isPhoneConnected && (connectivityStatus.conNetworkType == ConnectivityManager.TYPE_MOBILE || connectivityStatus.conNetworkType == ConnectivityManager.TYPE_WIFI);
        boolean watchConnected = isWatchOnline(context);
        if (connected || watchConnected)
            offline = false;

        return offline;
    }

    public static boolean hasPhoneWifi(Context context) {
        ConnectivityStatus connectivityStatus = Connection.get(context, ConnectivityStatus.class);
        return connectivityStatus.isPhoneConnected && connectivityStatus.isWifiConnected;
    }

    /**
     * The watch-side checks ask ConnectivityManager on every call, so they reflect the current
     * active network rather than a cached value. A null active network means no connection.
     */
    public static boolean isWatchOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork!=null && (activeNetwork.getType()==ConnectivityManager.TYPE_WIFI || activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean hasWatchWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork!=null && activeNetwork.getType()==ConnectivityManager.TYPE_WIFI;
    }

    private WatchConnectivityCallback wifiCallback;
    /**
     * Stores the callback and calls it at once with the current watch state, so the caller need
     * not wait for the next change. Needs context from init.
     */
    public void setWatchWifiCallback(WatchConnectivityCallback wifiCallback){
        this.wifiCallback = wifiCallback;
        wifiCallback.onWatchConnectivityChanged(isWatchOnline(context));
    }

    /**
     * Replaces any earlier offline callback with one that shows a long toast whenever an update
     * finds everything offline, then starts a check. The isDestroyed test is there because the
     * callback can fire after the activity has gone.
     */
    public static void showToast(final Activity activity){
        ConnectivityStatus connectivityStatus = Connection.get(activity, ConnectivityStatus.class);
        connectivityStatus.offlineCallback = new ConnectivityCallback() {
            @Override
            public void onConnectivityChanged() {
                if (!activity.isDestroyed() && isOffline(activity)) {
                    Toast.makeText(activity, R.string.watch_offline, Toast.LENGTH_LONG).show();
                }
            }
        };
        checkConnectivity(activity);
    }


    /**
     * callback is the caller's listener from checkConnectivity, and offlineCallback is the toast
     * listener from showToast; both fire on the same events.
     */
    private ConnectivityCallback callback;
    private ConnectivityCallback offlineCallback;

    /**
     * Registers the listener and starts the asynchronous phone check. It also reports the watch's
     * own state to the wifi callback right away, since that part needs no phone round trip.
     */
    public static void checkConnectivity(Context context, ConnectivityCallback callback){
        ConnectivityStatus connectivityStatus = Connection.get(context, ConnectivityStatus.class);
        connectivityStatus.callback = callback;
        checkConnectivity(context);
        if (connectivityStatus.wifiCallback != null) {
            connectivityStatus.wifiCallback.onWatchConnectivityChanged(isWatchOnline(context));
        }
    }

    private static void checkConnectivity(final Context context) {
        final ConnectivityStatus connectivityStatus = Connection.get(context, ConnectivityStatus.class);

        // If the link is down, the listeners fire at once. If it is up, only a query goes out, and
        // the listeners fire when an UPDATE_CONNECTIVITY message is handled in onMessageReceived.
        Connection.checkConnection(context, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                connectivityStatus.isPhoneConnected = isConnected;
                if(!isConnected){
                    if(connectivityStatus.callback!=null){
                        connectivityStatus.callback.onConnectivityChanged();
                    }
                    if(connectivityStatus.offlineCallback!=null){
                        connectivityStatus.offlineCallback.onConnectivityChanged();
                    }
                }
                else {
                    Connection.send(context, QUERY_CONNECTIVITY);
                }
            }
        });

    }

    /**
     * Draws onto a canvas twice as wide as the signal icon. Without bluetooth the signal sits
     * centred: for a 24 px icon the canvas is 48 px and the shift is 12. When the watch is offline
     * but linked to the phone, the signal moves to x 0 and the bluetooth icon fills the right half
     * from x 24.
     */
    private Bitmap getConnectivityIcon(){
        Bitmap combined;
        if(getSignalIcon() != -1) {
            Bitmap signal = BitmapFactory.decodeResource(context.getResources(), getSignalIcon());
            combined = Bitmap.createBitmap(signal.getWidth()*2, signal.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas comboImage = new Canvas(combined);
            Paint paint = new Paint();
            // A 4x5 color matrix that scales red, green and blue to 0.8 while keeping alpha, so
            // every layer is drawn slightly dimmed.
            float colorTransform[]={0.8f, 0, 0, 0, 0, 0, 0.8f, 0, 0, 0, 0, 0, 0.8f, 0, 0, 0, 0, 0, 1, 0};
            ColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
            paint.setColorFilter(colorFilter);
            // Bluetooth here means the icon shows the phone's network reached over the link,
            // rather than the watch's own.
            boolean bluetooth = !isWatchOnline(context) && isPhoneConnected;
            int shift = bluetooth ? 0 : signal.getWidth()/2;
            comboImage.drawBitmap(signal, shift, 0f, paint);

            // The data-type overlay is drawn over the signal at the same offset; -1 means no
            // overlay.
            if(getDataTypeIcon() != -1) {
                Bitmap data = BitmapFactory.decodeResource(context.getResources(), getDataTypeIcon());
                comboImage.drawBitmap(data, shift, 0f, paint);
            }
            if(bluetooth) {
                Bitmap blue = BitmapFactory.decodeResource(context.getResources(), R.drawable.stat_bluetooth);
                comboImage.drawBitmap(blue, signal.getWidth(),0f, paint);
            }
        }
        else
            combined = null;
        return combined;
    }

    /**
     * Re-reads the watch state for the wifi callback and notifies the caller's listener. It does
     * not touch offlineCallback or the phone fields.
     */
    public void onUpdateConnectivityStatus(){
        if (wifiCallback != null) {
            wifiCallback.onWatchConnectivityChanged(isWatchOnline(context));
        }
        if(this.callback!=null){
            this.callback.onConnectivityChanged();
        }
    }

    /**
     * Finds the scan result whose BSSID matches the current connection and scales its level to
     * 0..4. For example, a computed level of 3 with wifi.level 4 gives 3*100/4 = 75, then 75/25 =
     * 3 bars. A wifi.level of 0 yields 0 instead of dividing by zero, and the result is clamped to
     * 0..4. No match, or wifi not enabled, returns 0.
     */
    private static int getWatchWifiStrength(Context context){
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm.getConnectionInfo() != null && wm.getWifiState()==wm.WIFI_STATE_ENABLED) {
            List<ScanResult> wifiList = wm.getScanResults();
            for (ScanResult wifi : wifiList) {
                if (wifi.BSSID.equals(wm.getConnectionInfo().getBSSID())) {
                    int level = wm.calculateSignalLevel(wm.getConnectionInfo().getRssi(), wifi.level);
                    return Math.max(0, Math.min(4, (wifi.level == 0 ? 0 : level*100/ wifi.level) / 25));
                }
            }
        }
        return 0;
    }

    /**
     * Precedence: the watch's own network wins, then a lost phone link shows the null signal, then
     * the phone's network type picks the bars. A watch on mobile data always shows four bars,
     * since its strength is not read.
     */
    private int getSignalIcon(){
        int result;
        if(isWatchOnline(context)) {
            if(hasWatchWifi(context)){
                switch (getWatchWifiStrength(context)){
                    case 1: result = R.drawable.stat_sys_wifi_signal_1_fully; break;
                    case 2: result = R.drawable.stat_sys_wifi_signal_2_fully; break;
                    case 3: result = R.drawable.stat_sys_wifi_signal_3_fully; break;
                    case 4: result = R.drawable.stat_sys_wifi_signal_4_fully; break;
                    default: result = R.drawable.stat_sys_wifi_signal_0; break;
                }
            } else {
                result = R.drawable.stat_sys_signal_4_fully;
            }
        }
        else if(!isPhoneConnected){
            result = R.drawable.stat_sys_signal_null;
        }
        else {
            switch (conNetworkType) {
                case ConnectivityManager.TYPE_MOBILE: {
                    switch (mobileSignalStrength) {
                        case 1:
                            result = R.drawable.stat_sys_signal_1_fully;
                            break;
                        case 2:
                            result = R.drawable.stat_sys_signal_2_fully;
                            break;
                        case 3:
                            result = R.drawable.stat_sys_signal_3_fully;
                            break;
                        case 4:
                            result = R.drawable.stat_sys_signal_4_fully;
                            break;
                        default:
                            result = R.drawable.stat_sys_signal_0_fully;
                            break;
                    }
                } break;
                case ConnectivityManager.TYPE_WIFI: {
                    switch (wifiSignalStrength) {
                        case 1:
                            result = R.drawable.stat_sys_wifi_signal_1_fully;
                            break;
                        case 2:
                            result = R.drawable.stat_sys_wifi_signal_2_fully;
                            break;
                        case 3:
                            result = R.drawable.stat_sys_wifi_signal_3_fully;
                            break;
                        case 4:
                            result = R.drawable.stat_sys_wifi_signal_4_fully;
                            break;
                        default:
                            result = R.drawable.stat_sys_wifi_signal_0;
                            break;
                    }
                } break;
                // Any phone network type other than mobile or wifi, including the initial -1,
                // shows the null signal.
                default: {
                    result = R.drawable.stat_sys_signal_null;
                } break;
            }
        }
        return result;
    }

    /**
     * Returns -1 when no overlay applies: watch on wifi, phone link down, phone on wifi, or a
     * phone radio type not listed. A watch on mobile always gets the 3G overlay.
     */
    private int getDataTypeIcon(){
        int result = -1;
        if(isWatchOnline(context)) {
            if(!hasWatchWifi(context))
                result = R.drawable.stat_sys_data_fully_connected_3g;
        }
        else if(isPhoneConnected) {
            switch (conNetworkType) {
                case ConnectivityManager.TYPE_MOBILE:{
                    switch (telNetworkType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            result = R.drawable.stat_sys_data_fully_connected_1x;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            result = R.drawable.stat_sys_data_fully_connected_h;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            result = R.drawable.stat_sys_data_fully_connected_e;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            result = R.drawable.stat_sys_data_fully_connected_g;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            result = R.drawable.stat_sys_data_fully_connected_3g;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            result = R.drawable.stat_sys_data_fully_connected_lte;
                            break;
                    }
                } break;
                case ConnectivityManager.TYPE_WIFI: {
                } break;
            }
        }
        return result;
    }

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
        handler = new Handler();
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
            case UPDATE_CONNECTIVITY:
                // The read order int, int, int, int, boolean is the wire format of the update and
                // must match what the sender writes.
                conNetworkType = ds.readInt();
                telNetworkType = ds.readInt();
                wifiSignalStrength = ds.readInt();
                mobileSignalStrength = ds.readInt();
                isWifiConnected = ds.readBoolean();

                // Posting moves the listener calls from the message thread onto the thread init
                // ran on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onConnectivityChanged();
                        }
                        if (offlineCallback != null) {
                            offlineCallback.onConnectivityChanged();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {

    }

}
