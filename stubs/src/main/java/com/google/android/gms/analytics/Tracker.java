/*
 * Stand-in for the Google Analytics SDK (the analytics server can't be had): a tracker hands each
 * hit, with its tracking id, to GoogleAnalytics's record instead of uploading it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** Sends a hit given as Measurement Protocol parameters ("&t", "&ec", ...). */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        analytics.record(hit);
    }
}
