/*
 * Answers each billing request from public fields that a test sets before or between calls, and
 * calls every listener synchronously, before the requesting method returns, so no looper has to
 * run. It never calls a purchases-updated listener, so a launchBillingFlow that returns OK
 * produces no purchase result.
 */
package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** A store whose answers the test sets: the one place where purchases are owned or consumed. */
public class TestStore extends BillingClient {
    public int setupCode = BillingResponseCode.OK;
    /**
     * When true, startConnection reports a lost service and setupCode goes unused.
     */
    public boolean disconnects;
    public List<ProductDetails> details = List.of(new ProductDetails("gem", ProductType.INAPP));
    public int launchCode = BillingResponseCode.OK;
    public List<Purchase> owned = new ArrayList<>();

    public static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        if (disconnects) {
            listener.onBillingServiceDisconnected();
        } else {
            listener.onBillingSetupFinished(result(setupCode));
        }
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), details);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(launchCode);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // The class sits in the billing package so it can read the package-private purchaseToken;
        // any token succeeds, whether it is in owned or not.
        listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned);
    }
}
