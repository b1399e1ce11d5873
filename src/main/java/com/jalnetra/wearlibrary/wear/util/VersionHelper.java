package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.os.Build;

public class VersionHelper {
    public static boolean isAndroidWear2(Context context) {
    	// True only for SDK level 24 or the "N" codename.
    	return "N".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT == 24;
    }
}
