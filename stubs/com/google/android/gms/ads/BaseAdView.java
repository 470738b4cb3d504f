// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. Same names and
// signatures as the real SDK for the members this app calls; every ad load answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public abstract class BaseAdView extends ViewGroup {
    /** Stand-in only: how many banner loads were asked for. */
    public static int loadRequests;

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Answers no fill through the listener, later on the main looper. */
    public void loadAd(AdRequest adRequest) {
        // Checks nothing; the real view throws IllegalStateException when the ad size or unit ID
        // is unset.
        loadRequests++;
        final AdListener listener = adListener;
        if (listener != null) {
            MobileAds.postToMain(() -> listener.onAdFailedToLoad(MobileAds.noFill()));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
