// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. Same names and
// signatures as the real SDK for the members this app calls; every ad load answers "no fill".
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
