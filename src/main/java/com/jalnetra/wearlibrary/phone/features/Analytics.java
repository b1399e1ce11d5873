/*
 * Dispatches the watch's analytics messages by path to the matching GoogleAnalyticsService call.
 * Each message body is read field by field in the order the watch wrote it. A path that matches
 * none of the six is ignored.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;
import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * Hands the watch's analytics messages to GoogleAnalyticsService.
 */
public class Analytics implements Connection.Protocol {

    private static final String LOG_EVENT = "/analytics_log_event";
    private static final String LOG_PAGE_VIEW = "/analytics_log_pageview";
    private static final String LOG_SCREEN = "/analytics_log_screen";
    private static final String LOG_USER_TIMING = "/analytics_usertiming";
    private static final String LOG_SPLIT_TEST = "/analytics_splittest";
    private static final String CONVERSION = "/analytics_conversion";

    @Override
    public void init(Context context, Connection conn) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        // Java evaluates arguments left to right, so the read calls consume fields in order; for
        // example, a user-timing message is read as three UTF strings and then a long.
        switch (path) {
            case LOG_EVENT:
                GoogleAnalyticsService.logEvent(ds.readUTF(), ds.readUTF());
                break;
            case LOG_PAGE_VIEW:
                GoogleAnalyticsService.logPageView(ds.readUTF(), ds.readUTF());
                break;
            case LOG_SCREEN:
                GoogleAnalyticsService.logScreen(ds.readUTF(), ds.readUTF());
                break;
            case LOG_USER_TIMING:
                GoogleAnalyticsService.logUserTiming(ds.readUTF(), ds.readUTF(), ds.readUTF(), ds.readLong());
                break;
            case LOG_SPLIT_TEST:
                GoogleAnalyticsService.logSplitTest(ds.readUTF(), ds.readInt());
                break;
            case CONVERSION:
                GoogleAnalyticsService.logConversion(ds.readUTF());
                break;
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
