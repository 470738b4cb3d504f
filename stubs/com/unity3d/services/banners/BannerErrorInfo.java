// Stand-in for the Unity Ads SDK, which no registry here serves. Same names and signatures as the
// real SDK for the members this app calls; initialize succeeds, every load answers "no fill".
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public BannerErrorCode errorCode;
    public String errorMessage;

    public BannerErrorInfo(String errorMessage, BannerErrorCode errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
