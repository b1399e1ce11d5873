/*
 * Stand-in for Google Play services (not served by any registry; on devices a host program):
 * only the members WearVideos calls. See Wearable for the in-JVM data layer behind it.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.InputStream;
import java.io.OutputStream;

/** One end of a two-way byte stream between two nodes. */
public interface Channel {
    String getNodeId();

    String getPath();

    PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client);

    PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client);

    interface GetInputStreamResult extends Result {
        InputStream getInputStream();
    }

    interface GetOutputStreamResult extends Result {
        OutputStream getOutputStream();
    }
}
