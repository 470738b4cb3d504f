// Stand-in for the Google Play Billing Library, which no registry here serves. Same names and
// signatures as the real library for the members this app calls; it answers unpaid (the purchase
// flow ends as USER_CANCELED) unless a test calls BillingClient.setStandInAnswersPaid(true).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
