// Stand-in for Google Play Billing: the answer to a product query (the stand-in client answers
// BILLING_UNAVAILABLE with an empty list).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
