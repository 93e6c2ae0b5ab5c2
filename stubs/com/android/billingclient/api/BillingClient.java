// Stand-in for Google Play Billing's client: no Play Store is here. newBuilder(..).build() gives a
// store that answers unpaid: nobody pays, nothing is owned. Tests may extend BillingClient.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Has no effect here; the real call turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new UnpaidStore(listener);
        }
    }

    private static class UnpaidStore extends BillingClient {
        private final PurchasesUpdatedListener purchasesListener;

        UnpaidStore(PurchasesUpdatedListener purchasesListener) {
            this.purchasesListener = purchasesListener;
        }

        private static BillingResult result(int code, String debugMessage) {
            return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(debugMessage).build();
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Every answer in this stub comes synchronously, before the call returns, while the
            // real client answers later, after it reaches the Play Store.
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                // Any id asked for is returned here; the real store returns only products it
                // knows.
                details.add(new ProductDetails(product.productId, product.productType));
            }
            listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
        }

        /** The screen opens, and the buyer backs out of it: the answer comes after this returns. */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            new Handler(Looper.getMainLooper()).post(() -> purchasesListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "nobody pays in this store"), null));
            return result(BillingResponseCode.OK, "");
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "nothing is owned"), params.purchaseToken);
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>());
        }
    }
}
