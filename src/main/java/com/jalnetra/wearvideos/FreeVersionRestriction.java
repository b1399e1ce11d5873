/*
 * Reports a fixed free-video allowance of 10 whatever the context, and keeps a helper that reads
 * the app's first install time from the package manager.
 */
package com.jalnetra.wearvideos;

import android.content.Context;
import android.content.pm.PackageManager;

public class FreeVersionRestriction {

    public static int getFreeVideoCount(Context context) {
        return 10;
    }

    @SuppressWarnings("unused")
    private static long getInstallTime(Context context) {
        long installTime = 0;

        try {
            installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).firstInstallTime;

        } catch (PackageManager.NameNotFoundException e) {
            // If the own package cannot be found, the current time is used, so the app counts as
            // installed just now.
            installTime = System.currentTimeMillis();
        }

        return installTime;
    }

}
