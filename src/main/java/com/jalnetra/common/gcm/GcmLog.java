/*
 * Sends error messages, debug messages and exceptions with their stack trace to the Android log
 * under one shared tag.
 */
package com.jalnetra.common.gcm;

import android.util.Log;

public class GcmLog {
    private static final String TAG = "A4GCM";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "Exception", e);
    }
}
