/* Stand-in for the AppLovin ad SDK (not served): no ad is ever filled. */
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;

/** An empty banner view: each load reports "no fill". */
public class AppLovinAdView extends FrameLayout {

    private final AppLovinAdSize size;
    private AppLovinAdLoadListener loadListener;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
        this.size = size;
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        this.loadListener = listener;
    }

    public void loadNextAd() {
        if (loadListener != null) {
            loadListener.failedToReceiveAd(AppLovinAdService.NO_FILL);
        }
    }

    public void destroy() {
        removeAllViews();
    }
}
