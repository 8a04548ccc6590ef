// Stand-in for the Play Billing library's ConsumeParams.
package com.android.billingclient.api;

public final class ConsumeParams
{
    final String purchaseToken;

    private ConsumeParams(String purchaseToken)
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
         * Checks nothing, while the library's build throws IllegalArgumentException when no
         * purchase token was set.
         */
        public ConsumeParams build()
        {
            return new ConsumeParams(m_purchaseToken);
        }
    }
}
