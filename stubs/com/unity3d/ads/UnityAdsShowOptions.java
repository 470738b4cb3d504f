// Stand-in for the Unity Ads SDK, which no registry here serves. Same names and signatures as the
// real SDK for the members this app calls; initialize succeeds, every load answers "no fill".
package com.unity3d.ads;

public class UnityAdsShowOptions {
    public UnityAdsShowOptions() {
    }
}
