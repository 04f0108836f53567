// Stand-in for Play Billing 4.0 (stubs/, not the real SDK): the outcome of consumeAsync.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
