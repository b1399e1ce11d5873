package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.os.Build;

public class VersionHelper {
    public static boolean isAndroidWear2(Context context) {
    	// True from SDK level 24 on, or for the "N" codename.
    	return "N".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT >= 24;
    }
}
