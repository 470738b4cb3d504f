// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves. Same names and
// signatures as the real SDK for the members this app calls; every ad load answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** Stand-in only: how many times initialize was called. */
    public static int initializeCalls;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    /** Calls the listener back on the main looper, as the real SDK does once it has started. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initializeCalls++;
        if (listener != null) {
            postToMain(() -> listener.onInitializationComplete(new InitializationStatus() {
            }));
        }
    }

    /** Stand-in only: runs r on the main looper, where the real SDK delivers its callbacks. */
    public static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Stand-in only: the error every load answers with (code 3, no fill). */
    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }
}
