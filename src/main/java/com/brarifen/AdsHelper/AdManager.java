package com.brarifen.AdsHelper;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.util.MediaFiles;

import the.hexcoders.whatsdelete.pro.R;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

/**
 * Serves AdMob banners and interstitials with Unity Ads as the fallback. context is cast to
 * Activity in several methods, so it must be an Activity.
 */
public class AdManager {
    private final Context context;
    public AdManager(Context context) {
        MobileAds.initialize(context, AdManager::onSdkInitialized);
        UnityAds.initialize
                (context, gameId, testMode, new IUnityAdsInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        Log.e("UnityAdsTest", "Unity Ads initialization complete");
                    }

                    @Override
                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                        Log.e("UnityAdsTest", "Unity Ads initialization failed: [" + error + "] " + message);
                    }
                });
        this.context = context;
    }
    private static void onSdkInitialized(InitializationStatus status) {
    }
    private BannerView bannerView;
    InterstitialAd interstitialAd;
    private final String  gameId = "YOUR_UNITY_GAME_ID";
    private final Boolean testMode = false;
    private final String interstitialPlacement = "Interstitial_Android";
    /**
     * Example: a container 0 px wide on a 1080 px screen at density 2.75 gives 1080 / 2.75 =
     * 392.7, truncated to 392 dp.
     */
    private AdSize buildAdSize(FrameLayout bannerContainer) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = bannerContainer.getWidth();
        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }
    public void loadAdMobBanner(FrameLayout bannerContainer) {
        BaseAdView adView = new AdView(context);
        adView.setAdUnitId(context.getResources().getString(R.string.banner_adds_key));
        bannerContainer.removeAllViews();
        bannerContainer.addView(adView);
        // The size is computed right after addView. If the container has not been laid out, its
        // width is 0 and the screen width is used.
        adView.setAdSize(buildAdSize(bannerContainer));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // On AdMob failure the Unity banner replaces this view, since loadUnityBanner
                // clears the container first.
                loadUnityBanner(bannerContainer);
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
        // The container stays hidden until a banner loads. The listener above makes it visible
        // again.
        bannerContainer.setVisibility(View.GONE);
    }

    public void loadAdMobInterstitial(final int retryCount) {
        // A Unity interstitial is loaded alongside so that showInterstitial has a fallback. Only
        // this Unity load checks the purchase state, not the AdMob request.
        loadUnityInterstitial();
        AdRequest adRequest = new AdRequest.Builder().build();
        // retryCount is passed to the callback, where it decides whether a dismissal reloads.
        InterstitialAd.load(context, context.getResources().getString(R.string.interstial_adds_keys), adRequest, new InterstitialLoadCallback(this,retryCount));
    }

    private void loadUnityInterstitial() {

        if (!MediaFiles.getPurchaseState(context).equals("Purchased"))
        {
            UnityAds.load(interstitialPlacement, new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    Log.e("UnityAdsTest", "Ad Loaded");
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    Log.e("UnityAdsTest", "Ad for " + placementId + " failed to load: [" + error + "] " + message);
                }
            });
        }
    }
    private void showUnityInterstitial() {
        if (!MediaFiles.getPurchaseState(context).equals("Purchased"))
        {
            UnityAds.show((Activity) context, interstitialPlacement, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    Log.e("UnityAdsTest", "onUnityAdsShowFailure: " + error + " - " + message);

                }
                @Override
                public void onUnityAdsShowStart(String placementId) {
                    Log.e("UnityAdsTest", "onUnityAdsShowStart: " + placementId);
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    Log.e("UnityAdsTest", "onUnityAdsShowClick: " + placementId);

                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    Log.e("UnityAdsTest", "onUnityAdsShowComplete: " + placementId);
                }
            });
        }
    }


    class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        final int retryCount;
        final AdManager adManager;
        InterstitialLoadCallback(AdManager adManager,int retryCount) {
            this.adManager = adManager;
            this.retryCount = retryCount;
        }
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            adManager.interstitialAd = ad;
            Log.i("ContentValues", "onAdLoaded");
            InterstitialContentCallback fullScreenContentCallback =
                    new InterstitialContentCallback(this);
            // This reads the enclosing manager's field. It holds the ad just stored only because
            // the callback was created with that same manager.
            interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.i("ContentValues", loadAdError.getMessage());
            // Cleared so showInterstitial falls back to the Unity placement.
            adManager.interstitialAd = null;

            String error =
                    String.format(
                            "domain: %s, code: %d, message: %s",
                            loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
        }
    }

    class InterstitialContentCallback extends FullScreenContentCallback {
        final InterstitialLoadCallback loadCallback;
        InterstitialContentCallback(InterstitialLoadCallback loadCallback){
            this.loadCallback = loadCallback;
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            loadCallback.adManager.interstitialAd = null;
            // Only loads started with count 0 reload after dismissal. The reload passes 0 again,
            // so every later dismissal reloads too.
            if(loadCallback.retryCount == 0){
                loadCallback.adManager.loadAdMobInterstitial(0);
            }
            Log.d("TAG", "The ad was dismissed.");
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // No reload after a failed show. interstitialAd stays null until loadAdMobInterstitial
            // is called again.
            loadCallback.adManager.interstitialAd = null;
            Log.d("TAG", "The ad failed to show.");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Log.d("TAG", "The ad was shown.");
        }
    }

    public void loadUnityBanner(FrameLayout bannerContainer) {
        AdSize adSize = buildAdSize(bannerContainer);
        // The Unity banner reuses the width and height of the AdMob adaptive size, so both
        // networks fill the same space.
        bannerView = new BannerView(((Activity) context), "Banner_Android", new UnityBannerSize(adSize.getWidth(), adSize.getHeight())
        );
        bannerView.setListener(new BannerView.IListener() {
            @Override
            public void onBannerLoaded(BannerView bannerView) {
                bannerContainer.setVisibility(View.VISIBLE);
                Log.e("UnityAdsTest", "onBannerLoaded: " + bannerView.getPlacementId());
            }

            @Override
            public void onBannerClick(BannerView bannerView) {
                Log.e("UnityAdsTest", "onBannerClick: " + bannerView.getPlacementId());
            }

            @Override
            public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
                Log.e("UnityAdsTest", "Unity Ads failed to load banner for " + bannerView.getPlacementId() + " with error: [" + errorInfo.errorCode + "] " + errorInfo.errorMessage);
            }

            @Override
            public void onBannerLeftApplication(BannerView bannerView) {
                Log.e("UnityAdsTest", "onBannerLeftApplication: " + bannerView.getPlacementId());
            }
        });
        bannerView.load();

        bannerContainer.removeAllViews();
        bannerContainer.addView(bannerView);
        // Hidden after attaching. onBannerLoaded shows the container once the load completes.
        bannerContainer.setVisibility(View.GONE);
    }

    public void showInterstitial() {
        if (!MediaFiles.getPurchaseState(context).equals("Purchased"))
        {
            loadUnityInterstitial();
            // The AdMob interstitial is preferred, and Unity is the fallback. A new Unity load
            // starts on every call, even when the AdMob ad is shown.
            if (interstitialAd != null) {
                interstitialAd.show(((Activity) context));
            }else {
                showUnityInterstitial();
            }
        }
    }

}
