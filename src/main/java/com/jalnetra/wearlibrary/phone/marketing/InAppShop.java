/*
 * init builds the single instance around a BillingClient and connects it. Setup finishing with OK,
 * and every OK purchase update, calls refresh. refresh queries the owned in-app purchases and
 * swaps in a new owned set. It runs the listeners only when that set changed. The static queries
 * read the current set; showShop lists both products, and a pick starts purchase.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-app products: this app's full version, and the bundle of all the maker's watch apps,
 * which includes it. Keeps what the store says the user owns.
 */
public class InAppShop {
    public static final String SKU_FULL_VERSION = "full_version";
    public static final String SKU_BUNDLE = "bundle";

    /**
     * null until init; the ownership checks then return false and showShop shows nothing.
     */
    private static InAppShop instance;
    /**
     * Static and copy-on-write, so refresh can iterate while listeners are being added; listeners
     * are never removed.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private final int iconRes;
    private final int appNameRes;
    private final BillingClient billing;
    /**
     * Replaced as a whole and never changed in place, so readers on any thread see one complete
     * set.
     */
    private volatile Set<String> owned = new HashSet<>();

    private InAppShop(Context context, int iconRes, int appNameRes) {
        this.iconRes = iconRes;
        this.appNameRes = appNameRes;
        // An OK update triggers a full requery instead of using the list passed in.
        billing = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    refresh();
                }
            }
        }).build();
    }

    /**
     * @param showShop Opens the app's shop screen.
     */
    public static void init(Context context, int iconRes, int appNameRes, PendingIntent showShop) {
        // Keeps the application context, so the client does not hold on to the calling activity.
        instance = new InAppShop(context.getApplicationContext(), iconRes, appNameRes);
        instance.billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    instance.refresh();
                }
            }
        });
    }

    /**
     * A query that is not OK leaves the set empty, so it counts as owning nothing.
     */
    private void refresh() {
        Set<String> skus = new HashSet<>();
        Purchase.PurchasesResult result = billing.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : result.getPurchasesList()) {
                skus.add(purchase.getSku());
            }
        }
        // Listeners run only on an actual change, e.g. from {} to {full_version}; a refresh with
        // the same result runs none.
        if (!skus.equals(owned)) {
            owned = skus;
            for (Runnable listener : listeners) {
                listener.run();
            }
        }
    }

    /**
     * Called whenever what the user owns changes.
     */
    public static void addOnPurchasesChangedListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * The full version: bought alone or with the bundle.
     */
    public static boolean isFullVersion(Context context) {
        InAppShop shop = instance;
        // Owning only the bundle gives true here, while isSingleFullVersion gives false.
        return shop != null && (shop.owned.contains(SKU_FULL_VERSION) || shop.owned.contains(SKU_BUNDLE));
    }

    /**
     * The full version of this app alone, without the bundle.
     */
    public static boolean isSingleFullVersion(Context context) {
        InAppShop shop = instance;
        return shop != null && shop.owned.contains(SKU_FULL_VERSION) && !shop.owned.contains(SKU_BUNDLE);
    }

    /**
     * Shows the products; source tells where the user came from.
     */
    public static void showShop(final Activity activity, String source) {
        // Logged even when the shop is not initialised.
        GoogleAnalyticsService.logEvent("Shop", source);
        final InAppShop shop = instance;
        if (shop == null) {
            return;
        }
        // Same order as the item labels below, so the clicked index picks the matching SKU.
        final String[] skus = { SKU_FULL_VERSION, SKU_BUNDLE };
        new AlertDialog.Builder(activity)
                .setIcon(shop.iconRes)
                .setTitle(shop.appNameRes)
                .setItems(new String[] { activity.getString(R.string.shop_full_version), activity.getString(R.string.shop_bundle) },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                shop.purchase(activity, skus[which]);
                            }
                        })
                .show();
    }

    private void purchase(Activity activity, String sku) {
        int response = billing.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).setType(BillingClient.SkuType.INAPP).build());
        // Only BILLING_UNAVAILABLE is reported to the user; a completed purchase shows up later
        // through the purchases listener and refresh.
        if (response == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            Toast.makeText(activity, R.string.shop_unavailable, Toast.LENGTH_LONG).show();
        }
    }
}
