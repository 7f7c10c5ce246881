// Stand-in: Google Play Billing.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    final String sku;

    public PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }
}
