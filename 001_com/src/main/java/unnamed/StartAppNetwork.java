/*
 * Configures the StartApp SDK and creates StartApp banner, interstitial and native adapters.
 * configure parses the JSON into a StartAppConfig and immediately calls initialize. initialize
 * starts the SDK with the parsed app id and turns off the splash and the automatic interstitial.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import org.json.JSONObject;

public final class StartAppNetwork implements MediationNetwork {
	private StartAppConfig config = null;

	public StartAppNetwork() {
		// Touching the class literal resolves StartAppSDK, so construction fails with
		// NoClassDefFoundError when the SDK is not on the classpath.
		StartAppSDK.class.getSimpleName();
	}

	@Override
	public final String getSdkVersion(Context context) {
		return "3.5.1";
	}

	@Override
	public final void initialize(Context context) {
		// Needs config, so calling initialize before configure throws a NullPointerException.
		StartAppSDK.init(context, config.appId, false);
		StartAppAd.disableSplash();
		StartAppAd.disableAutoInterstitial();
	}

	@Override
	public final void configure(Context context, JSONObject configJson) {
		config = new StartAppConfig(configJson);
		initialize(context);
	}

	@Override
	public final boolean supportsAutoRefresh() {
		return false;
	}

	@Override
	public final boolean requiresInitialization() {
		return true;
	}

	@Override
	public final boolean isConfigured() {
		return config != null;
	}

	@Override
	public final InterstitialAdapter createInterstitialAdapter(Activity context) {
		StartAppInterstitialAdapter adapter = new StartAppInterstitialAdapter(this);
		adapter.activity = context;
		return adapter;
	}

	@Override
	public final BannerAdapter createBannerAdapter(Context context, AdRequest request, boolean external) {
		return new StartAppBannerAdapter(this, context, request, external);
	}

	@Override
	public final AdNetwork createNativeAdapter(Context context) {
		return new StartAppNativeAdapter(this, context);
	}

	@Override
	public final void setFinishCallback(AdNetworkFinishCallback adNetworkFinishCallback) {
		// no-op
	}

	@Override
	public final String getName() {
		return "StartApp";
	}

	@Override
	public final NetworkConfig getConfig() {
		return config;
	}
}
