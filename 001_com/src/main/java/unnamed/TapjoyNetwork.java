/*
 * Holds the Tapjoy configuration and the shared TapjoyInitializer, and creates Tapjoy interstitial
 * adapters. configure parses the JSON into a TapjoyConfig, then calls initialize. initialize hands
 * the context to Tapjoy only when it is an Activity. The connection itself starts later, in the
 * adapter's load.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.tapjoy.Tapjoy;

import org.json.JSONObject;

public final class TapjoyNetwork implements MediationNetwork {
	TapjoyConfig config = null;
	/**
	 * One initializer per network instance, shared by every adapter it creates, so they share one
	 * connection state and one pending queue.
	 */
	TapjoyInitializer initializer = new TapjoyInitializer();

	public TapjoyNetwork() {
		Tapjoy.class.getSimpleName();
	}

	@Override
	public final void initialize(Context context) {
		if (context instanceof Activity) {
			Tapjoy.setActivity((Activity) context);
		}
	}

	@Override
	public final void configure(Context context, JSONObject configData) {
		config = new TapjoyConfig(configData);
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
		TapjoyInterstitialAdapter adapter = new TapjoyInterstitialAdapter(this);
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
		return "Tapjoy";
	}

	@Override
	public final String getSdkVersion(Context context) {
		return Tapjoy.getVersion();
	}

	@Override
	public final NetworkConfig getConfig() {
		return config;
	}
}
