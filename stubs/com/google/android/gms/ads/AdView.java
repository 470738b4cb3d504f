// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. Same names and
// signatures as the real SDK for the members this app calls; every ad load answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
