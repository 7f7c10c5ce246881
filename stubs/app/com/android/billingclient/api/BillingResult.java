// Stand-in: Google Play Billing.
package com.android.billingclient.api;

/**
 * Holds only a response code, while the library's BillingResult also gives getDebugMessage.
 */
public class BillingResult {
    final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
