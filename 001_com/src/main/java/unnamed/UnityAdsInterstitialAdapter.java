/*
 * Shows Unity Ads interstitials through an AdListenerContainer registered with the network's
 * shared UnityAdsListenerAdapter. loadPlacementConfig stores the placement id in that container so
 * SDK callbacks for the placement reach it. load registers the container, initializes the SDK and
 * reports readiness at once or through a placement-state check. destroy marks the adapter disposed
 * and unregisters the container.
 */
package unnamed;

import android.app.Activity;

import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class UnityAdsInterstitialAdapter implements ExtendedAdapter, InterstitialAdapter {
	private UnityAdsNetwork network = null;
	Activity activity = null;
	private UnityAdsPlacementConfig placementConfig = null;
	/**
	 * Set by load; isReady stays false until then.
	 */
	private boolean initialized = false;
	private boolean disposed = false;
	private AdListenerContainer adListener = new AdListenerContainer(this);

	public UnityAdsInterstitialAdapter(UnityAdsNetwork network) {
		this.network = network;
	}

	@Override
	public final boolean isDisposed() {
		return disposed;
	}

	@Override
	public final void validateIntegration() {
		UnityAdsManifestConfigurator manifestConfig = new UnityAdsManifestConfigurator(this, activity);
		// Permissions
		manifestConfig.editor.requirePermission("android.permission.INTERNET");
		manifestConfig.editor.requirePermission("android.permission.ACCESS_NETWORK_STATE");
		// Unity Ads Activities
		Map<String, String> activityAttrs = new HashMap<String, String>();
		activityAttrs.put("android:configChanges",
				"fontScale|keyboard|keyboardHidden|locale|mnc|mcc|navigation|orientation|screenLayout|screenSize|smallestScreenSize|uiMode|touchscreen");
		activityAttrs.put("android:theme", "@android:style/Theme.NoTitleBar.Fullscreen");
		activityAttrs.put("android:hardwareAccelerated", "true");
		manifestConfig.editor.requireActivity("com.unity3d.ads.adunit.AdUnitActivity", activityAttrs);
		// The same map is reused, so the software activity is required with identical attributes
		// except hardwareAccelerated set to false.
		activityAttrs.put("android:hardwareAccelerated", "false");
		manifestConfig.editor.requireActivity("com.unity3d.ads.adunit.AdUnitSoftwareActivity", activityAttrs);
		manifestConfig.editor.check();
	}

	@Override
	public final void setActivity(Activity context) {
		activity = context;
	}

	@Override
	public final void loadPlacementConfig(JSONObject config) {
		if (config == null) {
			throw new MissingPlacementConfigException(network.getName());
		}
		placementConfig = new UnityAdsPlacementConfig(config);
		// Copying the id into the container lets findListener match SDK callbacks to this adapter.
		adListener.placementId = placementConfig.placementId;
	}

	@Override
	public final void setLoadListener(LoadListener callback) {
		adListener.loadListener = callback;
	}

	@Override
	public final void setRenderer(AdRenderer renderer) {
		// no-op
	}

	@Override
	public final void setShowListener(ShowListener listener) {
		adListener.setShowListener(listener);
	}

	@Override
	public final boolean isRetryAllowed(final int callCount) {
		return false;
	}

	@Override
	public final PlacementConfig getPlacementConfig() {
		return placementConfig;
	}

	@Override
	public final void load() {
		initialized = true;
		UnityAdsListenerAdapter listenerAdapter = network.listenerAdapter;
		AdListenerContainer listener = adListener;
		// Registration uses the same class-level lock that UnityAdsListenerAdapter holds while
		// iterating.
		synchronized (UnityAdsListenerAdapter.class) {
			listenerAdapter.listeners.add(listener);
		}
		UnityAdsConfig config = (UnityAdsConfig) network.config;
		// UnityAds.initialize runs on every load, always with the network's shared listener
		// adapter.
		UnityAds.initialize(activity, config.sdkKey, network.listenerAdapter);
		// A placement already ready is reported loaded straight away. Otherwise
		// checkPlacementState reports NO_FILL for a disabled or empty placement, and later
		// readiness arrives through onUnityAdsReady.
		if (UnityAds.isReady(placementConfig.placementId)) {
			adListener.onLoaded();
		} else {
			network.listenerAdapter.checkPlacementState(placementConfig.placementId);
		}
	}

	@Override
	public final void show() {
		// An unavailable activity throws instead of being passed to UnityAds.show.
		if (ActivityUtils.isUnavailable(activity)) {
			throw new ActivityUnavailableException("UnityAds");
		}
		UnityAds.show(activity, placementConfig.placementId);
	}

	@Override
	public final boolean isReady() {
		return initialized && UnityAds.isReady(placementConfig.placementId);
	}

	@Override
	public final void destroy() {
		// Setting disposed first makes checkPlacementState ignore this adapter even before it is
		// unregistered.
		disposed = true;
		UnityAdsListenerAdapter listenerAdapter = network.listenerAdapter;
		AdListenerContainer listener = adListener;
		synchronized (UnityAdsListenerAdapter.class) {
			listenerAdapter.listeners.remove(listener);
		}
	}

	@Override
	public final MediationNetwork getNetwork() {
		return network;
	}
}
