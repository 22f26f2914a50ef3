// Stand-in for Google Play Billing: purchase updates. The stand-in client never makes a purchase,
// so it never calls this.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
