package com.brarifen.AdsHelper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.e_2;
import androidx.lifecycle.h_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.r_2;

import com.brarifen.App;
import com.brarifen.AppActivities.SplashActivity;
import com.brarifen.AppActivities.StartupScreenActivity;

import java.util.Date;

import the.hexcoders.whatsdelete.pro.R;

import x3.AdRequest;
import x3.i_2;

import z3.a_2;

/**
 * Tracks the current activity through activity callbacks. onStart, reached through the adapter on
 * ON_START, tries to show the held app-open ad.
 */
public class AppOpenManager implements h_2, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so the flag is shared by every instance.
     */
    private static boolean isShowingAd = false;
    private final App application;
    private a_2 appOpenAd = null;
    private Activity currentActivity;
    private long loadTime = 0;
    public AppOpenManager(App application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        r_2.j().a().a(this);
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
        AdRequest request = new AdRequest.a_2().c();
        a_2.b(
                application, application.getString(R.string.app_open_ad_keys), request,
                1, new a_2.a_3() {
                    @Override
                    public void b(a_2 ad) {
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                    }

                    // A failed load leaves appOpenAd unchanged. The next attempt happens only on a
                    // later showAdIfAvailable call.
                    @Override
                    public void a(i_2 loadAdError) {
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
            x3.h_2 fullScreenContentCallback =
                    new x3.h_2() {
                        @Override
                        public void b() {
                            // The shown ad is dropped before reloading, so one ad is never shown
                            // twice.
                            appOpenAd = null;
                            isShowingAd = false;
                            loadAd();
                        }

                        // A failed show keeps appOpenAd and leaves isShowingAd unchanged, so the
                        // same ad may be tried at the next start.
                        @Override
                        public void c(x3.a_2 adError) {

                        }

                        @Override
                        public void e() {
                            isShowingAd = true;
                        }
                    };

            appOpenAd.c(fullScreenContentCallback);
            appOpenAd.d(currentActivity);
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
    @q_2(e_2.b_2.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }
}
