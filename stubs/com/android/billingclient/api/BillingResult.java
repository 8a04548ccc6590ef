// Stand-in for the Play Billing library's BillingResult.
package com.android.billingclient.api;

public final class BillingResult
{
    private final int m_responseCode;

    BillingResult(int responseCode)
    {
        m_responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return m_responseCode;
    }
}
