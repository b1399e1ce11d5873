/*
 * Runs once per process before any activity: it sets up crash reporting, push messaging,
 * analytics, the shop and the what's-new notification. It then registers the connection API and
 * the MediaProviderApi handlers, and starts VideoServer and HttpBridge.
 */
package com.jalnetra.wearvideos;

import android.app.Application;

import com.jalnetra.common.gcm.GcmService;
import com.jalnetra.common.gcm.ShowNotificationActionCallback;
import com.jalnetra.common.gcm.ShowNotificationActionData;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.HttpBridge;
import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;
import com.jalnetra.wearlibrary.phone.marketing.InAppShop;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewNotification;
import com.jalnetra.wearlibrary.phone.util.WearCrashReportingPhone;

public class PhoneApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		WearCrashReportingPhone.init(this);

		GcmService.init(this, new ShowNotificationActionCallback()
		{
			@Override
			public void dataReceived(ShowNotificationActionData data)
			{
			}
		});

		GoogleAnalyticsService.init(this, "UA-00000000-0");

		InAppShop.init(this, R.drawable.ic_launcher_wear, R.string.app_name, PhoneActivity.getShowShopPendingIntent(this, "notification"));
		WhatsNewNotification.init(this, 23453, R.drawable.ic_launcher_wear, R.string.app_name, PhoneActivity.getPackageUpgradedNotificationClickedPendingIntent(this));
	
		Connection.addApi(this);
		
		// Must run before requests from the watch arrive, since it registers the phone-side data
		// and action handlers.
		MediaProviderApi.init(this);

	    // VideoServer and HttpBridge are started with the same port value.
	    final int port = 23423;
		VideoServer.start(this, port);
		HttpBridge.start(this, port);
	}
}
