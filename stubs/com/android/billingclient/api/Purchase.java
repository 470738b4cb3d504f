// Stand-in for the Google Play Billing Library, which no registry here serves. Same names and
// signatures as the real library for the members this app calls; it answers unpaid (the purchase
// flow ends as USER_CANCELED) unless a test calls BillingClient.setStandInAnswersPaid(true).
package com.android.billingclient.api;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;

    /**
     * Built from fields here; the real Purchase parses its purchase JSON and lists its products
     * through getProducts.
     */
    Purchase(String productId, int purchaseState, String purchaseToken, boolean acknowledged) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
