/* Stand-in for the AppLovin ad SDK (not served): no ad is ever filled. */
package com.applovin.nativeAds;

import android.content.Context;

public interface AppLovinNativeAd {

    String getTitle();

    String getDescriptionText();

    String getCtaText();

    String getImageUrl();

    void trackImpression();

    void launchClickTarget(Context context);
}
