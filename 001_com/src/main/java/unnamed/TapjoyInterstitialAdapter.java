/*
 * Drives a Tapjoy placement as a mediated interstitial. load connects the shared Tapjoy session
 * once through the network's TapjoyInitializer and creates the placement for the configured name.
 * It then requests content at once, or queues the placement until the connection succeeds. Load
 * results reach the LoadListener in holder, while show-time events reach the ShowListener field.
 * loadPlacementConfig must run before load, and load before show.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public final class TapjoyInterstitialAdapter implements InterstitialAdapter {
	private TapjoyNetwork network = null;
	Activity activity = null;
	private TapjoyPlacementConfig config = null;
	private TJPlacement placement = null;
	/**
	 * Holds the load listener and the adapter named as the source of load errors.
	 */
	AdapterListenerHolder holder = new AdapterListenerHolder(this);
	ShowListener listener = null;
	private final TJPlacementListener placementListener = new TJPlacementListener() {
		@Override
		public void onContentDismiss(TJPlacement placement) {
			if (listener != null) {
				listener.onDismissed(TapjoyInterstitialAdapter.this);
			}
		}

		@Override
		public void onContentReady(TJPlacement placement) {
			if (holder.listener != null) {
				holder.listener.onLoaded();
			}
		}

		@Override
		public void onContentShow(TJPlacement placement) {
			if (listener != null) {
				listener.onShown();
			}
		}

		@Override
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
			// no-op
		}

		@Override
		public void onRequestFailure(TJPlacement placement, TJError error) {
			if (holder.listener != null) {
				// The SDK error becomes the message as code then text; for example, code 5 with
				// message "timeout" gives "5 timeout".
				AdError adError = new AdError(holder.adapter, AdError.Type.INTERNAL_ERROR, error.code + " " + error.message);
				holder.listener.onFailed(adError);
			}
		}

		@Override
		public void onRequestSuccess(TJPlacement placement) {
			// A successful request without content counts as no fill; with content, success is
			// reported later by onContentReady.
			if (!placement.isContentAvailable() && holder.listener != null) {
				AdError error = new AdError(holder.adapter, AdError.Type.NO_FILL);
				holder.listener.onFailed(error);
			}
		}

		@Override
		public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
			// no-op
		}
	};
	private final TJPlacementVideoListener videoListener = new TJPlacementVideoListener() {
		@Override
		public void onVideoComplete(TJPlacement placement) {
			// no-op
		}

		@Override
		public void onVideoError(TJPlacement placement, String message) {
			// Video errors during playback go to the show listener, not the load listener.
			if (listener != null) {
				AdError error = new AdError(TapjoyInterstitialAdapter.this, AdError.Type.INTERNAL_ERROR, message);
				listener.onError(TapjoyInterstitialAdapter.this, error);
			}
		}

		@Override
		public void onVideoStart(TJPlacement placement) {
			// no-op
		}
	};

	public TapjoyInterstitialAdapter(TapjoyNetwork network) {
		this.network = network;
	}

	@Override
	public final void validateIntegration() {
		// Registers the two permissions and four Tapjoy activities with their attributes, and
		// calls check only after all of them are registered.
		TapjoyManifestConfigurator manifestConfig = new TapjoyManifestConfigurator(this, activity);
		// Permissions
		manifestConfig.editor.requirePermission("android.permission.INTERNET");
		manifestConfig.editor.requirePermission("android.permission.ACCESS_NETWORK_STATE");
		// Tapjoy Activities
		Map<String, String> activityAttrs = new HashMap<String, String>();
		activityAttrs.put("android:hardwareAccelerated", "true");
		activityAttrs.put("android:configChanges", "orientation|keyboardHidden|screenSize");
		activityAttrs.put("android:theme", "@android:style/Theme.Translucent.NoTitleBar.Fullscreen");
		manifestConfig.editor.requireActivity("com.tapjoy.TJAdUnitActivity", activityAttrs);
		// A fresh map per activity keeps each activity's attributes separate.
		activityAttrs = new HashMap<String, String>();
		activityAttrs.put("android:hardwareAccelerated", "true");
		activityAttrs.put("android:configChanges", "orientation|keyboardHidden|screenSize");
		activityAttrs.put("android:theme", "@android:style/Theme.Translucent.NoTitleBar");
		manifestConfig.editor.requireActivity("com.tapjoy.TJContentActivity", activityAttrs);
		activityAttrs = new HashMap<String, String>();
		activityAttrs.put("android:configChanges", "orientation|keyboardHidden|screenSize");
		manifestConfig.editor.requireActivity("com.tapjoy.mraid.view.ActionHandler", activityAttrs);
		activityAttrs = new HashMap<String, String>();
		activityAttrs.put("android:configChanges", "orientation|keyboardHidden|screenSize");
		manifestConfig.editor.requireActivity("com.tapjoy.mraid.view.Browser", activityAttrs);
		manifestConfig.editor.check();
	}

	@Override
	public final void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void loadPlacementConfig(JSONObject config) {
		// A null config throws with the network name instead of leaving config unset.
		if (config == null) {
			throw new MissingPlacementConfigException(network.getName());
		}
		this.config = new TapjoyPlacementConfig(config);
	}

	@Override
	public final void setLoadListener(LoadListener callback) {
		holder.listener = callback;
	}

	@Override
	public final void setRenderer(AdRenderer renderer) {
		// no-op
	}

	@Override
	public final void setShowListener(ShowListener listener) {
		this.listener = listener;
	}

	@Override
	public final boolean isRetryAllowed(final int callCount) {
		return false;
	}

	@Override
	public final PlacementConfig getPlacementConfig() {
		return config;
	}

	@Override
	public final void load() {
		TapjoyInitializer initializer = network.initializer;
		Context context = activity.getApplicationContext();
		String sdkKey = network.config.sdkKey;
		// Only a load that sees neither connecting nor connected starts Tapjoy.connect; later
		// loads rely on the pending or finished connection. Example: two adapters loading before
		// the connect returns make one connect call, and both placements are queued.
		if (!initializer.connecting && !initializer.connected) {
			initializer.connecting = true;
			Tapjoy.connect(context, sdkKey, new Hashtable<String, String>(), initializer.connectListener);
		}
		placement = Tapjoy.getPlacement(config.placementName, placementListener);
		// Identifying strings and the video listener are attached before content is requested.
		placement.setMediationName("BribeTra");
		placement.setAdapterVersion("1.23.5");
		placement.setVideoListener(videoListener);
		// connected is checked under the placements lock that onConnectSuccess also holds while
		// draining. The placement is therefore either queued and drained later, or requested here.
		synchronized (initializer.placements) {
			if (!initializer.connected) {
				initializer.placements.add(placement);
			} else {
				placement.requestContent();
			}
		}
	}

	@Override
	public final void show() {
		// Requires a prior load, because placement is null before load and after destroy.
		placement.showContent();
	}

	@Override
	public final boolean isReady() {
		// False before load and after destroy; otherwise whatever Tapjoy reports.
		return placement != null && placement.isContentReady();
	}

	@Override
	public final void destroy() {
		if (placement != null) {
			// Detaching the video listener stops video errors from reaching the show listener
			// after destroy.
			placement.setVideoListener(null);
			TapjoyInitializer initializer = network.initializer;
			if (placement != null) {
				synchronized (initializer.placements) {
					// Removing the placement from the pending set stops a later connect success
					// from requesting content for a destroyed adapter.
					initializer.placements.remove(this.placement);
				}
			}
			placement = null;
		}
		activity = null;
	}

	@Override
	public final MediationNetwork getNetwork() {
		return network;
	}
}
