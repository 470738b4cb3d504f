// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves. Same names
// and signatures as the real SDK for the members this app calls; consent is never required and
// ads may be requested.
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        /**
         * The builder has no setters here, unlike the real one, which offers
         * setTagForUnderAgeOfConsent.
         */
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
