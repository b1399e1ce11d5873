/*
 * Starts the crash reporter library for the given application; the class cannot be instantiated.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Application;

import fr.bravalin.androidwearcrashreport.wear.CrashReporter;

public class WearCrashReporting {
	private WearCrashReporting() {
	}

	public static void init(Application app) {
		CrashReporter.getInstance(app).start();
	}
}
