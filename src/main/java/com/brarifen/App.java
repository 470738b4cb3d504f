package com.brarifen;

import a1.a_2;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.e_2;

import com.brarifen.AdsHelper.AppOpenManager;

import d4.b_2;

import app.util.MediaFiles;

import x3.k_2;

public class App  extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Ads are set up only when the purchase state is not exactly "Purchased". AppOpenManager
        // registers itself for callbacks when it is constructed.
        if (!MediaFiles.getPurchaseState(App.this).equals("Purchased")) {
            k_2.b(this, App::onAdsInitialized);
            new AppOpenManager(this);
        }
    }
    private static void onAdsInitialized(b_2 status) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext( base);
        e_2.D(true);
        a_2.l(this);
    }
}
