// Stand-in: Google Play Billing.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    final String price;

    /**
     * Takes the fields directly, while the library parses them from a JSON string.
     */
    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
