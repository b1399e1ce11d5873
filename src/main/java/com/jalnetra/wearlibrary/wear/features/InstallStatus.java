/*
 * Answers pings from the other side, and lets an activity show a toast about the watch link:
 * disconnected, or running an incompatible version. showToast checks the link and tests versions
 * through Connection. If they look fine, it sends a ping and tests again two seconds later.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;

public class InstallStatus implements Connection.Protocol {

    private static final String PING = "/ping";

    private Context context;

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path){
            // Echoes every PING back on the same path, so the sender can see this side is
            // installed and responding.
            case PING: Connection.send(context, PING); break;
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {

    }


    public static void showToast(Activity activity){
        showToast(activity, true);
    }

    /**
     * Passing displayFail false silences the disconnected toast; incompatibility toasts still
     * show.
     */
    public static void showToast(final Activity activity, final boolean displayFail){

        Connection.checkConnection(activity, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                // The connection check is asynchronous, so the activity may be destroyed by the
                // time the answer arrives.
                if (!activity.isDestroyed()) {
                    if (isConnected) {
                        if (Connection.areIncompatibleVersions(activity))
                            Toast.makeText(activity, R.string.watch_version_incompatible, Toast.LENGTH_LONG).show();
                        else {
                            Connection.send(activity, PING);
                            // The second test after 2000 ms gives the ping's reply time to arrive
                            // before versions are compared again. The new Handler needs a Looper
                            // on the callback's thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Connection.areIncompatibleVersions(activity))
                                        Toast.makeText(activity, R.string.watch_version_incompatible, Toast.LENGTH_LONG).show();
                                }
                            }, 2000);
                        }
                    } else if (displayFail)
                        Toast.makeText(activity, R.string.watch_disconnected, Toast.LENGTH_LONG).show();

                }
            }
        });
    }
}
