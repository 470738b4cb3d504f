// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves. Same names
// and signatures as the real SDK for the members this app calls; consent is never required and
// ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    /** Stand-in only: what getPrivacyOptionsRequirementStatus answers; a test may set it. */
    public static ConsentInformation.PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus =
            ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    /** Stand-in only: how many times the consent form and the privacy options form were asked for. */
    public static int consentFormRequests;
    public static int privacyOptionsFormRequests;
    /** Stand-in only: what canRequestAds answers, and the error a consent update fails with (none). */
    public static boolean canRequestAds = true;
    public static FormError updateError;

    /**
     * The activity, context and params are ignored, and every answer comes from the static fields,
     * whereas the real SDK fetches the consent state over the network.
     */
    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation() {
        /** Succeeds later on the main looper (consent is not required), or fails with a test's updateError. */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            final FormError error = updateError;
            postToMain(() -> {
                if (error != null) onFailure.onConsentInfoUpdateFailure(error);
                else onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public boolean canRequestAds() {
            return canRequestAds;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return privacyOptionsRequirementStatus;
        }
    };

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    /** No form is required, so the listener is called back with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        consentFormRequests++;
        // No form is shown and the consent state never changes, whereas the real method shows a
        // form when consent is required.
        postToMain(() -> listener.onConsentFormDismissed(null));
    }

    /** The stand-in shows no form; the listener is called back as if the user closed it. */
    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        privacyOptionsFormRequests++;
        postToMain(() -> listener.onConsentFormDismissed(null));
    }

    private static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
