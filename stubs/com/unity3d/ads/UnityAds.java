// Stand-in for the Unity Ads SDK, which no registry here serves. Same names and signatures as the
// real SDK for the members this app calls; initialize succeeds, every load answers "no fill".
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    /** Stand-in only: how many full-screen loads and shows were asked for. */
    public static int loadRequests;
    public static int showRequests;

    public enum UnityAdsInitializationError {
        INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT
    }

    public enum UnityAdsShowError {
        NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION,
        ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT
    }

    public enum UnityAdsShowCompletionState {
        SKIPPED, COMPLETED
    }

    private UnityAds() {
    }

    /** Completes later on the main looper. */
    public static void initialize(Context context, String gameId, boolean testMode,
                                  IUnityAdsInitializationListener initializationListener) {
        if (initializationListener != null) {
            // Always completes and ignores the game id and test mode, whereas the real SDK can
            // call onInitializationFailed instead.
            postToMain(initializationListener::onInitializationComplete);
        }
    }

    /** Answers no fill, later on the main looper. */
    public static void load(String placementId, IUnityAdsLoadListener loadListener) {
        loadRequests++;
        if (loadListener != null) {
            postToMain(() -> loadListener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL,
                    "No fill for placement " + placementId));
        }
    }

    /** Nothing was ever loaded, so the show fails as not ready. */
    public static void show(Activity activity, String placementId, UnityAdsShowOptions showOptions,
                            IUnityAdsShowListener showListener) {
        showRequests++;
        if (showListener != null) {
            postToMain(() -> showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                    "Placement " + placementId + " is not ready"));
        }
    }

    private static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
