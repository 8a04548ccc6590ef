/*
 * Tests GooglePlayBillingProvider through its Listener against BillingClient's static store,
 * recording each callback as a string in m_events. Each test starts from setUp's empty store and
 * fresh activity. It sets the store's answers through BillingClient's static setters, then idles
 * the main looper, where the store posts its answers, before checking the events. Across the tests
 * the purchase statuses are 0 for a purchase the flow just made, 1 for a failure, 2 for a
 * cancelled flow, 3 for a pending one and 4 for a purchase reported by restore.
 */
package com.cydevan.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.FlowOutcome;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest
{
    /**
     * Two in-app and two subscription SKUs. initializeDescribesEachProduct expects all four to be
     * found in the store's catalogue under their type.
     */
    private static final String[] IN_APP = {"gems_100", "gems_500"};
    private static final String[] SUBS = {"vip_month", "vip_quarter"};

    // Callbacks as "name" or "onPurchase STATUS SKU"; tokens and receipts of onPurchase beside them
    private final List<String> m_events = new ArrayList<String>();
    /**
     * Filled only by onPurchase, so index i of both lists matches the i-th onPurchase event, not
     * the i-th entry of m_events.
     */
    private final List<String> m_tokens = new ArrayList<String>();
    private final List<String> m_receipts = new ArrayList<String>();
    private String m_skuDetails;

    private ActivityController<Activity> m_activity;
    private GooglePlayBillingProvider m_billing;

    @Before
    public void setUp()
    {
        // The store's owned purchases, answers and flow outcome are static, so without this reset
        // one test's purchases and failures would leak into the next.
        BillingClient.resetStore();
        m_activity = Robolectric.buildActivity(Activity.class).setup();
        // Globals relays pause and resume only for UnityPlayer.currentActivity, so it must be this
        // test's activity for m_activity.pause().resume() to reach the provider.
        UnityPlayer.currentActivity = m_activity.get();
        m_billing = new GooglePlayBillingProvider(new GooglePlayBillingProvider.Listener() {
            public void onInitializeSuccess(String skuDetails) {
                m_skuDetails = skuDetails;
                m_events.add("onInitializeSuccess");
            }
            public void onInitializeError() { m_events.add("onInitializeError"); }
            public void onRestoreSuccess() { m_events.add("onRestoreSuccess"); }
            public void onRestoreError() { m_events.add("onRestoreError"); }
            public void onPurchase(int purchaseStatus, String productId, String transactionId,
                                   String receiptData, String signature) {
                m_events.add("onPurchase " + purchaseStatus + " " + productId);
                m_tokens.add(transactionId);
                m_receipts.add(receiptData);
            }
        }, "player-1");
    }

    private void idle()
    {
        // Runs everything already posted to the main looper, which is where the store delivers its
        // answers; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize()
    {
        m_billing.initialize(IN_APP, SUBS);
        idle();
        // Drops the initialize event so each test's assertions see only the events of its own
        // steps.
        m_events.clear();
    }

    private String buy(String productId)
    {
        m_billing.startPurchase(productId);
        idle();
        // Returns the token of the latest onPurchase. An unpaid flow reports an empty token, and
        // an IndexOutOfBoundsException follows if no onPurchase has come at all.
        return m_tokens.get(m_tokens.size() - 1);
    }

    private void restore()
    {
        // m_tokens is left alone, so after a restore its last entry is the token of the last
        // purchase restore reported.
        m_events.clear();
        m_receipts.clear();
        m_billing.restorePurchases();
        idle();
    }

    @Test
    public void initializeDescribesEachProduct() throws Exception
    {
        m_billing.initialize(IN_APP, SUBS);
        idle();
        assertEquals(Arrays.asList("onInitializeSuccess"), m_events);
        JSONArray products = new JSONArray(m_skuDetails);
        // Four products are 2 in-app plus 2 subscriptions.
        assertEquals(4, products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            String sku = product.getString("storeProductName");
            if (sku.equals("gems_100")) {
                // 990000 micros is 0.99 of the currency unit, matching the "$0.99" price string.
                assertEquals(990000, product.getLong("priceAmountMicros"));
                assertEquals("$0.99", product.getString("localizedPrice"));
                assertTrue(!product.has("subsPeriodUnit"));
            }
            if (sku.equals("vip_quarter")) {
                // A three-month period comes out as unit Month with a count of 3.
                assertEquals("Month", product.getString("subsPeriodUnit"));
                assertEquals(3, product.getInt("subsPeriodNUnits"));
            }
        }

        // A second initialize with no subscriptions succeeds again and describes only the 2 in-app
        // products.
        m_billing.initialize(IN_APP, new String[0]);
        idle();
        assertEquals(Arrays.asList("onInitializeSuccess", "onInitializeSuccess"), m_events);
        assertEquals(2, new JSONArray(m_skuDetails).length());
    }

    @Test
    public void purchaseStatusFollowsTheStore()
    {
        initialize();
        // The store starts unpaid, so this first flow ends cancelled: status 2 with an empty token
        // (checked below as m_tokens.get(0)).
        m_billing.startPurchase("gems_100");
        idle();
        BillingClient.setFlowOutcome(FlowOutcome.PURCHASED);
        String token = buy("gems_100");
        BillingClient.setFlowOutcome(FlowOutcome.PENDING);
        buy("gems_500");
        assertEquals(Arrays.asList("onPurchase 2 gems_100", "onPurchase 0 gems_100",
                                   "onPurchase 3 gems_500"), m_events);
        assertEquals("", m_tokens.get(0));
        // Receipt 1 belongs to the paid gems_100 purchase (receipt 0 is the cancelled one), and it
        // must carry that purchase's token.
        assertTrue(!token.isEmpty() && m_receipts.get(1).contains(token));
    }

    @Test
    public void subscriptionReplacesTheOldOne()
    {
        initialize();
        BillingClient.setFlowOutcome(FlowOutcome.PURCHASED);
        buy("vip_month");
        // Buying vip_quarter while vip_month is owned replaces it. Restore then reports only
        // vip_quarter, with status 4 and the token it was bought with.
        String token = buy("vip_quarter");
        restore();
        assertEquals(Arrays.asList("onPurchase 4 vip_quarter", "onRestoreSuccess"), m_events);
        assertEquals(token, m_tokens.get(m_tokens.size() - 1));
    }

    @Test
    public void acknowledgedPurchaseStaysAcknowledged()
    {
        initialize();
        BillingClient.setFlowOutcome(FlowOutcome.PURCHASED);
        String token = buy("gems_100");
        m_billing.acknowledgePurchase(token);
        // An unknown token must not raise a callback either. The single event left is the
        // onPurchase from buy, so acknowledging reports nothing to the listener.
        m_billing.acknowledgePurchase("unknown-token");
        idle();
        assertEquals(1, m_events.size());
        restore();
        // After restore, receipt 0 is the restored gems_100, whose JSON must show the store's
        // acknowledged flag set.
        assertTrue(m_receipts.get(0).contains("\"acknowledged\":true"));
    }

    @Test
    public void consumedPurchaseIsNotRestored()
    {
        initialize();
        BillingClient.setFlowOutcome(FlowOutcome.PURCHASED);
        // Consuming removes the purchase from the store, so the restore that follows finds nothing
        // and reports only onRestoreSuccess.
        m_billing.consumePurchase(buy("gems_100"));
        idle();
        restore();
        assertEquals(Arrays.asList("onRestoreSuccess"), m_events);
    }

    @Test
    public void restoreReportsOwnedPurchases()
    {
        initialize();
        BillingClient.setFlowOutcome(FlowOutcome.PURCHASED);
        buy("gems_100");
        buy("vip_month");
        restore();
        assertEquals(Arrays.asList("onPurchase 4 gems_100", "onPurchase 4 vip_month",
                                   "onRestoreSuccess"), m_events);
    }

    @Test
    public void abandonedFlowFailsAfterResume()
    {
        initialize();
        // NO_ANSWER makes the store post nothing. Only the provider's own timer started by the
        // resume can end this purchase.
        BillingClient.setFlowOutcome(FlowOutcome.NO_ANSWER);
        m_billing.startPurchase("gems_100");
        m_activity.pause().resume();
        // Nothing has happened 4900 ms after the resume. At 5000 ms the purchase fails with status
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(0, m_events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("onPurchase 1 gems_100"), m_events);
    }

    @Test
    public void disposedProviderHearsNoResume()
    {
        initialize();
        BillingClient.setFlowOutcome(FlowOutcome.NO_ANSWER);
        m_billing.startPurchase("gems_100");
        // After dispose, the same pause and resume reports nothing, even after twice the 5-second
        // wait.
        m_billing.dispose();
        m_activity.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, m_events.size());
    }

    @Test
    public void refusedConnectionFailsEachJob()
    {
        initialize();
        // isReady rechecks this answer, so even the client connected by initialize now counts as
        // not ready. Each of the three jobs fails, in the order they were called.
        BillingClient.setAnswer("startConnection", BillingResponseCode.SERVICE_UNAVAILABLE);
        m_billing.startPurchase("gems_100");
        m_billing.restorePurchases();
        m_billing.initialize(IN_APP, SUBS);
        idle();
        assertEquals(Arrays.asList("onPurchase 1 gems_100", "onRestoreError", "onInitializeError"),
                     m_events);
    }

    @Test
    public void initializeFailsWithoutSubscriptionsUpdateOrDetails()
    {
        BillingClient.setAnswer("isFeatureSupported", BillingResponseCode.FEATURE_NOT_SUPPORTED);
        m_billing.initialize(IN_APP, SUBS);
        idle();
        // Clears the isFeatureSupported answer, so the second initialize fails only through the
        // details query.
        BillingClient.resetStore();
        BillingClient.setAnswer("querySkuDetailsAsync", BillingResponseCode.ERROR);
        m_billing.initialize(IN_APP, SUBS);
        idle();
        assertEquals(Arrays.asList("onInitializeError", "onInitializeError"), m_events);
    }

    @Test
    public void failingStoreCallsFailTheirJobs()
    {
        initialize();
        BillingClient.setAnswer("launchBillingFlow", BillingResponseCode.ERROR);
        m_billing.startPurchase("gems_100");
        // Checked without idling, so the failed launch must be reported within startPurchase
        // itself.
        assertEquals(Arrays.asList("onPurchase 1 gems_100"), m_events);
        BillingClient.setAnswer("queryPurchases", BillingResponseCode.ERROR);
        restore();
        assertEquals(Arrays.asList("onRestoreError"), m_events);
    }
}
