package com.android.billingclient.api;

/** Test-only access to the billing stand-in: paid mode and results as the service gives them. */
public class TestBilling {
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    public static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "test");
    }
}
