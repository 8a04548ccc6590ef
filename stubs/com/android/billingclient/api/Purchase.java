// Stand-in for the Play Billing library's Purchase: a purchase that the stand-in store
// (BillingClient) made and owns.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState()
        {
        }
    }

    public static final class PurchasesResult
    {
        private final int m_responseCode;
        private final List<Purchase> m_purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases)
        {
            m_responseCode = responseCode;
            m_purchases = purchases;
        }

        public int getResponseCode() { return m_responseCode; }
        public List<Purchase> getPurchasesList() { return m_purchases; }
    }

    final String type;
    private final String m_sku;
    private final String m_purchaseToken;
    private final String m_accountId;
    private final int m_purchaseState;
    boolean acknowledged;

    Purchase(String type, String sku, String purchaseToken, String accountId, int purchaseState)
    {
        this.type = type;
        m_sku = sku;
        m_purchaseToken = purchaseToken;
        m_accountId = accountId;
        m_purchaseState = purchaseState;
    }

    public String getSku() { return m_sku; }
    public String getPurchaseToken() { return m_purchaseToken; }
    public int getPurchaseState() { return m_purchaseState; }
    public boolean isAcknowledged() { return acknowledged; }
    /**
     * Always empty in this stub; the library returns the store's signature of the purchase JSON.
     */
    public String getSignature() { return ""; }

    /**
     * Built from this object's own fields, so it lacks fields the library's purchase JSON carries,
     * such as orderId and purchaseTime.
     */
    public String getOriginalJson()
    {
        try {
            return new JSONObject().put("productId", m_sku)
                                   .put("type", type)
                                   .put("purchaseToken", m_purchaseToken)
                                   .put("accountId", m_accountId)
                                   .put("purchaseState", m_purchaseState)
                                   .put("acknowledged", acknowledged)
                                   .toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
