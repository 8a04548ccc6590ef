// Stand-in for the Play Billing library's BillingFlowParams.
package com.android.billingclient.api;

public final class BillingFlowParams
{
    final SkuDetails skuDetails;
    final String accountId;
    final String oldPurchaseToken;

    private BillingFlowParams(Builder b)
    {
        skuDetails = b.m_skuDetails;
        accountId = b.m_accountId;
        oldPurchaseToken = b.m_oldPurchaseToken;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private SkuDetails m_skuDetails;
        private String m_accountId;
        private String m_oldPurchaseToken;

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            m_skuDetails = skuDetails;
            return this;
        }

        public Builder setAccountId(String accountId)
        {
            m_accountId = accountId;
            return this;
        }

        // The subscription that the new one replaces; the store needs only its token
        public Builder setOldSku(String oldSku, String oldPurchaseToken)
        {
            // This stub drops oldSku, unlike the Play Billing library, whose builder keeps both
            // the old SKU and the token.
            m_oldPurchaseToken = oldPurchaseToken;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(this);
        }
    }
}
