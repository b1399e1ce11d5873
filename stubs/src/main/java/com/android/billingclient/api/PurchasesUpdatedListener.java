/*
 * Stand-in for the Google Play Billing Library (not served by Maven Central; on devices the Play
 * Store app bills): only the members WearVideos calls. It answers unpaid: nothing is owned and
 * every purchase flow ends as BILLING_UNAVAILABLE.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
