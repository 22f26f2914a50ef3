// Stand-in for Google Play Billing: there is no Play Store to buy from, so this client answers
// "unpaid", always. Every request is answered with BILLING_UNAVAILABLE (listeners on the main
// looper, like the real client), the product query finds nothing, and no purchase is ever reported.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    /**
     * The context is ignored here; the real builder keeps it to bind to the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params,
                                                  ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params,
                                             AcknowledgePurchaseResponseListener listener);

    public static final class Builder {

        private Builder() {
        }

        // No purchase is ever made, so the purchases listener is never called.
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without any check, whereas the real build throws IllegalArgumentException when no
         * purchases listener was set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new UnavailableBillingClient();
        }
    }

    private static final class UnavailableBillingClient extends BillingClient {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private static BillingResult unavailable() {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                    "The billing service is a stand-in: Google Play Billing is not available.");
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            mainHandler.post(() -> listener.onBillingSetupFinished(unavailable()));
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                             ProductDetailsResponseListener listener) {
            mainHandler.post(() -> listener.onProductDetailsResponse(unavailable(), new ArrayList<>()));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Returns at once and shows no purchase screen, whereas the real client would open
            // Google Play's purchase flow.
            return unavailable();
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                        AcknowledgePurchaseResponseListener listener) {
            mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(unavailable()));
        }
    }
}
