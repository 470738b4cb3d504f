// Stand-in for the Unity Ads SDK, which no registry here serves. Same names and signatures as the
// real SDK for the members this app calls; initialize succeeds, every load answers "no fill".
package com.unity3d.services.banners;

public enum BannerErrorCode {
    UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL
}
