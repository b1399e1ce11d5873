/*
 * Stand-in for Google Play services (not served by any registry; on devices a host program):
 * only the members WearVideos calls. See Wearable for the in-JVM data layer behind it.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.List;

public interface NodeApi {
    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);

    void addListener(GoogleApiClient client, NodeListener listener);

    interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }
}
