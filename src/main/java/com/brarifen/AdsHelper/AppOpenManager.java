package com.brarifen.AdsHelper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.brarifen.App;
import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;

import java.util.Date;

import the.hexcoders.whatsdelete.pro.R;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Tracks the current activity through activity callbacks. onStart, reached through the adapter on
 * ON_START, tries to show the held app-open ad.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so the flag is shared by every instance.
     */
    private static boolean isShowingAd = false;
    private final App application;
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity;
    private long loadTime = 0;
    public AppOpenManager(App application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
    /**
     * With numHours 4 the limit is 3,600,000 × 4 = 14,400,000 ms. An ad loaded 4 h 1 min ago
     * counts as stale.
     */
    private boolean wasLoadedWithin(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public void loadAd() {
        // A fresh ad is kept and no request is made. A stale or missing one triggers a new load.
        if (isAdAvailable()) {
            return;
        }
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(
                application, application.getString(R.string.app_open_ad_keys), request,
                1, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                    }

                    // A failed load leaves appOpenAd unchanged. The next attempt happens only on a
                    // later showAdIfAvailable call.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                });
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithin(4);
    }

    public void showAdIfAvailable() {

        // Splash and startup screens never show the ad. Returning here also skips the reload in
        // the else branch.
        if (currentActivity instanceof StartupScreenActivity){
            return;
        }
        if (currentActivity instanceof SplashActivity){
            return;
        }
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The shown ad is dropped before reloading, so one ad is never shown
                            // twice.
                            appOpenAd = null;
                            isShowingAd = false;
                            loadAd();
                        }

                        // A failed show drops the ad and loads a new one, as a dismissal does.
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            loadAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };

            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);
        }
        else {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
        }
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared for any destroyed activity, even one that is not current.
        currentActivity = null;
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }
}
