/*
 * Returns the preferences file that PreferenceManager keeps as the default for the given context's
 * package.
 */
package com.jalnetra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default preferences file.
 */
public class DefaultSharedPreferences {
	public static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
