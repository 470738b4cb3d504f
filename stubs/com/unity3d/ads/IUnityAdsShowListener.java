// Stand-in for the Unity Ads SDK, which no registry here serves. Same names and signatures as the
// real SDK for the members this app calls; initialize succeeds, every load answers "no fill".
package com.unity3d.ads;

public interface IUnityAdsShowListener {
    void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message);

    void onUnityAdsShowStart(String placementId);

    void onUnityAdsShowClick(String placementId);

    void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);
}
