/* Stand-in for the AppLovin ad SDK (not served): no ad is ever filled. */
package com.applovin.sdk;

public class AppLovinAdService {

    /** AppLovin's "no fill" error code. */
    public static final int NO_FILL = 204;

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        listener.failedToReceiveAd(NO_FILL);
    }
}
