/* Stand-in for the AppLovin ad SDK (not served): no ad is ever filled. */
package com.applovin.nativeAds;

import com.applovin.sdk.AppLovinAdService;

public class AppLovinNativeAdService {

    public void loadNextAd(AppLovinNativeAdLoadListener listener) {
        listener.onNativeAdsFailedToLoad(AppLovinAdService.NO_FILL);
    }
}
