// Stand-in for Google Play Billing: the answer to a purchase acknowledgement (the stand-in client
// answers BILLING_UNAVAILABLE).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
