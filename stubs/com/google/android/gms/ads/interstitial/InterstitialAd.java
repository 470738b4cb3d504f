// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. Same names and
// signatures as the real SDK for the members this app calls; every ad load answers "no fill".
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

public abstract class InterstitialAd {
    /** Stand-in only: how many interstitial loads were asked for. */
    public static int loadRequests;
    /** Stand-in only: the ad that loads answer with; null (no fill) unless a test sets it. */
    public static InterstitialAd fill;

    /** Answers no fill (or the test's fill) through the callback, later on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        loadRequests++;
        // The ad unit id and request are ignored, unlike in the real SDK, and every successful
        // load hands back this same instance.
        final InterstitialAd ad = fill;
        MobileAds.postToMain(() -> {
            if (ad != null) loadCallback.onAdLoaded(ad);
            else loadCallback.onAdFailedToLoad(MobileAds.noFill());
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
