/*
 * Bridges a Unity game to the Play Billing library: Unity calls the public methods, and results go
 * back through UnitySendMessage to the AndroidCallBack object as OnQuerySuccess, OnPaySuccess,
 * OnPayFail, OnPayCancel or OnConnectGoogleFailed. init must run before any billing call, and
 * connectGoogleBilling runs it on demand. When queryProduct or queryPurchase is called while
 * disconnected, it sets a pending flag and starts a connection, and the setup callback later runs
 * the waiting work. SKU details are cached in mapSkuDetails, and purchase can launch a flow only
 * for a cached SKU. Owned purchases reach Unity as the purchase's JSON and signature joined by
 * '&'.
 */
package com.evrilia.googlebillingunity;

import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends UnityPlayerActivity implements PurchasesUpdatedListener {

    /**
     * Guards init so the client and listeners are built once; later init calls return at once and
     * keep the first releaseMode.
     */
    private boolean inited = false;

    private BillingClient billingClient;

    /**
     * Set only by the setup and disconnect callbacks; queryProduct, queryPurchase and consume test
     * this flag, while connectGoogleBilling asks billingClient.isReady() instead.
     */
    private boolean connected = false;
    private boolean releaseMode = false;
    private static final String TAG = "XLWY_SDK";
    private static final String UNITY_CALL_BACK = "AndroidCallBack";

    private ConsumeResponseListener consumeResponseListener;

    private BillingClientStateListener billingClientStateListener;

    /**
     * SKU details keyed by SKU id. An entry is added only if absent, so the first details received
     * for an id are kept, and purchase can build a billing flow only from entries here.
     */
    private HashMap<String, SkuDetails> mapSkuDetails = new HashMap<>();

    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    /**
     * Pending work for the next successful setup. If both flags are set, the purchase query runs
     * and the product flag stays set until a later setup or disconnect callback, or logout.
     */
    private boolean needQueryPurchaseAfterConnect = false;
    private boolean needQueryProductAfterConnect = false;
    /**
     * SKU remembered by queryProduct while disconnected; after setup it is passed straight to
     * purchase, not queried again.
     */
    private String purchaseProductId;

    public void init(boolean releaseMode) {
        if (inited)
            return;
        this.releaseMode = releaseMode;
        inited = true;

        // Results of launched flows arrive at onPurchasesUpdated because this activity is the
        // listener; enablePendingPurchases lets pending purchases be returned, and
        // onPurchaseSuccess forwards only PURCHASED ones.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
                    connected = true;
                    Log.e(TAG, "onBillingSetupFinished! The BillingClient is ready.");
                    // The purchase query has priority; a waiting product request is handled only
                    // when no purchase query was waiting.
                    if (needQueryPurchaseAfterConnect) {
                        needQueryPurchaseAfterConnect = false;
                        queryPurchase();
                    }
                    else if (needQueryProductAfterConnect) {
                        needQueryProductAfterConnect = false;
                        // purchase launches a flow only if this SKU's details were cached by an
                        // earlier query; otherwise it sends OnPayFail.
                        purchase(purchaseProductId);
                    }
                } else {
                    connected = false;
                    Log.e(TAG, String.format("init failed! BillingResponseCode = %d, Error Msg = %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    // Only a waiting product request is reported as failed; a waiting purchase
                    // query keeps its flag and runs on the next successful setup.
                    if (needQueryProductAfterConnect) {
                        needQueryProductAfterConnect = false;
                        UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnConnectGoogleFailed", "");
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
                Log.e(TAG, "onBillingServiceDisconnected.");
                // A disconnect cancels a waiting product request with OnPayFail; the
                // purchase-query flag is left for the next connection.
                if (needQueryProductAfterConnect) {
                    needQueryProductAfterConnect = false;
                    UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnPayFail", "");
                }
            }
        };
        consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Consume Success!");
                }
                else {
                    Log.e(TAG, String.format("Consume Failed! BillingResponseCode = %d, Error Msg = %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                }
            }
        };
        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };
    }

    private boolean checkConnect() {
        if (connected)
            return true;

        Log.e(TAG, "sdk need connect!");
        return false;
    }

    /**
     * When init was not called first, releaseMode becomes true. A connection is started only if
     * the client is not ready, and its result arrives in onBillingSetupFinished.
     */
    public void connectGoogleBilling() {
        if (!inited)
            init(true);

        if (billingClient.isReady()) {
            Log.d(TAG, "GoogleBilling already connect!");
        } else {
            billingClient.startConnection(billingClientStateListener);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // OK with a null list falls through to the last branch and is reported as OnPayFail.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Each purchase is handled on its own, so one update can produce several OnPaySuccess
            // messages.
            for (Purchase purchase : purchases) {
                onPurchaseSuccess(purchase);
            }
        }
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e(TAG, String.format("purchase failed! BillingResponseCode = %d, Error Msg = %s", responseCode, billingResult.getDebugMessage()));
            UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnPayCancel", "");
        }
        else {
            // Handle any other error codes.
            Log.e(TAG, String.format("purchase failed! BillingResponseCode = %d, Error Msg = %s", responseCode, billingResult.getDebugMessage()));
            UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnPayFail", "");
        }
    }

    private void onPurchaseSuccess(Purchase purchase) {
        // Pending purchases send nothing. Both payload branches send the same text: the original
        // JSON, '&', then the signature.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            String developerPayload = purchase.getDeveloperPayload();
            if (developerPayload != null && developerPayload != "") {
                UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnPaySuccess", purchase.getOriginalJson() + "&" + purchase.getSignature());
            } else {
                UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnPaySuccess", purchase.getOriginalJson() + "&" + purchase.getSignature());
            }
        }
    }

    /**
     * Handles purchases found by queryPurchase and sends the same OnPaySuccess text as a new
     * purchase, so Unity cannot tell an owned item found later from a fresh one.
     */
    private void onQueryPurchaseSuccess(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnPaySuccess", purchase.getOriginalJson() + "&" + purchase.getSignature());
        }
    }

    /**
     * Does nothing while disconnected: no pending flag is set and Unity gets no callback. orderId
     * goes in as the developer payload, and the consume result is only logged.
     */
    public void consume(String productToken, String orderId) {
        if (!connected)
            return;

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(productToken)
                        .setDeveloperPayload(orderId)
                        .build();
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    /**
     * Takes one of three paths: while disconnected the SKU is stored and a connection started; a
     * cached SKU reports OnQuerySuccess at once; otherwise details for this single in-app SKU are
     * fetched.
     */
    public void queryProduct(String sku) {
        Log.e(TAG, "Begin query product, sku = " + sku);
        if (!connected) {
            purchaseProductId = sku;
            needQueryProductAfterConnect = true;
            connectGoogleBilling();
            return;
        }
        if (mapSkuDetails.containsKey(sku)) {
            onQuerySuccess(sku);
            return;
        }

        List<String> skuList = new ArrayList<> ();
        skuList.add(sku);
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        SkuDetailsParams skuDetailsParams = skuDetailsParamsBuilder.build();

        billingClient.querySkuDetailsAsync(skuDetailsParams,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            Log.e(TAG, String.format("Query Details Success! skuDetailsList size = %d", skuDetailsList.size()));
                            boolean bFind = false;
                            // The loop breaks after the first element, so only the first returned
                            // details are cached and reported, and bFind is true exactly when the
                            // list is non-empty; an empty list sends OnPayFail.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                bFind = true;
                                if (!mapSkuDetails.containsKey(skuDetails.getSku())) {
                                    mapSkuDetails.put(skuDetails.getSku(), skuDetails);
                                }
                                onQuerySuccess(skuDetails.getSku());
                                break;
                            }
                            if (!bFind)
                                UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnPayFail", "");
                        }
                        else {
                            Log.e(TAG, String.format("Query Details Failed! BillingResponseCode = %d, Error Msg = %s", responseCode, billingResult.getDebugMessage()));
                            UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnPayFail", "");
                        }
                    }
                });
    }

    private void onQuerySuccess(String sku) {
        UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnQuerySuccess", sku);
    }

    private void purchase(String sku) {
        if (mapSkuDetails.containsKey(sku)) {
            SkuDetails skuDetails = mapSkuDetails.get(sku);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The returned result is only logged; the outcome of the flow arrives later in
            // onPurchasesUpdated.
            BillingResult billingResult = billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
            if (billingResult != null && billingResult.getDebugMessage() != null)
                Log.d(TAG, billingResult.getDebugMessage());
        }
        else {
            Log.e(TAG, "cant find product, id = " + sku);
            UnityPlayer.UnitySendMessage(UNITY_CALL_BACK, "OnPayFail", "");
        }
    }

    /**
     * While disconnected it defers to the setup callback. Once connected, queryPurchases returns
     * in-app purchases synchronously, and each PURCHASED one is sent to Unity.
     */
    public void queryPurchase() {
        if (!connected) {
            needQueryPurchaseAfterConnect = true;
            connectGoogleBilling();
            return;
        }
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase:purchases) {
                onQueryPurchaseSuccess(purchase);
            }
        }
    }

    /**
     * Clears only the pending flags, so a later setup runs no deferred work; the client and its
     * connection are left as they are.
     */
    public void logout() {
        needQueryPurchaseAfterConnect = false;
        needQueryProductAfterConnect = false;
    }

    public void onLaunchPurchaseTest() {
    }
}
