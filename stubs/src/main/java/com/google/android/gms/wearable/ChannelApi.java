/*
 * Stand-in for Google Play services (not served by any registry; on devices a host program):
 * only the members WearVideos calls. See Wearable for the in-JVM data layer behind it.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface ChannelApi {
    PendingResult<OpenChannelResult> openChannel(GoogleApiClient client, String nodeId, String path);

    void addListener(GoogleApiClient client, ChannelListener listener);

    interface OpenChannelResult extends Result {
        /** Null when the node is not connected. */
        Channel getChannel();
    }

    interface ChannelListener {
        void onChannelOpened(Channel channel);
    }
}
