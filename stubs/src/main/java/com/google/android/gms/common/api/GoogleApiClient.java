/*
 * Stand-in for Google Play services (not served by any registry; on devices a host program):
 * only the members WearVideos calls. See Wearable for the in-JVM data layer behind it.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.Wearable;

/** Each connected client is one node of the stand-in data layer. */
public class GoogleApiClient {
    private final Context context;

    private GoogleApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** Joins the data layer as a node; the other nodes hear of it through onPeerConnected. */
    public ConnectionResult blockingConnect() {
        Wearable.connect(this);
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        Wearable.disconnect(this);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
