/*
 * Stand-in for Play Billing's Purchase, a billing service not served here: a bought SKU with its
 * token, its original JSON and a signature of that JSON.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    final String purchaseToken;
    private final String originalJson;

    Purchase(String sku, String purchaseToken) {
        this.purchaseToken = purchaseToken;
        originalJson = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + purchaseToken + "\"}";
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getDeveloperPayload() {
        return "";
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return Integer.toHexString(originalJson.hashCode());
    }
}
