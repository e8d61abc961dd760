/* Stand-in for Play Billing's ConsumeResponseListener, a billing service not served here. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
