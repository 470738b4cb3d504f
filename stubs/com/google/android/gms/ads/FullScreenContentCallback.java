// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. Same names and
// signatures as the real SDK for the members this app calls; every ad load answers "no fill".
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
