// Stand-in for the Play Billing client 3.x (not served here): the billing service is unavailable, so there is
// no purchase and no sku detail, unless a test calls setTestPurchase. Answers are given synchronously.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface SkuType {
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
    }

    private static Purchase testPurchase;

    /** Tests only: makes the service available with this purchase to sell and report; null resets. */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result() {
        int code = testPurchase != null ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE;
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(result());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        if (testPurchase != null)
            for (String sku : params.getSkusList())
                details.add(new SkuDetails());
        responseListener.onSkuDetailsResponse(result(), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = testPurchase != null ? Collections.singletonList(testPurchase) : null;
        return new Purchase.PurchasesResult(result(), purchases);
    }

    /**
     * The real call opens the purchase screen and answers the listener later; with a test purchase
     * set, this one calls the listener before it returns.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result();
        if (testPurchase != null)
            listener.onPurchasesUpdated(result, Collections.singletonList(testPurchase));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (testPurchase != null && testPurchase.getPurchaseToken().equals(params.getPurchaseToken()))
            testPurchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(result());
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A no-op here; the real build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
