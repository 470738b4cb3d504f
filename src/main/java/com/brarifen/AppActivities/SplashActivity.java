/*
 * Shows the splash screen, gathers ad consent, may show one interstitial ad, and then opens either
 * the main screen or the startup permission pages. onCreate applies the saved night mode and calls
 * requestConsentInfo. From there the consent callbacks reach initializeAdsAndNavigate, which works
 * out whether every required permission is in place. When ads may be requested, it starts the ad
 * load and a 4-second fallback timer while the progress bar animates for the same time. The timer,
 * the ad callbacks and the no-consent path all go through scheduleNavigation, and isPaused is
 * shared with the ad callbacks so that no ad is shown while the activity is in the background.
 */
package com.brarifen.AppActivities;

import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.brarifen.MainActivity;

import app.deleted.ui.MediaPermissionFragment;
import app.deleted.ui.NotificationAccessFragment;

import java.util.concurrent.atomic.AtomicBoolean;

import the.hexcoders.whatsdelete.pro.R;

import app.util.AppUtils;
import app.util.MediaFiles;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set by onAdLoaded. Once it is true, the 4-second timer in navigateIfAdNotLoaded no longer
     * navigates, and navigation is left to the ad's dismiss or show-failure callback.
     */
    boolean adLoaded = false;
    /**
     * Follows onPause and onResume, so an ad that finishes loading in the background is kept until
     * onResume instead of being shown.
     */
    boolean isPaused = false;
    /**
     * Holds the granted result passed to loadInterstitialAd; the ad callbacks read it later to
     * choose the next screen.
     */
    boolean showMainAfterAd;

    /**
     * Both are created in initializeAdsAndNavigate only so that their permission checks can be
     * called.
     */
    MediaPermissionFragment mediaPermissionFragment;
    NotificationAccessFragment notificationAccessFragment;

    private InterstitialAd interstitialAd;

    private ConsentInformation consentInformation;

    /**
     * getAndSet lets MobileAds.initialize run once, although both requestConsentInfo and
     * onConsentInfoUpdated can call initMobileAds.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * One duration shared by the progress animation and the ad fallback timer, so the bar reaches
     * its end when the timer fires.
     */
    private final int splashDurationMs=4000;
    /**
     * Set by the first openNextScreen call; every later call returns at once, so only one activity
     * is started.
     */
    private boolean navigated=false;
    /**
     * The cached-consent check, the consent-form callback and a failed consent update can each
     * start the splash flow. This flag makes only the first of them run it.
     */
    private boolean flowStarted=false;

    /**
     * Below Android 13 this returns false, so on older versions the decision rests on the
     * storage-permission check in initializeAdsAndNavigate. From 13 up, both the image and the
     * audio media permissions must be granted.
     */
    private boolean hasMediaPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? false :
                ContextCompat.checkSelfPermission(this, READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void startProgressAnimation() {
        TextView sizeText = findViewById(R.id.tv_apps_size);
        ProgressBar progressBar = findViewById(R.id.pb_loading);
        // Counts from 0 to the bar's max over splashDurationMs, and each frame writes the value
        // followed by a percent sign; with a max of 100 the text runs from 0% to 100%.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, progressBar.getMax());
        valueAnimator.setDuration(splashDurationMs);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @SuppressLint({"SetTextI18n"})
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int intValue = (Integer) valueAnimator.getAnimatedValue();
                sizeText.setText(intValue + "%");
                progressBar.setProgress(intValue);
            }
        });
        // The end listener only calls super. The next screen is opened by the timer and the ad
        // callbacks, not by the end of this animation.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
            }
        });
        valueAnimator.start();
    }

    private int getSavedThemeType() {
        // Returns 0 when nothing is saved, which applyNightMode treats as following the system
        // setting.
        return getSharedPreferences("btnthemedata", Context.MODE_PRIVATE).getInt("type", 0);
    }
    private void checkPurchaseAndProceed(boolean granted) {
        // A purchase state of "Purchased" skips the ad load entirely, and only the timer below
        // remains. showInterstitialAd shows only an ad already held, so the early call has an
        // effect only when interstitialAd is non-null.
        if (!MediaFiles.getPurchaseState(SplashActivity.this).equals("Purchased")) {
            loadInterstitialAd(granted);

            if (isNetworkDisconnected(SplashActivity.this) && !isPaused)
               showInterstitialAd();
        }

        // After 4000 ms this navigates unless an ad has loaded; a loaded ad delays navigation
        // until it is dismissed or fails to show.
        new Handler(Looper.getMainLooper()).postDelayed(()->
        navigateIfAdNotLoaded(granted), splashDurationMs);
    }

    private void scheduleNavigation(boolean granted) {
        // Navigation can be requested several times, for example by a load failure and then by the
        // timer. The navigated flag in openNextScreen drops every request after the first.
        new Handler(Looper.getMainLooper()).postDelayed(() -> openNextScreen(granted), 100);
    }

    private void initializeAdsAndNavigate() {
        if (flowStarted) return;
        flowStarted = true;
        notificationAccessFragment = new NotificationAccessFragment();
        mediaPermissionFragment = new MediaPermissionFragment();
        // All three must hold: the media or storage permission, an enabled notification listener,
        // and AppUtils.isWaDirPermSkipped returning true. Any false sends the user to
        // StartupScreenActivity instead of MainActivity.
        boolean granted = (hasMediaPermissions() ||
                mediaPermissionFragment.hasStoragePermission(this)) &&
                notificationAccessFragment.isNotificationListenerEnabled(this) &&
                AppUtils.isWaDirPermSkipped(this);

        // The ad load and the timeout start before the progress animation. All three use the same
        // duration. Without ad consent no ad is requested and the next screen opens at once.
        if (consentInformation.canRequestAds())
            checkPurchaseAndProceed(granted);
        else
            scheduleNavigation(granted);
        // Runs on each pass that gets past the flowStarted guard, before the animation starts.
        AppUtils.setLockScreenEnabled(this,true);

        startProgressAnimation();
    }

    private void initMobileAds() {
        if (initialized.getAndSet(true)) return;
        MobileAds.initialize(this);
    }

    private void navigateIfAdNotLoaded(boolean granted) {
        if (!adLoaded) {
            scheduleNavigation(granted);
        }
    }

    /**
     * With granted true, the app directories are created first and MainActivity opens; otherwise
     * StartupScreenActivity opens. finish takes the splash screen off the back stack, so back does
     * not return to it.
     */
    private void openNextScreen(boolean granted) {
        if (navigated) return;
        navigated = true;

        if (granted) {
            MediaFiles.createAppDirectories();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        } else {
            startActivity(new Intent(getApplicationContext(), StartupScreenActivity.class));
        }
        finish();
    }
    private void requestConsentInfo() {
        // Default parameters. A successful update continues in requestConsentUpdate, which shows a
        // form if needed; a failed update logs the error and starts the flow anyway.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> requestConsentUpdate(),
                info -> { logFormError(info); initializeAdsAndNavigate(); });

        // On a first launch this is false until consent is gathered, and the flow continues from
        // onConsentInfoUpdated, or from the failure listener above when the update fails. When
        // two paths pass, only the first runs initializeAdsAndNavigate.
        if (consentInformation.canRequestAds()) {
            initMobileAds();
            initializeAdsAndNavigate();
        }
    }
    private void requestConsentUpdate() {
        Log.e("MyValueTick", "Update Listener.");

        // The platform shows the form only when consent is required, and onConsentInfoUpdated runs
        // after the form is dismissed, or without a form when none is needed.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onConsentInfoUpdated);
    }
    /**
     * info is null when no error occurred. The splash flow proceeds even after a form error; ads
     * are requested only when canRequestAds is true.
     */
    private void onConsentInfoUpdated(FormError info) {
        Log.e("MyValueTick", "Dismiss Listener."+info);

        if (info != null) {
            logFormError(info);
        }
        if (consentInformation.canRequestAds()) {
            initMobileAds();
        }
        initializeAdsAndNavigate();
       // Saves whether a privacy-options entry must be offered. This runs on every call, even when
       // initializeAdsAndNavigate returned early because the flow had already started.
       AppUtils.setPrivacyRequired(this,consentInformation.getPrivacyOptionsRequirementStatus()== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED);
    }
    private static void logFormError(FormError info) {
        // Needs a non-null FormError; onConsentInfoUpdated checks for null first, and the
        // update-failure listener passes its error object.
        Log.e("MyValueTick", String.format("%s: %s", info.getErrorCode(), info.getMessage()));
    }

    private void applyNightMode() {
        // 0 follows the system, 1 forces light, and any other value forces dark; a saved 2, for
        // example, gives MODE_NIGHT_YES.
        int theme = getSavedThemeType();

        if (theme == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if (theme == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    // True when a network is active while Wi-Fi or mobile data is not connected.
    public boolean isNetworkDisconnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean disconnected = false;
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        // With no active network the result is false. Connected over Wi-Fi with mobile data off,
        // niCell is not connecting, so the result is true; getNetworkInfo returns null for a type
        // the device does not support, and then only the other type is checked.
        if (ni != null && ni.isConnectedOrConnecting()) {
            NetworkInfo niWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo niCell = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if ((niCell != null && !niCell.isConnectedOrConnecting()) ||
                    (niWifi != null && !niWifi.isConnectedOrConnecting())) {
                disconnected = true;
            }
        }
        return disconnected;
    }

    public void loadInterstitialAd(boolean showMainAfterAd) {
        this.showMainAfterAd = showMainAfterAd;
        // The ad unit id comes from a string resource. The parameter is copied into the field
        // because the asynchronous callbacks below read it later.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getResources().getString(R.string.interstial_adds_keys), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ContentValues", loadAdError.getMessage());
                        // A failure clears the ad and requests navigation at once instead of
                        // waiting for the timer. adLoaded stays false, so the timer also requests
                        // navigation later, and the navigated flag drops that request.
                        interstitialAd = null;

                        scheduleNavigation(SplashActivity.this.showMainAfterAd);

                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        // Marking the ad as loaded stops the 4-second timer from navigating past
                        // it.
                        adLoaded = true;
                        // While paused, the loaded ad is kept and shown by onResume.
                        if (!isPaused) {
                            showInterstitialAd();
                        }
                        Log.i("ContentValues", "onAdLoaded");
                        // Dismissal and show failure both clear the reference and navigate. A
                        // shown ad only clears the reference, so a later showInterstitialAd from
                        // onResume cannot show it a second time.
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                scheduleNavigation(SplashActivity.this.showMainAfterAd);
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
                                scheduleNavigation(SplashActivity.this.showMainAfterAd);
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                interstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });
                    }
                });
    }

    public void showInterstitialAd() {
        // Does nothing when no ad is held, for example on onResume before an ad has loaded or
        // after one has been shown.
        if (interstitialAd != null)
            interstitialAd.show(SplashActivity.this);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyNightMode();
        setContentView(R.layout.activity_splash);
        AppUtils.saveScreenWidth(this);
        // Starts the consent flow after setContentView, so the progress views exist when
        // initializeAdsAndNavigate starts the animation.
        requestConsentInfo();
    }
    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
        // An ad that loaded while paused is shown now; its dismissal then navigates.
        showInterstitialAd();
    }
}
