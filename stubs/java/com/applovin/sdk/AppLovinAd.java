/* Stand-in for the AppLovin ad SDK (not served): no ad is ever filled. */
package com.applovin.sdk;

public interface AppLovinAd {
}
