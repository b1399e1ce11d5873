/*
 * Stand-in for Google Play services (not served by any registry; on devices a host program):
 * only the members WearVideos calls. See Wearable for the in-JVM data layer behind it.
 */
package com.google.android.gms.common.api;

/** The stand-in completes every call before returning it. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
