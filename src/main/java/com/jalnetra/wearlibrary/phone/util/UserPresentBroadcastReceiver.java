package com.jalnetra.wearlibrary.phone.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Starts an activity as soon as the user is there to see it: at once when the device is unlocked,
 * else when the user unlocks it.
 */
public class UserPresentBroadcastReceiver extends BroadcastReceiver {
	private final Intent intent;

	private UserPresentBroadcastReceiver(Intent intent) {
		this.intent = intent;
	}

	public static void startActivityWhenUserIsPresent(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
		KeyguardManager keyguard = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguard.isKeyguardLocked()) {
			appContext.registerReceiver(new UserPresentBroadcastReceiver(intent), new IntentFilter(Intent.ACTION_USER_PRESENT));
		} else {
			appContext.startActivity(intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent received) {
		context.unregisterReceiver(this);
		context.startActivity(intent);
	}
}
