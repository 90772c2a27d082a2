/*
 * Holds the Unity Ads configuration and the listener adapter shared by the interstitial adapters
 * it creates. configure only parses the JSON into a UnityAdsConfig, and initialize does nothing.
 * The SDK is initialized by each adapter's load with this network's listenerAdapter.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public final class UnityAdsNetwork implements MediationNetwork {
	UnityAdsConfig config = null;
	UnityAdsListenerAdapter listenerAdapter = new UnityAdsListenerAdapter();

	public UnityAdsNetwork() {
		// Resolving the class makes construction fail with NoClassDefFoundError when the Unity Ads
		// SDK is absent.
		UnityAds.class.getSimpleName();
	}

	@Override
	public final void initialize(Context context) {
		// no-op
	}

	@Override
	public final boolean supportsAutoRefresh() {
		return false;
	}

	@Override
	public final boolean requiresInitialization() {
		return false;
	}

	@Override
	public final void configure(Context context, JSONObject configJson) {
		config = new UnityAdsConfig(configJson);
	}

	@Override
	public final boolean isConfigured() {
		return config != null;
	}

	@Override
	public final InterstitialAdapter createInterstitialAdapter(Activity context) {
		UnityAdsInterstitialAdapter adapter = new UnityAdsInterstitialAdapter(this);
		adapter.activity = context;
		return adapter;
	}

	@Override
	public final BannerAdapter createBannerAdapter(Context context, AdRequest request, boolean external) {
		// Only interstitials are offered; banner and native requests get null.
		return null;
	}

	@Override
	public final AdNetwork createNativeAdapter(Context context) {
		return null;
	}

	@Override
	public final void setFinishCallback(AdNetworkFinishCallback adNetworkFinishCallback) {
		// no-op
	}

	@Override
	public final String getName() {
		return "UnityAds";
	}

	@Override
	public final String getSdkVersion(Context context) {
		return UnityAds.getVersion();
	}

	@Override
	public final NetworkConfig getConfig() {
		return config;
	}
}
