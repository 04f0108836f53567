// Stand-in for Play Billing 4.0 (stubs/, not the real SDK): the connection callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
