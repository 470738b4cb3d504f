// Stand-in for the Unity Ads SDK, which no registry here serves. Same names and signatures as the
// real SDK for the members this app calls; initialize succeeds, every load answers "no fill".
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class BannerView extends RelativeLayout {
    /** Stand-in only: how many banner loads were asked for. */
    public static int loadRequests;

    private final String placementId;
    private final UnityBannerSize size;
    private IListener listener;

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        this.size = size;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public String getPlacementId() {
        return placementId;
    }

    /** Answers no fill through the listener, later on the main looper. */
    public void load() {
        loadRequests++;
        final IListener l = listener;
        if (l != null) {
            // Nothing is added to this layout and size is never used, whereas the real banner
            // fills the view with an ad of that size.
            new Handler(Looper.getMainLooper()).post(() -> l.onBannerFailedToLoad(this,
                    new BannerErrorInfo("No fill for placement " + placementId, BannerErrorCode.NO_FILL)));
        }
    }
}
