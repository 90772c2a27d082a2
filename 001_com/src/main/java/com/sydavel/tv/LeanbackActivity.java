package com.sydavel.tv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.sydavel.utils.NativeUtils;

import unnamed.AdManager;
import unnamed.AdProvider;
import unnamed.InterstitialListener;
import unnamed.InterstitialLoader;
import unnamed.LifecycleHelper;

/**
 * Base activity for the TV screens, handling the interstitial ads.
 */
public abstract class LeanbackActivity extends FragmentActivity {
    private static final String TAG = LeanbackActivity.class.getName();
    /**
     * Kept as bytes and turned back into Strings only when an ad request is made.
     */
    private static final byte[] appKey = "YOUR_AMAZON_APP_KEY".getBytes();
    private static final byte[] adPlacementKey = "YOUR_AD_APP_KEY".getBytes();
    protected boolean isAdFree = false;
    private boolean stopped = false;
    private LifecycleHelper lifecycleHelper;
    private AdManager adManager;
    private InterstitialAd interstitialAd;
    private boolean amazonAdLoaded;
    /**
     * Allows at most one pending interstitial load per activity instance. Only a failed load
     * resets it.
     */
    private boolean adRequested = false;

    private final LifecycleHelper.LifecycleListener lifecycleListener = new LifecycleHelper.LifecycleListener() {
        // While not stopped, a true result triggers another check, so checks repeat until the
        // result is false or the activity stops.
        @Override public final void onChecked(boolean hasCirrusAccounts) {
            if (stopped) return;

            if (hasCirrusAccounts) {
                lifecycleHelper.check();
            }
        }
    };

    @Override public boolean onSearchRequested() {

        startActivity(new Intent(this, SearchActivity.class));

        return true;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lifecycleHelper = new LifecycleHelper(this, lifecycleListener);
        lifecycleHelper.check();

        adManager = AdManager.getInstance();
        // Starts on the InterstitialAd provider. A failed load flips this to false, so later loads
        // and shows go through AdProvider.
        amazonAdLoaded = true;
        adRequested = false;
        adManager.init(this);
    }

    @Override protected void onDestroy() {
        // Detaches the ad listener before teardown so the ad cannot call back into a destroyed
        // activity.
        releaseInterstitial();

        lifecycleHelper.release();
        super.onDestroy();
    }

    @Override protected void onResume() {
        stopped = false;
        lifecycleHelper.check();
        super.onResume();
    }

    @Override protected void onStop() {
        stopped = true;
        super.onStop();
    }

    /**
     * Refreshes the ad free state and releases the interstitial ad
     */
    protected final void releaseInterstitial() {
        // Overwrites the isAdFree value that subclasses set from BillingService.
        isAdFree = String.valueOf(NativeUtils.safeLong()).equals(NativeUtils.safeString());

        if (interstitialAd != null) {
            interstitialAd.setListener(null);
            interstitialAd = null;
        }
    }

    @Override protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 83 is the request code playItem uses to start the player, so this runs when the player
        // returns.
        if (requestCode == 83) {
            adManager.registerPlayback();

            boolean ready = false;
            // Any mode other than "adsTiming" uses the frequency rule, the same as "adsFrequency".
            switch (adManager.adsMode) {
                case "adsTiming":
                    new StringBuilder("isInterstitialReady time: ").append(adManager.getElapsedTime());
                    if (amazonAdLoaded) {
                        if (!isAdFree && interstitialAd != null && interstitialAd.isReady()) {
                            ready = adManager.isTimeReached() ? true : false;
                        }
                    } else {
                        if (!isAdFree && InterstitialLoader.getInstance().isLoaded(LeanbackActivity.this)) {
                            ready = adManager.isTimeReached() ? true : false;
                        }
                    }
                    break;
                case "adsFrequency":
                    new StringBuilder("isInterstitialReady frequency: ").append(adManager.frequencyCount);
                    if (amazonAdLoaded) {
                        if (!isAdFree && interstitialAd != null && interstitialAd.isReady()) {
                            ready = adManager.isFrequencyReached() ? true : false;
                        }
                    } else {
                        if (!isAdFree && InterstitialLoader.getInstance().isLoaded(LeanbackActivity.this)) {
                            ready = adManager.isFrequencyReached() ? true : false;
                        }
                    }
                    break;
                default:
                    new StringBuilder("isInterstitialReady default: ").append(adManager.frequencyCount);
                    if (amazonAdLoaded) {
                        if (!isAdFree && interstitialAd != null && interstitialAd.isReady()) {
                            ready = adManager.isFrequencyReached() ? true : false;
                        }
                    } else {
                        if (!isAdFree && InterstitialLoader.getInstance().isLoaded(LeanbackActivity.this)) {
                            ready = adManager.isFrequencyReached() ? true : false;
                        }
                    }
            }

            // ready is only true after the provider selected by amazonAdLoaded reported a loaded
            // ad. That means interstitialAd is non-null here whenever amazonAdLoaded is true.
            if (ready) {
                if (amazonAdLoaded) {
                    interstitialAd.showAd();
                } else {
                    AdProvider.interstitial.show(LeanbackActivity.this);
                }
            }
        }
    }

    /**
     * Does nothing while a load is pending or the activity is finishing. Callers run it before
     * starting the player so the ad can load during playback.
     */
    protected final void preloadInterstitial() {
        if (adRequested == true || isFinishing()) return;

        boolean request = false;
        switch (adManager.adsMode) {
            case "adsTiming":
                new StringBuilder("preLoadInterstitial time: ").append(adManager.getElapsedTime()).append(" ")
                        .append(adManager.timeInterval);
                if (!isAdFree && adManager.shouldPreloadByTime()) request = true;
                break;
            case "adsFrequency":
                new StringBuilder("preLoadInterstitial frequency:").append(adManager.frequencyCount).append(" ")
                        .append(adManager.frequencyInterval);
                if (!isAdFree && adManager.shouldPreloadByFrequency()) request = true;
                break;
            default:
                new StringBuilder("preLoadInterstitial default:").append(adManager.frequencyCount).append(" ")
                        .append(adManager.frequencyInterval);
                if (!isAdFree && adManager.shouldPreloadByFrequency()) request = true;
        }

        if (request) {
            if (amazonAdLoaded) {
                try {
                    // A rejected key returns without setting adRequested, so the next call tries
                    // again.
                    AdRegistration.setAppKey(new String(appKey));
                } catch (IllegalArgumentException exception) {
                    new StringBuilder("IllegalArgumentException thrown: ").append(exception.toString());
                    return;
                }
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setListener(new InterstitialAdListener());
                interstitialAd.loadAd();
                adRequested = true;
            } else {
                try {
                    AdProvider.initialize(new String(adPlacementKey));
                    InterstitialLoader.getInstance().load(LeanbackActivity.this);
                    AdProvider.interstitial.setListener(interstitialListener);
                } catch (java.lang.NoClassDefFoundError exc) {
                    return;
                }
                adRequested = true;
            }
        }
    }

    /**
     * Listens for the Amazon interstitial ad events.
     */
    final class InterstitialAdListener extends DefaultAdListener {

        @Override public final void onAdLoaded(Ad ad, AdProperties adProperties) {
            new StringBuilder().append(adProperties.getAdType().toString()).append(" ad loaded successfully.");
            amazonAdLoaded = true;
        }

        @Override public final void onAdFailedToLoad(Ad ad, AdError adError) {
            new StringBuilder("Ad failed to load. Code: ").append(adError.getCode()).append(", Message: ")
                    .append(adError.getMessage());
            // Fall back to the other ad provider
            amazonAdLoaded = false;
            // Reset before retrying so the guard in preloadInterstitial lets the request through.
            // With amazonAdLoaded now false, the retry takes the AdProvider branch.
            adRequested = false;
            preloadInterstitial();
        }

        @Override public final void onAdDismissed(Ad ad) {
            adManager.onAdDismissed();
        }
    }

    /**
     * Only a dismissal is acted on; all other events are ignored.
     */
    private final InterstitialListener interstitialListener = new InterstitialListener() {

        @Override public final void onAdShown() {

        }

        @Override public final void onAdFailedToLoad() {

        }

        @Override public final void onAdLoaded() {

        }

        @Override public final void onAdFailedToShow() {

        }

        @Override public final void onAdDismissed() {

            adManager.onAdDismissed();
        }
    };
}
