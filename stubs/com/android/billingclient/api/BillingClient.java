// Stand-in for the Play Billing library's BillingClient together with the store's billing service
// behind it. Its catalogue is stubs/play-store.json, or the file that -Dplay.store names. The
// store answers unpaid: a purchase flow ends USER_CANCELED, unless a test calls setFlowOutcome.
// Answers come on the main looper, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient
{
    public static final class SkuType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType
    {
        public static final String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public static final class BillingResponseCode
    {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    // How a launched purchase flow ends: unpaid (USER_CANCELED), with a new purchase that is
    // PURCHASED or PENDING, or with no answer at all, as when the player walks away from it.
    public enum FlowOutcome { UNPAID, PURCHASED, PENDING, NO_ANSWER }

    // The store, shared by every client: what the player owns by purchase token, and what tests set
    private static final Map<String, Purchase> s_owned = new LinkedHashMap<String, Purchase>();
    private static final Map<String, Integer> s_answers = new HashMap<String, Integer>();
    private static FlowOutcome s_flowOutcome = FlowOutcome.UNPAID;

    // For tests only: a store with nothing owned, unpaid flows and no answers changed.
    public static void resetStore()
    {
        s_owned.clear();
        s_answers.clear();
        s_flowOutcome = FlowOutcome.UNPAID;
    }

    // For tests only: how the purchase flows launched from now on end.
    public static void setFlowOutcome(FlowOutcome outcome)
    {
        s_flowOutcome = outcome;
    }

    // For tests only: the named call (startConnection, isFeatureSupported, querySkuDetailsAsync,
    // queryPurchases, launchBillingFlow, acknowledgePurchase, consumeAsync) answers responseCode.
    // A startConnection answer other than OK stands for a service that is down: no client is ready.
    public static void setAnswer(String call, int responseCode)
    {
        s_answers.put(call, responseCode);
    }

    private static int answer(String call)
    {
        Integer code = s_answers.get(call);
        return code != null ? code : BillingResponseCode.OK;
    }

    // The catalogue: sku -> details
    private static Map<String, SkuDetails> catalogue()
    {
        try {
            String file = System.getProperty("play.store", "stubs/play-store.json");
            JSONArray products = new JSONArray(
                new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            Map<String, SkuDetails> catalogue = new HashMap<String, SkuDetails>();
            for (int i = 0; i < products.length(); i++) {
                SkuDetails details = new SkuDetails(products.getJSONObject(i));
                catalogue.put(details.getSku(), details);
            }
            return catalogue;
        }
        catch (Exception e) {
            throw new IllegalStateException("Cannot read the store's catalogue", e);
        }
    }

    private final PurchasesUpdatedListener m_listener;
    private final Handler m_main = new Handler(Looper.getMainLooper());
    private boolean m_connected;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        m_listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener m_listener;

        /**
         * Does nothing in this stub. In the library it sets a flag that build requires.
         */
        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            m_listener = listener;
            return this;
        }

        /**
         * Checks nothing. The library's build throws IllegalArgumentException when no listener was
         * set or enablePendingPurchases was not called.
         */
        public BillingClient build()
        {
            return new BillingClient(m_listener);
        }
    }

    public boolean isReady()
    {
        return m_connected && answer("startConnection") == BillingResponseCode.OK;
    }

    /**
     * This stub only ever calls onBillingSetupFinished. The library also calls
     * onBillingServiceDisconnected when an established connection drops.
     */
    public void startConnection(final BillingClientStateListener listener)
    {
        final int code = answer("startConnection");
        m_main.post(() -> {
            m_connected = code == BillingResponseCode.OK;
            listener.onBillingSetupFinished(new BillingResult(code));
        });
    }

    public void endConnection()
    {
        m_connected = false;
    }

    /**
     * The feature argument is ignored: every feature gets the same answer, while the library
     * answers per feature.
     */
    public BillingResult isFeatureSupported(String feature)
    {
        return new BillingResult(answer("isFeatureSupported"));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        final int code = answer("querySkuDetailsAsync");
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (SkuDetails details : catalogue().values()) {
            if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        m_main.post(() -> listener.onSkuDetailsResponse(
            new BillingResult(code), code == BillingResponseCode.OK ? found : null));
    }

    /**
     * The activity is ignored and no purchase screen is shown; the flow's end is posted straight
     * to the listener, or not at all for NO_ANSWER.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params)
    {
        int code = answer("launchBillingFlow");
        if (code == BillingResponseCode.OK && !catalogue().containsKey(params.skuDetails.getSku())) {
            code = BillingResponseCode.ITEM_UNAVAILABLE;
        }
        final FlowOutcome outcome = s_flowOutcome;
        if (code == BillingResponseCode.OK && outcome != FlowOutcome.NO_ANSWER) {
            m_main.post(() -> endFlow(outcome, params));
        }
        return new BillingResult(code);
    }

    private void endFlow(FlowOutcome outcome, BillingFlowParams params)
    {
        if (outcome == FlowOutcome.UNPAID) {
            m_listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return;
        }
        if (params.oldPurchaseToken != null) {
            s_owned.remove(params.oldPurchaseToken);
        }
        Purchase purchase = new Purchase(params.skuDetails.getType(), params.skuDetails.getSku(),
            UUID.randomUUID().toString(), params.accountId,
            outcome == FlowOutcome.PURCHASED ? Purchase.PurchaseState.PURCHASED
                                             : Purchase.PurchaseState.PENDING);
        s_owned.put(purchase.getPurchaseToken(), purchase);
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        m_listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public Purchase.PurchasesResult queryPurchases(String type)
    {
        final int code = answer("queryPurchases");
        if (code != BillingResponseCode.OK) {
            return new Purchase.PurchasesResult(code, null);
        }
        List<Purchase> owned = new ArrayList<Purchase>();
        for (Purchase purchase : s_owned.values()) {
            if (purchase.type.equals(type)) {
                owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(code, owned);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener)
    {
        final Purchase purchase = s_owned.get(params.purchaseToken);
        final int code = ownedAnswer("acknowledgePurchase", purchase);
        if (code == BillingResponseCode.OK) {
            purchase.acknowledged = true;
        }
        m_main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
    {
        final int code = ownedAnswer("consumeAsync", s_owned.get(params.purchaseToken));
        if (code == BillingResponseCode.OK) {
            s_owned.remove(params.purchaseToken);
        }
        m_main.post(() -> listener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    private static int ownedAnswer(String call, Purchase purchase)
    {
        int code = answer(call);
        return code == BillingResponseCode.OK && purchase == null
               ? BillingResponseCode.ITEM_NOT_OWNED : code;
    }
}
