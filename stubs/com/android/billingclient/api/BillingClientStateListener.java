// Stand-in for Google Play Billing: connection events. The stand-in client reports
// onBillingSetupFinished with BILLING_UNAVAILABLE.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
