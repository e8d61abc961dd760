/*
 * Stand-in for Play Billing's BillingClient, a billing service not served here. It answers
 * unpaid: the connection comes up, every SKU asked has details, and a billing flow ends
 * USER_CANCELED with nothing bought. Only a test may set paid (code among the tests sets the
 * package field); then a billing flow buys the SKU and the client holds the purchase until it is
 * consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    static boolean paid = false;

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** The connection comes up on the main thread after this returns, as a service connection does. */
    public void startConnection(final BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "connected"));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (paid) {
            Purchase purchase = new Purchase(params.skuDetails.getSku(), UUID.randomUUID().toString());
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, "purchased"), Collections.singletonList(purchase));
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null);
        }
        return new BillingResult(BillingResponseCode.OK, "billing flow launched");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        for (Purchase purchase : purchases) {
            if (purchase.purchaseToken.equals(params.purchaseToken)) {
                purchases.remove(purchase);
                consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
                return;
            }
        }
        consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), params.purchaseToken);
    }
}
