package com.jalnetra.wearlibrary.phone.util;

import android.app.Application;

import fr.bravalin.androidwearcrashreport.mobile.CrashInfo;
import fr.bravalin.androidwearcrashreport.mobile.CrashReport;

public class WearCrashReportingPhone {
	private WearCrashReportingPhone() {
	}

	/**
	 * Registers a listener that reports each received crash to the Play Store.
	 */
	public static void init(final Application app) {
		// crashInfo itself is not used; every received crash triggers reportToPlayStore with the
		// app.
		CrashReport.getInstance(app).setOnCrashListener(
				new CrashReport.IOnCrashListener() {
					@Override
					public void onCrashReceived(CrashInfo crashInfo) {
						CrashReport.getInstance(app).reportToPlayStore(app);
					}
				});
	}
}
