/*
 * Bridges Google Play Billing to a game-side Listener. It connects a BillingClient, loads product
 * details, launches purchases, restores owned purchases and acknowledges or consumes them,
 * reporting each outcome through Listener callbacks as plain strings and int statuses. Every
 * client call goes through runRequest, which moves to the UI thread and reconnects first when the
 * client is not ready. initialize must finish before startPurchase, since purchases look up the
 * SkuDetails map it fills. Two pieces of shared state tie the flows together: m_pending queues
 * products whose billing flow opened until onPurchasesUpdated or the onResume timeout settles
 * them, and m_unacked holds the tokens that acknowledgePurchase and consumePurchase are allowed to
 * act on.
 */
package com.cydevan.beacon;

import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayBillingProvider implements IActivityListener, PurchasesUpdatedListener
{
    private static final String TAG = "PlayBilling";

    // Callbacks for billing results
    public interface Listener
    {
        /**
         * Receives a JSON array string with one object per known product, or an empty string if
         * building the JSON threw.
         */
        void onInitializeSuccess(final String skuDetails);
        void onInitializeError();
        void onRestoreSuccess();
        void onRestoreError();
        /**
         * purchaseStatus is a PurchaseStatus int value. transactionId carries the purchase token,
         * which is what acknowledgePurchase and consumePurchase expect back. String fields are
         * empty rather than null when a value is missing.
         */
        void onPurchase(final int purchaseStatus,
                        final String productId,
                        final String transactionId,
                        final String receiptData,
                        final String signature);
    }

    // Purchase result status
    private enum PurchaseStatus
    {
        /**
         * The int values match declaration order, which fromInt relies on to index values()
         * directly.
         */
        SUCCESS(0),
        FAILED(1),
        CANCELED(2),
        PENDING(3),
        RESTORED(4);

        private final int value;

        PurchaseStatus(int value)
        {
            this.value = value;
        }

        public int intValue()
        {
            return this.value;
        }

        /**
         * Example: fromInt(3) returns PENDING; any value outside 0 to 4 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static PurchaseStatus fromInt(int value) { return PurchaseStatus.values()[value]; }
    }

    private GooglePlayBillingProvider.Listener m_listener;

    // Account id passed to the billing flow
    private String m_accountId;

    /**
     * Built once in the constructor and reused across reconnects; runRequest checks isReady before
     * each request.
     */
    private BillingClient m_client;

    // SkuDetails for all known products: sku -> details
    private HashMap<String, SkuDetails> m_skuDetails;

    /**
     * Set only when initialize was given at least one subscription sku; restorePurchases skips the
     * subscription query while it is false.
     */
    private boolean m_hasSubs;

    // Purchase tokens that haven't been acknowledged or consumed yet.
    private HashSet<String> m_unacked = new HashSet<String>();

    /**
     * The client is built against the current Unity activity. setListener(this) routes every
     * purchase update to onPurchasesUpdated, and enablePendingPurchases lets purchases arrive in
     * the pending state that reportPurchase maps to PENDING.
     */
    public GooglePlayBillingProvider(GooglePlayBillingProvider.Listener listener, String gameUserId)
    {
        m_listener = listener;
        m_accountId = gameUserId;

        m_client = BillingClient.newBuilder(UnityPlayer.currentActivity)
                                .enablePendingPurchases()
                                .setListener(this)
                                .build();

        // Registers for activity callbacks so onResume can settle launched purchases that never
        // reported back.
        Globals.registerActivityListener(this);
    }

    /**
     * Unregisters first so no further onResume checks fire, then ends the connection on the UI
     * thread, where every other client call also runs.
     */
    public void dispose()
    {
        Globals.unregisterActivityListener(this);
        Globals.runOnUiThread(() -> {
            // endConnection is skipped when the client never connected or has already dropped.
            if (m_client.isReady()) {
                m_client.endConnection();
            }
        });
    }

    /**
     * Chains three asynchronous steps: connect, fetch in-app details, then fetch subscription
     * details when any were given. Each path ends in either onInitializeSuccess with the combined
     * details or onInitializeError.
     */
    public void initialize(String[] inAppSkus, String[] subsSkus)
    {
        final List<String> inAppProducts = Arrays.asList(inAppSkus);
        final List<String> subsProducts = Arrays.asList(subsSkus);

        startConnection(
        // success
        () -> {
            // The map is recreated on each call, so details from an earlier initialize do not
            // linger; startPurchase depends on it being filled first.
            m_skuDetails = new HashMap<String, SkuDetails>();

            // First get details for in-app products
            querySkuDetails(BillingClient.SkuType.INAPP, inAppProducts, (inAppResult, skusInApp) -> {
                // A failed in-app query stops the chain, so subscription details are never
                // requested in that case.
                if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    skusInApp != null)
                {
                    for (SkuDetails sku : skusInApp) {
                        m_skuDetails.put(sku.getSku(), sku);
                    }
                    DEBUG(TAG, "Got details for " + skusInApp.size() + " in-app entries");
                }
                else {
                    m_listener.onInitializeError();
                    return;
                }

                if (subsProducts != null && subsProducts.size() > 0)
                {
                    m_hasSubs = true;

                    // Then for subs products
                    querySkuDetails(BillingClient.SkuType.SUBS, subsProducts, (subsResult, skusSubs) -> {
                        if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            skusSubs != null)
                        {
                            DEBUG(TAG, "Got details for " + skusSubs.size() + " subs entries");
                            for (SkuDetails sku : skusSubs) {
                                m_skuDetails.put(sku.getSku(), sku);
                            }
                            // Only reached when both queries succeeded, so the JSON covers in-app
                            // and subscription products together.
                            String allSkuDetails = detailsToString(m_skuDetails.values());
                            m_listener.onInitializeSuccess(allSkuDetails);
                        }
                        else {
                            m_listener.onInitializeError();
                        }
                    });
                }
                else {
                    // With no subscription skus, the in-app details alone make up the result.
                    String allSkuDetails = detailsToString(m_skuDetails.values());
                    m_listener.onInitializeSuccess(allSkuDetails);
                }
            });
        },
        // fail
        () -> {
            m_listener.onInitializeError();
        });
    }

    /**
     * Requires initialize to have put productId into m_skuDetails, since the sku type and billing
     * params come from that entry. The result arrives later through onPurchasesUpdated; this
     * method reports directly only when the flow cannot be launched or the client cannot connect.
     */
    public void startPurchase(final String productId)
    {
        final SkuDetails skuDetails = m_skuDetails.get(productId);
        final BillingFlowParams.Builder builder =
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setAccountId(m_accountId);
        final String sku = skuDetails.getSku();
        final boolean isSkuTypeSubscription = skuDetails.getType().equals(BillingClient.SkuType.SUBS);

        runRequest(() -> {
            String productBeingReplaced = null;
            String oldPurchaseToken = null;

            // For subscriptions, the last owned subscription in the returned list is offered as
            // the one being replaced. Example: owning monthly and buying yearly calls
            // setOldSku(monthly, its token); buying monthly again sets nothing.
            if (isSkuTypeSubscription) {
                Purchase.PurchasesResult subsResult =
                    m_client.queryPurchases(BillingClient.SkuType.SUBS);
                if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    List<Purchase> subs = subsResult.getPurchasesList();
                    if (subs != null && !subs.isEmpty()) {
                        // Trying to replace the last active subscription
                        final Purchase p = subs.get(subs.size() - 1);
                        productBeingReplaced = p.getSku();
                        oldPurchaseToken = p.getPurchaseToken();
                    }
                }
                // else: This likely means that we don't have any active subscriptions
                // and we shouldn't attempt to replace any.

                if (productBeingReplaced != null && !productBeingReplaced.isEmpty() &&
                    !sku.equals(productBeingReplaced))
                {
                    DEBUG(TAG, "Replacing " + productBeingReplaced + " with " + sku);
                    builder.setOldSku(productBeingReplaced, oldPurchaseToken);
                }
            }

            // An OK here only means the purchase screen opened; the product is queued in m_pending
            // so onPurchasesUpdated or the onResume timeout can report it later.
            if (m_client.launchBillingFlow(UnityPlayer.currentActivity, builder.build())
                        .getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                DEBUG(TAG, "launchBillingFlow succeeded");
                m_pending.add(productId);
            }
            else {
                Log.e(TAG, "launchBillingFlow failed");
                reportFailedPurchase(PurchaseStatus.FAILED, productId);
            }
        },
        // fail
        () -> {
            reportFailedPurchase(PurchaseStatus.FAILED, productId);
        });
    }

    /**
     * Only tokens recorded in m_unacked by onPurchasesUpdated or restorePurchases are
     * acknowledged; any other token returns silently with no callback. The token leaves the set
     * only on an OK result, so a failed acknowledgement can be retried with the same token.
     */
    public void acknowledgePurchase(final String transactionId)
    {
        if (!m_unacked.contains(transactionId)) {
            return;
        }

        DEBUG(TAG, "acknowledgePurchase called for " + transactionId);

        final AcknowledgePurchaseParams ackParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(transactionId).build();
        runRequest(
            // run
            () -> {
                m_client.acknowledgePurchase(ackParams, result -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        DEBUG(TAG, "Ack success!");
                        m_unacked.remove(transactionId);
                    }
                    else {
                        Log.e(TAG, "Ack failed: " + responseToString(result.getResponseCode()));
                    }
                });
            },
            // fail
            () -> {
                Log.e(TAG, "Ack failed");
            });
    }

    /**
     * Same guard and retry behaviour as acknowledgePurchase, but consuming lets a one-time product
     * be bought again. A token is eligible only if it was unacknowledged when it was reported, so
     * acknowledged purchases are never consumed through here.
     */
    public void consumePurchase(final String transactionId)
    {
        if (!m_unacked.contains(transactionId)) {
            return;
        }

        DEBUG(TAG, "consumePurchase called for " + transactionId);

        final ConsumeParams consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(transactionId).build();
        runRequest(
            // run
            () -> {
                m_client.consumeAsync(consumeParams, (result, token) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        DEBUG(TAG, "Consume success!");
                        m_unacked.remove(transactionId);
                    }
                    else {
                        Log.e(TAG, "Consume failed: " + responseToString(result.getResponseCode()));
                    }
                });
            },
            // fail
            () -> {
                Log.e(TAG, "Consume failed");
            });
    }

    /**
     * Reports every owned purchase as RESTORED, or PENDING, through onPurchase before the final
     * onRestoreSuccess or onRestoreError. Unacknowledged tokens are recorded so they can be
     * acknowledged or consumed afterwards.
     */
    public void restorePurchases()
    {
        runRequest(
            // run
            () -> {
                // First in-app products
                final Purchase.PurchasesResult inApp =
                    m_client.queryPurchases(BillingClient.SkuType.INAPP);
                if (inApp.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (final Purchase purchase: inApp.getPurchasesList()) {
                        if (!purchase.isAcknowledged()) {
                            m_unacked.add(purchase.getPurchaseToken());
                        }
                        reportPurchase(PurchaseStatus.RESTORED, purchase);
                    }
                }
                else {
                    m_listener.onRestoreError();
                    return;
                }

                // Without subscription skus from initialize, the in-app results alone complete the
                // restore.
                if (!m_hasSubs)
                {
                    m_listener.onRestoreSuccess();
                    return;
                }

                // Then subs
                final Purchase.PurchasesResult subs =
                    m_client.queryPurchases(BillingClient.SkuType.SUBS);
                // An error here comes after in-app purchases were already reported, so the
                // listener can see onPurchase calls followed by onRestoreError.
                if (subs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (final Purchase purchase: subs.getPurchasesList()) {
                        if (!purchase.isAcknowledged()) {
                            m_unacked.add(purchase.getPurchaseToken());
                        }
                        reportPurchase(PurchaseStatus.RESTORED, purchase);
                    }
                    m_listener.onRestoreSuccess();
                }
                else {
                    m_listener.onRestoreError();
                }
            },
            // fail
            () -> {
                m_listener.onRestoreError();
            });
    }

    /**
     * Used as the minimum-support check during connection: a client that does not support
     * subscription updates is treated as a failed connection.
     */
    final boolean isIABv6OrNewer() {
        return m_client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() ==
            BillingClient.BillingResponseCode.OK;
    }

    /**
     * Each setup result runs one of the two callbacks. A later disconnect only logs; the next
     * runRequest then sees isReady false and reconnects.
     */
    private void startConnection(final Runnable onSuccess, final Runnable onError)
    {
        Globals.runOnUiThread(() -> {
            m_client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(final BillingResult result) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        DEBUG(TAG, "Billing client connected!");
                        if (!isIABv6OrNewer()) {
                            Log.e(TAG, "IAB version is too old, initialization failed!");
                            onError.run();
                        }
                        else {
                            onSuccess.run();
                        }
                    }
                    else {
                        Log.e(TAG, "Got responseCode: " + result.getResponseCode());
                        onError.run();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "Billing client disconnected!");
                }
            });
        });
    }

    /**
     * Single entry point for client calls. On the UI thread it runs the request at once when
     * connected; otherwise it reconnects and runs the request only after a successful setup,
     * calling fail instead when setup errors or the client is too old.
     */
    private void runRequest(final Runnable run, final Runnable fail)
    {
        Globals.runOnUiThread(() -> {
            if (m_client.isReady()) {
                run.run();
            }
            else {
                startConnection(
                    // success:
                    run,
                    // error:
                    () -> {
                        Log.e(TAG, "FATAL: Failed to connect to IAB");
                        fail.run();
                    });
            }
        });
    }

    /**
     * A failure to connect is reported as an initialization error, so this helper serves
     * initialize only; the query response, successful or not, goes to cb.
     */
    private void querySkuDetails(final String type, final List<String> skus,
                                 final SkuDetailsResponseListener cb)
    {
        final SkuDetailsParams params =
            SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        runRequest(() -> {
            m_client.querySkuDetailsAsync(params, cb);
        },
        // fail
        () -> {
            m_listener.onInitializeError();
        });
    }

    /**
     * A purchase in the pending state is always reported as PENDING whatever status was requested,
     * and null fields become empty strings. Example: a restored purchase still awaiting payment
     * reaches the listener as status 3, not 4.
     */
    private void reportPurchase(PurchaseStatus status, Purchase p) {
        String sku = p.getSku();
        String receiptData = p.getOriginalJson();
        String signature = p.getSignature();
        String tId = p.getPurchaseToken();
        PurchaseStatus purchaseStatus = (p.getPurchaseState() == Purchase.PurchaseState.PENDING)
                                        ? PurchaseStatus.PENDING
                                        : status;

        m_listener.onPurchase(purchaseStatus.intValue(),
                              sku != null? sku : "",
                              tId != null? tId : "",
                              receiptData != null? receiptData : "",
                              signature != null? signature : "");
    }

    /**
     * Used when no Purchase object exists, so only the product id is known and the token, receipt
     * and signature are empty.
     */
    private void reportFailedPurchase(PurchaseStatus status, String productId) {
        m_listener.onPurchase(status.intValue(), productId, "", "", "");
    }

    // Products whose billing flow was launched and that still await a result
    private Queue<String> m_pending = new ArrayDeque<>();

    // PurchasesUpdatedListener (buy) results (async)
    @Override
    public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        DEBUG(TAG, "onPurchasesUpdated: Response=" + responseToString(responseCode));

        // Takes the oldest launched product, pairing results with launches in order; the id is
        // used only when the purchase list is null.
        String productId = !m_pending.isEmpty() ? m_pending.remove() : null;
        // Status mapping: OK gives SUCCESS, USER_CANCELED gives CANCELED, and any other code gives
        // FAILED.
        PurchaseStatus status = PurchaseStatus.FAILED;
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            status = PurchaseStatus.SUCCESS;
        }
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            status = PurchaseStatus.CANCELED;
        }

        // With a queued product this reports the outcome without a receipt; for example, a cancel
        // becomes onPurchase(2, productId, "", "", ""). With an empty queue nothing is reported.
        if (purchases == null) {
            Log.e(TAG, "Got no purchases...");
            if (productId != null) {
                reportFailedPurchase(status, productId);
            }
            return;
        }

        // Each purchase is reported with its own sku, so the dequeued product id is not needed
        // here; unacknowledged tokens are recorded so the game can acknowledge or consume them.
        for (Purchase purchase: purchases) {
            if (!purchase.isAcknowledged()) {
                m_unacked.add(purchase.getPurchaseToken());
            }
            reportPurchase(status, purchase);
        }
    }

    /**
     * Reads the unit from the last character of an ISO 8601 period such as P1M or P1W. Strings of
     * two characters or fewer, or an unknown letter, give null. Example: P3M returns Month.
     */
    private String subsPeriodGetUnit(String periodString) {
        if (periodString.length() > 2) {
            final char c = periodString.charAt(periodString.length() - 1);
            if (c == 'D') return "Day";
            if (c == 'M') return "Month";
            if (c == 'W') return "Week";
            if (c == 'Y') return "Year";
        }
        // Invalid data.
        return null;
    }

    /**
     * Parses the digits between the leading P and the unit letter. Example: P3M gives 3 and P1Y
     * gives 1, while a compound period like P1Y2M fails to parse and, like short input, yields 0.
     */
    private int subsPeriodGetNumberOfUnits(String periodString) {
        if (periodString.length() > 2) {
            try {
                final String number = periodString.substring(1, periodString.length() - 1);
                return Integer.parseInt(number);
            }
            catch(Exception e) {
            }
        }
        // Invalid data.
        return 0;
    }

    /**
     * Builds the JSON array passed to onInitializeSuccess. Subscription fields are added only for
     * entries that have a period, so in-app entries lack them. Any exception while building yields
     * an empty string instead of partial JSON.
     */
    private String detailsToString(final Collection<SkuDetails> details)
    {
        try {
            JSONArray jsonPrices = new JSONArray();
            for (SkuDetails skuDetail: details) {
                JSONObject o = new JSONObject();
                o.put("localizedTitle", skuDetail.getTitle());
                o.put("localizedPrice", skuDetail.getPrice()); // Formatted price
                o.put("localizedDesc", skuDetail.getDescription());
                o.put("currencyCode", skuDetail.getPriceCurrencyCode());
                // Price in micro-units, e.g. 1990000 for a price of 1.99.
                o.put("priceAmountMicros", skuDetail.getPriceAmountMicros());
                o.put("storeProductName", skuDetail.getSku());

                String periodString = skuDetail.getSubscriptionPeriod();
                if (periodString != null && !periodString.isEmpty()) {
                    o.put("subsPeriodUnit", subsPeriodGetUnit(periodString));
                    o.put("subsPeriodNUnits", subsPeriodGetNumberOfUnits(periodString));
                }

                jsonPrices.put(o);
            }

            return jsonPrices.toString();
        }
        catch (Exception ex) {
            return "";
        }
    }

    static void DEBUG(String tag, String message) {
    }

    /**
     * Turns a response code into readable log text; codes not listed give UNKNOWN REASON.
     */
    private static String responseToString(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE NOT SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM ALREADY OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM NOT OWNED";
        }
        return "UNKNOWN REASON";
    }

    // IActivityListener

    @Override
    public void onPause()
    {
    }

    /**
     * Gives the purchase result 5 seconds to arrive after the app returns to the foreground. If an
     * entry is still queued then, the oldest one is reported as FAILED. Only one entry is settled
     * per resume.
     */
    @Override
    public void onResume()
    {
        // If we have an unsettled purchase still, report a failure.
        if (!m_pending.isEmpty())
        {
            // new Handler() binds to the calling thread's looper, so the delayed check runs on the
            // thread that delivered onResume.
            Handler didUserGiveUpHandler = new Handler();
            didUserGiveUpHandler.postDelayed(
                () -> {
                    // Checked again because onPurchasesUpdated may have drained the queue during
                    // the delay.
                    if (!m_pending.isEmpty()) {
                        Log.w(TAG, "Unsettled pending purchase found");
                        String productId = m_pending.remove();
                        if (productId != null) {
                            reportFailedPurchase(PurchaseStatus.FAILED, productId);
                        }
                    }
                },
                5000); // 5 seconds delay.
        }
    }
}
