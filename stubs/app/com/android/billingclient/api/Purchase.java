// Stand-in: Google Play Billing.
package com.android.billingclient.api;

public class Purchase {
    final String orderId;
    final String purchaseToken;

    /**
     * Takes the fields directly, while the library parses them from purchase JSON and a signature.
     */
    Purchase(String orderId, String purchaseToken) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
