package com.sydavel.tv;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

import com.sydavel.utils.NativeUtils;

import app.ads.AdManager;

/**
 * Base activity for the TV screens, handling the interstitial ads.
 */
public abstract class LeanbackActivity extends FragmentActivity {
    private static final String TAG = LeanbackActivity.class.getName();
    protected boolean isAdFree = false;
    private boolean stopped = false;
    public AdManager adManager;
    /**
     * loadedAd holds the last loaded interstitial. A failed load clears it.
     */
    public AppLovinAd loadedAd;

    @Override public boolean onSearchRequested() {

        startActivity(new Intent(this, SearchActivity.class));

        return true;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adManager = AdManager.getInstance();
        adManager.loadSettings(this);
    }

    @Override protected void onDestroy() {
        releaseInterstitial();

        super.onDestroy();
    }

    @Override protected void onResume() {
        stopped = false;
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
        isAdFree = String.valueOf(NativeUtils.safeLong()).equals(NativeUtils.safeString());

        loadedAd = null;
    }

    public final AppLovinAdLoadListener interstitialLoadListener = new AppLovinAdLoadListener() {
        @Override public void adReceived(AppLovinAd ad) {
            loadedAd = ad;
        }

        @Override public void failedToReceiveAd(int code) {
            loadedAd = null;
        }
    };

    @Override protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 83 is the request code the launcher uses to start the player, so this runs when the
        // player returns with any result except cancel, and the ads preference is on (default true).
        if (requestCode == 83 && resultCode != RESULT_CANCELED
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.sydavel.android.preferences.ads", true)) {
            if (!isAdFree) adManager.loadAd(this, interstitialLoadListener);

            // shouldShow is only true for a loaded ad once the pacing limit is reached.
            if (!isAdFree && adManager.shouldShow(loadedAd)) {
                AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this);
                dialog.setAdDisplayListener(adDisplayListener);
                dialog.showAndRender(loadedAd);
            }
        }
    }

    public final AppLovinAdDisplayListener adDisplayListener = new AppLovinAdDisplayListener() {
        @Override public void adDisplayed(AppLovinAd ad) {
        }

        // Restarts AdManager's count and clock from the moment the interstitial closes.
        @Override public void adHidden(AppLovinAd ad) {
            adManager.requestCount = 0;
            adManager.startTime = System.currentTimeMillis();
        }
    };
}
