/* Stand-in for the AppLovin ad SDK (not served): no ad is ever filled. */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

/** Shows nothing: no ad is ever loaded to show. */
public class AppLovinInterstitialAdDialog {

    private AppLovinAdDisplayListener displayListener;

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.displayListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        if (displayListener != null) {
            displayListener.adHidden(ad);
        }
    }
}
