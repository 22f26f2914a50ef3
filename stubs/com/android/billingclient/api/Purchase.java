// Stand-in for Google Play Billing: a purchase. The type exists for the callers; the stand-in
// client never creates one, since nothing can be bought from it.
package com.android.billingclient.api;

public abstract class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    public abstract int getPurchaseState();

    public abstract boolean isAcknowledged();

    public abstract String getPurchaseToken();
}
