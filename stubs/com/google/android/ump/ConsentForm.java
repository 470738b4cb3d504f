// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves. Same names
// and signatures as the real SDK for the members this app calls; consent is never required and
// ads may be requested.
package com.google.android.ump;

/**
 * Declares no show method, unlike the real interface, which can show a loaded form to the user.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed without an error. */
        void onConsentFormDismissed(FormError formError);
    }
}
