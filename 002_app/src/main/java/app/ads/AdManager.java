/*
 * Decides when AppLovin interstitials are preloaded and when one may be shown. loadSettings reads
 * the mode, limits and enabled flag from the default preferences and restarts the timer. loadAd
 * counts every request and starts one preload once the cache threshold is met, and shouldShow then
 * tests a loaded ad against the higher display threshold. getInstance shares one instance, whose
 * enabled flag AdConsentHelper also writes. loadSettings has to run first: until then adsMode is
 * null, and a switch on a null String throws NullPointerException.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AdManager {
    /**
     * "adsTiming" measures milliseconds since loadSettings; "adsFrequency" and any other value
     * count loadAd calls.
     */
    public String adsMode;
    public int timingLimit;
    public int cacheTimingLimit;
    public int frequencyLimit;
    public int cacheFrequencyLimit;
    public static AdManager instance;
    public int requestCount = 0;
    public long startTime = 0;
    /**
     * Set once a preload starts; nothing in this class resets it, so afterwards loadAd only
     * increments requestCount until another caller clears it.
     */
    public boolean loading;
    public boolean adsEnabled;

    /**
     * With the defaults (frequency mode, frequencyLimit 2), an ad may be shown from the second
     * loadAd call on, provided ads are enabled and one has loaded.
     */
    public boolean shouldShow(AppLovinAd ad) {
        boolean result = false;
        switch (adsMode) {
            case "adsTiming": {
                if (adsEnabled && ad != null && getElapsedMillis() >= timingLimit) {
                    result = true;
                }
                break;
            }
            case "adsFrequency": {
                if (adsEnabled && ad != null && requestCount >= frequencyLimit) {
                    result = true;
                }
                break;
            }
            default: {
                if (adsEnabled && ad != null && requestCount >= frequencyLimit) {
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    public void loadAd(Activity activity, AppLovinAdLoadListener adLoadListener) {
        // Counted before any check, so calls made while loading, disabled or finishing still move
        // the frequency threshold forward.
        requestCount++;
        boolean doLoad = false;
        if (!loading && !activity.isFinishing()) {
            switch (adsMode) {
                case "adsTiming": {
                    if (adsEnabled && getElapsedMillis() >= cacheTimingLimit) {
                        doLoad = true;
                    }
                    break;
                }
                case "adsFrequency": {
                    if (adsEnabled && requestCount >= cacheFrequencyLimit) {
                        doLoad = true;
                    }
                    break;
                }
                default: {
                    if (adsEnabled && requestCount >= cacheFrequencyLimit) {
                        doLoad = true;
                    }
                    break;
                }
            }
            if (doLoad) {
                try {
                    AppLovinSdk.getInstance(activity)
                        .getAdService()
                        .loadNextAd(AppLovinAdSize.INTERSTITIAL, adLoadListener);
                    // Set only after loadNextAd returns; if the SDK classes are missing, loading
                    // stays false.
                    loading = true;
                } catch (NoClassDefFoundError ignored) {
                    // AppLovin SDK classes are not available
                }
            }
        }
    }

    /**
     * Synchronized so that two first calls from different threads cannot create two instances.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public final long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public void loadSettings(Context context) {
        startTime = System.currentTimeMillis();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        adsMode = sharedPrefs.getString("com.sydavel.android.preferences.ads.mode", "adsFrequency");
        // The defaults pair up. The cache limit of 170000 ms starts a preload 10 s before the
        // 180000 ms display limit is reached. In frequency mode, the first loadAd (requestCount 1)
        // starts the preload and the second makes the ad eligible.
        timingLimit = sharedPrefs.getInt("com.sydavel.android.preferences.ads.timing", 3 * 60 * 1000);
        cacheTimingLimit =
            sharedPrefs.getInt("com.sydavel.android.preferences.ads.cache.timing", (3 * 60 * 1000) - (10 * 1000));
        frequencyLimit = sharedPrefs.getInt("com.sydavel.android.preferences.ads.frequency", 2);
        cacheFrequencyLimit = sharedPrefs.getInt("com.sydavel.android.preferences.ads.cache.frequency", 1);
        adsEnabled = sharedPrefs.getBoolean("com.sydavel.android.preferences.ads", true);
    }
}
