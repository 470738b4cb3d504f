// Stand-in for the Google Play Billing Library, which no registry here serves. Same names and
// signatures as the real library for the members this app calls; it answers unpaid (the purchase
// flow ends as USER_CANCELED) unless a test calls BillingClient.setStandInAnswersPaid(true).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** Stand-in only: whether a purchase flow ends bought (true) or cancelled (false, the default). */
    private static boolean answersPaid = false;
    /** Stand-in only: how many purchase flows were launched. */
    public static int billingFlowLaunches;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Stand-in only: a test's own call makes the next purchase flows end bought. */
    public static void setStandInAnswersPaid(boolean paid) {
        answersPaid = paid;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here; the real builder keeps it to bind to the Play Store billing
        // service.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            // As in the real library, a client needs a listener and pending purchases enabled.
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    /** Connects at once; the listener is called back on the main looper. */
    public void startConnection(BillingClientStateListener listener) {
        // Always OK here, with no service bound; the real client can report codes such as
        // BILLING_UNAVAILABLE or call onBillingServiceDisconnected.
        postToMain(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    /** Every product asked for exists. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        // Makes details for every id asked for; the real library returns only products set up for
        // the app.
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        postToMain(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * Starts the flow; its end reaches the PurchasesUpdatedListener: unpaid, the user cancels;
     * paid (setStandInAnswersPaid), the first product is bought, not yet acknowledged.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown here; the real call opens Google Play's purchase UI over the
        // activity.
        billingFlowLaunches++;
        if (answersPaid && !params.productDetailsParamsList.isEmpty()) {
            String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
            Purchase purchase = new Purchase(productId, Purchase.PurchaseState.PURCHASED,
                    "stand-in-token-" + billingFlowLaunches, false);
            postToMain(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } else {
            postToMain(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        postToMain(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
