// Stand-in: Google Play Billing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

// Answers on the main thread from its own catalogue; sells only what its checkout says was paid
public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    // The payment sheet: the order id of a paid purchase, or null when unpaid
    public interface Checkout {
        String pay(SkuDetails skuDetails);
    }

    public static Checkout checkout = skuDetails -> null;
    public static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    static final Map<String, String> catalogue = Map.of("packetlevelone", "$1.99", "packetleveltwo", "$4.99", "packetlevelthree", "$9.99");
    static final Set<String> unconsumedTokens = new HashSet<>();
    final Handler main = new Handler(Looper.getMainLooper());
    PurchasesUpdatedListener listener;

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    /**
     * Checks nothing, while Play Billing's builder rejects a missing context or purchases
     * listener.
     */
    public BillingClient build() {
        return this;
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected; Play Billing can report a
     * failed setup or a lost service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (catalogue.containsKey(sku)) {
                details.add(new SkuDetails(sku, catalogue.get(sku)));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>(history);
        main.post(() -> responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    /**
     * Asks the static checkout at once instead of showing Play's purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String orderId = checkout.pay(params.skuDetails);
        main.post(() -> {
            if (orderId == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            String token = UUID.randomUUID().toString();
            unconsumedTokens.add(token);
            history.add(new PurchaseHistoryRecord(params.skuDetails.getSku()));
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Arrays.asList(new Purchase(orderId, token)));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = unconsumedTokens.remove(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }
}
