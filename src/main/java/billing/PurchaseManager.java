/*
 * Runs the in-app purchase in order: launchPurchase connects the billing client, and
 * queryProductAndLaunch fetches the product's details and opens the flow on the activity. Play
 * Billing then reports the outcome to onPurchasesUpdated. The activity is kept for the flow, the
 * preferences and the broadcast. The client is built once, with this object as its listener. Each
 * bought purchase is acknowledged when needed and then marked.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Buys the app's in-app product through Play Billing. Only a bought purchase changes anything: it
 * stores the purchase state "Purchased" (prefs check_Purchased/Value, which
 * MediaFiles.getPurchaseState reads) and sends the purchasing_check broadcast that MainActivity
 * listens for. A cancelled, pending or failed flow leaves everything as it was.
 */
public class PurchaseManager implements PurchasesUpdatedListener {
    /** The in-app product that the purchase buys, as set up in the Play Console. */
    static final String PRODUCT_ID = "remove_ads";
    /**
     * Action of the broadcast that markPurchased sends.
     */
    static final String ACTION_PURCHASING_CHECK = "the.hexcoders.whatsdelete_action_menu.purchasing_check";

    private final Activity activity;
    /**
     * launchPurchase starts a new connection on this client every time it is called.
     */
    private final BillingClient billingClient;

    public PurchaseManager(Activity activity) {
        this.activity = activity;
        // Pending purchases are allowed; onPurchasesUpdated skips them until they arrive as
        // PURCHASED.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /** Connects to Play Billing, looks up the product and opens its purchase flow. */
    public void launchPurchase() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any other setup result ends here without opening the flow.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductAndLaunch();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProductAndLaunch() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // An error code or an empty result ends here, and nothing opens.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || productDetailsList == null || productDetailsList.isEmpty()) {
                return;
            }
            // Only one product was queried, so the first entry is that product.
            ProductDetails productDetails = productDetailsList.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()))
                    .build();
            billingClient.launchBillingFlow(activity, flowParams);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancel or any error code returns here, before any state changes.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending and unspecified purchases are skipped.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // Play refunds a purchase that is not acknowledged within three days.
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(), ackResult -> {
                });
            }
            // Marks the purchase right away, without waiting for the acknowledgement; a purchase
            // reported again only rewrites the same value and sends the broadcast once more.
            markPurchased();
        }
    }

    private void markPurchased() {
        activity.getSharedPreferences("check_Purchased", Context.MODE_PRIVATE).edit()
                .putString("Value", "Purchased").apply();
        Intent intent = new Intent(ACTION_PURCHASING_CHECK);
        // Limited to this package, so only the app's own receivers get the broadcast.
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }
}
