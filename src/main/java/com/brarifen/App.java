package com.brarifen;

import androidx.multidex.MultiDex;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.brarifen.AdsHelper.AppOpenManager;

import com.google.android.gms.ads.initialization.InitializationStatus;

import app.util.MediaFiles;

import com.google.android.gms.ads.MobileAds;

public class App  extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Ads are set up only when the purchase state is not exactly "Purchased". AppOpenManager
        // registers itself for callbacks when it is constructed.
        if (!MediaFiles.getPurchaseState(App.this).equals("Purchased")) {
            MobileAds.initialize(this, App::onAdsInitialized);
            new AppOpenManager(this);
        }
    }
    private static void onAdsInitialized(InitializationStatus status) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext( base);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        MultiDex.install(this);
    }
}
