/*
 * Stand-in for the Google Play Billing Library (not served by Maven Central; on devices the Play
 * Store app bills): only the members WearVideos calls. It answers unpaid: nothing is owned and
 * every purchase flow ends as BILLING_UNAVAILABLE.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private final String sku;

    private BillingFlowParams(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sku;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku);
        }
    }
}
