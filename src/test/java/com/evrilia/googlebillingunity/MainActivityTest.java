/*
 * Checks MainActivity's billing flow against the BillingClient in this build and reads what the
 * game was sent from the "Unity" log tag. received() drains that log, so each assertion sees only
 * messages since the previous drain. connect() brings the connection up by running the main
 * looper, while stateListener() exposes the activity's private listener so tests can fire
 * disconnects and setup results directly. BillingClient.paid is static, so it is reset after each
 * test.
 */
package com.evrilia.googlebillingunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.TestBilling;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /**
     * Each test gets a freshly created activity.
     */
    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void unpaid() {
        // paid is a static field, so without this reset a paid test would make later tests buy
        // instead of cancel.
        TestBilling.setPaid(false);
    }

    /** What the game has received, as "method(payload)", since the last call. */
    private static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // UnityPlayer logs "object.method(message)", and the object here is AndroidCallBack;
            // for example "AndroidCallBack.OnQuerySuccess(gem)" becomes "OnQuerySuccess(gem)".
            messages.add(item.msg.substring("AndroidCallBack.".length()));
        }
        // Clearing drops every tag's lines, so the next call returns only newer messages.
        ShadowLog.clear();
        return messages;
    }

    private void connect() {
        activity.init(true);
        activity.connectGoogleBilling();
        // The client posts its connection to the main looper, so it is up only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void purchase(String sku) throws Exception {
        // purchase is private, so reflection is the only way in.
        Method purchase = MainActivity.class.getDeclaredMethod("purchase", String.class);
        purchase.setAccessible(true);
        purchase.invoke(activity, sku);
    }

    private BillingClientStateListener stateListener() throws Exception {
        // Reading the private listener lets a test call onBillingServiceDisconnected and
        // onBillingSetupFinished with any result it chooses.
        Field field = MainActivity.class.getDeclaredField("billingClientStateListener");
        field.setAccessible(true);
        return (BillingClientStateListener) field.get(activity);
    }

    @Test
    public void startSetsTheCurrentActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void queryProductReportsTheSkuOnceConnected() {
        connect();
        activity.queryProduct("gem");
        activity.queryProduct("gem");
        // A repeated query is reported again, not deduplicated.
        assertEquals(List.of("OnQuerySuccess(gem)", "OnQuerySuccess(gem)"), received());
    }

    @Test
    public void queryProductBeforeConnectParksAndRunsPurchase() {
        activity.queryProduct("gem");
        // Nothing is sent until the main looper runs the posted connection.
        assertEquals(List.of(), received());
        shadowOf(Looper.getMainLooper()).idle();
        // The parked SKU goes to purchase(), which has no details for it yet.
        assertEquals(List.of("OnPayFail()"), received());
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        connect();
        activity.queryProduct("gem");
        // Drains the query's message so only the purchase outcome is asserted.
        received();
        purchase("gem");
        // Unpaid, BillingClient ends the flow USER_CANCELED, which the game receives as
        // OnPayCancel.
        assertEquals(List.of("OnPayCancel()"), received());
    }

    @Test
    public void purchaseOfAnUnqueriedSkuFails() throws Exception {
        connect();
        // No queryProduct came first, so there are no details to buy with.
        purchase("gem");
        assertEquals(List.of("OnPayFail()"), received());
    }

    @Test
    public void paidPurchaseIsSentQueriedAgainUntilConsumed() throws Exception {
        // In paid mode BillingClient buys the SKU and keeps the purchase until it is consumed.
        TestBilling.setPaid(true);
        connect();
        activity.queryProduct("gem");
        received();
        purchase("gem");
        List<String> paid = received();
        assertEquals(1, paid.size());
        assertTrue(paid.get(0), paid.get(0).startsWith("OnPaySuccess("));
        // Strips the "OnPaySuccess(" prefix and the closing parenthesis, leaving the payload.
        String payload = paid.get(0).substring("OnPaySuccess(".length(), paid.get(0).length() - 1);
        // The purchase JSON is everything before the last '&'; for example "{...}&x" gives
        // "{...}", and the part after it is not examined.
        JSONObject order = new JSONObject(payload.substring(0, payload.lastIndexOf('&')));
        assertEquals("gem", order.getString("productId"));

        activity.queryPurchase();
        // An unconsumed purchase is sent again, unchanged, on a later query.
        assertEquals(paid, received());

        activity.consume(order.getString("purchaseToken"), "order-1");
        // The previous received() cleared every tag, so get(0) is the first XLWY_SDK line logged
        // since then.
        assertEquals("Consume Success!", ShadowLog.getLogsForTag("XLWY_SDK").get(0).msg);
        activity.queryPurchase();
        assertEquals(List.of(), received());
    }

    @Test
    public void parkedQueriesReplayOnConnectUnlessLoggedOut() throws Exception {
        TestBilling.setPaid(true);
        connect();
        activity.queryProduct("gem");
        purchase("gem");
        // received() holds OnQuerySuccess and then OnPaySuccess; only the pay message is kept for
        // comparison.
        List<String> paid = received().subList(1, 2);

        stateListener().onBillingServiceDisconnected();
        // While disconnected, queryPurchase sends nothing and is held until the next setup result.
        activity.queryPurchase();
        assertEquals(List.of(), received());
        // An OK setup runs the held purchase query, which sends the same unconsumed purchase.
        stateListener().onBillingSetupFinished(TestBilling.result(BillingResponseCode.OK));
        assertEquals(paid, received());

        stateListener().onBillingServiceDisconnected();
        activity.queryPurchase();
        // logout drops the held query, so the OK setup that follows sends nothing.
        activity.logout();
        stateListener().onBillingSetupFinished(TestBilling.result(BillingResponseCode.OK));
        assertEquals(List.of(), received());
    }

    @Test
    public void failedSetupReportsOnlyAParkedProductRequest() throws Exception {
        connect();
        stateListener().onBillingServiceDisconnected();
        activity.queryPurchase();
        // A failed setup with only a purchase query held sends nothing.
        stateListener().onBillingSetupFinished(TestBilling.result(BillingResponseCode.ITEM_NOT_OWNED));
        assertEquals(List.of(), received());

        activity.queryProduct("gem");
        // A held product request turns a failed setup into OnConnectGoogleFailed.
        stateListener().onBillingSetupFinished(TestBilling.result(BillingResponseCode.ITEM_NOT_OWNED));
        assertEquals(List.of("OnConnectGoogleFailed()"), received());
    }

    @Test
    public void purchaseResultsMapToTheirMessages() {
        // USER_CANCELED maps to cancel, while OK with a null list and any other code both map to
        // OnPayFail.
        activity.onPurchasesUpdated(TestBilling.result(BillingResponseCode.USER_CANCELED), null);
        activity.onPurchasesUpdated(TestBilling.result(BillingResponseCode.OK), null);
        activity.onPurchasesUpdated(TestBilling.result(BillingResponseCode.ITEM_NOT_OWNED), Collections.emptyList());
        assertEquals(List.of("OnPayCancel()", "OnPayFail()", "OnPayFail()"), received());
    }
}
