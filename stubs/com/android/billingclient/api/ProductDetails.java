// Stand-in for Google Play Billing: a product on sale. The type exists for the callers; the
// stand-in client's product query always finds none.
package com.android.billingclient.api;

public abstract class ProductDetails {

    public abstract String getProductId();
}
