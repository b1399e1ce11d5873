/*
 * Each log method maps its arguments to Measurement Protocol parameter keys and hands them to
 * send. send builds one hit map with &t set to the hit type. It submits the map through the static
 * tracker that init creates.
 */
package com.jalnetra.wearlibrary.phone.googleservices;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app's analytics, and those the watch sends, to Google Analytics as Measurement
 * Protocol hits. Calls before init are dropped.
 */
public class GoogleAnalyticsService {
    private static Tracker tracker;

    public static void init(Context context, String trackingId) {
        // Calling init again replaces the tracker used by later hits.
        tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
    }

    public static void logEvent(String category, String action) {
        send("event", "&ec", category, "&ea", action);
    }

    public static void logPageView(String page, String title) {
        send("pageview", "&dp", page, "&dt", title);
    }

    public static void logScreen(String category, String screenName) {
        // Uses content group 1 for the category and the screen name parameter for the screen.
        send("screenview", "&cg1", category, "&cd", screenName);
    }

    public static void logUserTiming(String category, String variable, String label, long value) {
        send("timing", "&utc", category, "&utv", variable, "&utl", label, "&utt", Long.toString(value));
    }

    public static void logSplitTest(String testName, int value) {
        // A split test is an event whose label holds the chosen variant, e.g. test "Icon" with
        // value 2 sends label "2".
        send("event", "&ec", "SplitTest", "&ea", testName, "&el", Integer.toString(value));
    }

    public static void logConversion(String testName) {
        send("event", "&ec", "SplitTestConversion", "&ea", testName);
    }

    /**
     * params must alternate key and value; an odd count fails on the missing value.
     */
    private static void send(String hitType, String... params) {
        // Read once so the null check and the send use the same tracker.
        Tracker t = tracker;
        if (t != null) {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", hitType);
            for (int i = 0; i < params.length; i += 2) {
                hit.put(params[i], params[i + 1]);
            }
            t.send(hit);
        }
    }
}
