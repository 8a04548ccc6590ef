// Stand-in for the Play Billing library's SkuDetails: one product of the stand-in store's
// catalogue (stubs/play-store.json), read from its JSON entry.
package com.android.billingclient.api;

import org.json.JSONObject;

public final class SkuDetails
{
    private final JSONObject m_json;

    SkuDetails(JSONObject json)
    {
        m_json = json;
    }

    public String getSku() { return m_json.optString("sku"); }
    public String getType() { return m_json.optString("type"); }
    public String getTitle() { return m_json.optString("title"); }
    public String getDescription() { return m_json.optString("description"); }
    public String getPrice() { return m_json.optString("price"); }
    public long getPriceAmountMicros() { return m_json.optLong("priceAmountMicros"); }
    public String getPriceCurrencyCode() { return m_json.optString("priceCurrencyCode"); }
    public String getSubscriptionPeriod() { return m_json.optString("subscriptionPeriod"); }
}
