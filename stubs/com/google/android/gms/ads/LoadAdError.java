// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. Same names and
// signatures as the real SDK for the members this app calls; every ad load answers "no fill".
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The real constructor also takes a cause and a ResponseInfo; the stand-in has neither. */
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
