/*
 * Companion screen on the phone: sets up the app content, a settings button and an options menu.
 * On creation and on each new intent it shows one dialog chosen from the intent's extras. The two
 * static methods build PendingIntents that reopen it carrying the shop or upgrade extra.
 */
package com.jalnetra.wearvideos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewDialog;

import java.util.Random;

public class PhoneActivity extends CompanionAppActivityBase
{
	private static final String EXTRA_UPGRADE_NOTIFICATION_CLICKED = "EXTRA_UPGRADE_NOTIFICATION_CLICKED";

	/**
	 * A random request code keeps the PendingIntents distinct, so FLAG_UPDATE_CURRENT does not
	 * overwrite the extras of another one.
	 */
	public static PendingIntent getPackageUpgradedNotificationClickedPendingIntent(Context context)
	{
		Intent intent = new Intent(context, PhoneActivity.class);
		intent.putExtra(EXTRA_UPGRADE_NOTIFICATION_CLICKED, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent getShowShopPendingIntent(Context context, String source)
	{
		Intent intent = new Intent(context, PhoneActivity.class);
		intent.putExtra("EXTRA_SHOW_SHOP", source);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContent(
			R.string.app_name_watch,
			R.drawable.ic_launcher_wear, 120000,
			new int[] { R.drawable.screenshot1,
			R.drawable.screenshot2 }
			);

		addFloatingButton(R.drawable.ic_settings, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SettingsActivity.show(PhoneActivity.this);
			}
		});

		showDialogAfterStart(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Handles intents delivered to an already running instance the same way as the first
		// launch.
		showDialogAfterStart(intent);
	}

	/**
	 * The shop extra wins over the upgrade extra; with neither present, the cross-promotion is
	 * offered through showCrossPromoOnce.
	 */
	private void showDialogAfterStart(Intent intent)
	{
		if (intent.hasExtra("EXTRA_SHOW_SHOP"))
		{
			showShop(intent.getStringExtra("EXTRA_SHOW_SHOP"));
		}
		else if (intent.hasExtra(EXTRA_UPGRADE_NOTIFICATION_CLICKED))
		{
			WhatsNewDialog.show(this);
		}
		else
		{
			WhatsNewDialog.showCrossPromoOnce(this, new Runnable()
			{
				@Override
				public void run()
				{
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu combinedMenu)
	{
		getMenuInflater().inflate(R.menu.main_menu, combinedMenu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu combinedMenu)
	{
		// Purchase is hidden once any full version is owned; the bundle offer shows only for a
		// single full version.
		combinedMenu.findItem(R.id.mainMenuPurchase).setVisible(!isFullVersion());
		combinedMenu.findItem(R.id.mainMenuBundlePurchase).setVisible(isSingleFullVersion());
		return super.onPrepareOptionsMenu(combinedMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.mainMenuPurchase:
			showShopFromFullVersionButton();
			break;

		case R.id.mainMenuBundlePurchase:
			showShopFromBundleButton();
			break;

		case R.id.mainMenuCommunity:
			showGPlusCommunity();
			break;

		case R.id.mainMenuWhatsNew:
			WhatsNewDialog.show(this);
			break;

		case R.id.mainMenuSettings:
			SettingsActivity.show(this);
			break;

		case R.id.mainMenuAbout:
			showAboutDialog("about.html");
			break;
		}

		// Returns true for every item, including ids not matched by the switch.
		return true;
	}

}
