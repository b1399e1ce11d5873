package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.jalnetra.wearlibrary.R;

/**
 * What is new in this version, and the maker's other watch apps, shown once per install.
 */
public class WhatsNewDialog {
    private static final String PREFS = "WhatsNew";
    private static final String CROSS_PROMO_SHOWN = "CrossPromoShown";

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.whats_new_title)
                .setMessage(R.string.whats_new_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the cross promotion the first time only, then runs whenDone; later calls run it at
     * once.
     */
    public static void showCrossPromoOnce(Activity activity, final Runnable whenDone) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(CROSS_PROMO_SHOWN, false)) {
            whenDone.run();
            return;
        }
        prefs.edit().putBoolean(CROSS_PROMO_SHOWN, true).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.cross_promo_title)
                .setMessage(R.string.cross_promo_text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        whenDone.run();
                    }
                })
                .show();
    }
}
