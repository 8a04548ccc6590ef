// Stand-in for the Play Billing library's AcknowledgePurchaseParams.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams
{
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String m_purchaseToken;

        public Builder setPurchaseToken(String purchaseToken)
        {
            m_purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Checks nothing here, while the library's build throws IllegalArgumentException when no
         * purchase token was set.
         */
        public AcknowledgePurchaseParams build()
        {
            return new AcknowledgePurchaseParams(m_purchaseToken);
        }
    }
}
