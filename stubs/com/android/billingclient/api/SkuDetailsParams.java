// Stand-in for the Play Billing library's SkuDetailsParams.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams
{
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type)
    {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private List<String> m_skus;
        private String m_type;

        public Builder setSkusList(List<String> skus)
        {
            m_skus = skus;
            return this;
        }

        public Builder setType(String type)
        {
            m_type = type;
            return this;
        }

        public SkuDetailsParams build()
        {
            // Unlike the Play Billing library, this stub builds without requiring the type and SKU
            // list.
            return new SkuDetailsParams(m_skus, m_type);
        }
    }
}
