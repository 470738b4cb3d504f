// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves. Same names
// and signatures as the real SDK for the members this app calls; consent is never required and
// ads may be requested.
package com.google.android.ump;

import android.app.Activity;

/**
 * The real interface also has getConsentStatus, isConsentFormAvailable and reset, which are not
 * declared here.
 */
public interface ConsentInformation {
    enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED, REQUIRED, UNKNOWN
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);

    boolean canRequestAds();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();
}
