/*
 * Stand-in for the Google Play Billing Library (not served by Maven Central; on devices the Play
 * Store app bills): only the members WearVideos calls. It answers unpaid: nothing is owned and
 * every purchase flow ends as BILLING_UNAVAILABLE.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
