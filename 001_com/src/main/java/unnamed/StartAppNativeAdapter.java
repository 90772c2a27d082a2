/*
 * Loads one StartApp native ad per request and wraps it in a CallbackAd for the mediation layer.
 * requestAd builds a StartAppNativeAd with preferences for a single ad, no automatic bitmap
 * download and 150x150 images, then hands it adListener. That listener turns the first returned ad
 * into a CallbackAd with title, description, rating and image URLs and reports it loaded, or
 * reports NO_FILL on failure. Later click, impression and view calls cast the NativeAd back to
 * CallbackAd and forward to the wrapped NativeAdDetails.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.NativeAdPreferences;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class StartAppNativeAdapter extends BaseAdNetwork {
	private StartAppNetwork network = null;
	private Context context = null;
	/**
	 * Each requestAd call appends its request here; destroy clears the list.
	 */
	private List<StartAppNativeAd> nativeAds = new ArrayList<StartAppNativeAd>();
	private ClickListener listener = null;
	private AdEventListener adListener = new AdEventListener() {
		@Override
		public void onFailedToReceiveAd(Ad ad) {
			AdError error = new AdError(StartAppNativeAdapter.this, AdError.Type.NO_FILL);
			StartAppNativeAdapter.this.notifyAdFailed(error);
		}

		@Override
		public void onReceiveAd(Ad ad) {
			try {
				// Only the first native ad is used, matching setAdsNumber(1); an empty list makes
				// get(0) throw, and the catch below reports that through notifyError.
				StartAppNativeAd startAppAd = (StartAppNativeAd) ad;
				List<NativeAdDetails> ads = startAppAd.getNativeAds();
				NativeAdDetails details = ads.get(0);
				CallbackAd callbackAd = new CallbackAd(StartAppNativeAdapter.this, details);
				callbackAd.setTitle(details.getTitle());
				callbackAd.setDescription(details.getDescription());
				// The call-to-action text is fixed rather than taken from the ad details.
				callbackAd.setCallToAction("Install");
				callbackAd.rating = details.getRating();
				// createImage returns null for a null or empty URL, so the icon or cover may be
				// absent.
				callbackAd.icon = createImage(NativeAd.Image.Type.ICON, details.getImageUrl());
				callbackAd.coverImage = createImage(NativeAd.Image.Type.COVER, details.getSecondaryImageUrl());
				StartAppNativeAdapter.this.notifyAdLoaded(callbackAd);
			} catch (Throwable e) {
				StartAppNativeAdapter.this.notifyError(e);
			}
		}
	};

	public StartAppNativeAdapter(StartAppNetwork network, Context context) {
		this.network = network;
		this.context = context;
	}

	@Override
	protected final void destroyAdObject(Object advertisement) {
		// no-op
	}

	@Override
	public final View createAdView(Context context, NativeAd ad, NativeAdOptions config, ViewGroup.LayoutParams params) {
		return null;
	}

	@Override
	public final View createView(Context context, NativeAd ad) {
		return null;
	}

	@Override
	public final void registerView(NativeAd ad, ViewGroup container) {
		CallbackAd callbackAd = (CallbackAd) ad;
		// The ad must be a CallbackAd built by onReceiveAd, or the cast throws ClassCastException.
		callbackAd.registerView(container, true);
	}

	@Override
	public final void unregisterView(NativeAd ad) {
		CallbackAd callbackAd = (CallbackAd) ad;
		callbackAd.unregisterView();
	}

	@Override
	public final Drawable getIcon(Context context) {
		return null;
	}

	@Override
	public final void performClick(Context context, NativeAd ad) {
		CallbackAd callbackAd = (CallbackAd) ad;
		NativeAdDetails details = (NativeAdDetails) callbackAd.nativeObject;
		// The click is sent to StartApp first; the click listener is informed only if one was set.
		details.sendClick(context);
		if (listener != null) {
			listener.onClick(ad);
		}
	}

	@Override
	public final void onAdChoicesClick(Context context, NativeAd ad) {
		// no-op
	}

	@Override
	public final void recordImpression(NativeAd ad) {
		CallbackAd callbackAd = (CallbackAd) ad;
		NativeAdDetails details = (NativeAdDetails) callbackAd.nativeObject;
		// Impressions use the context given at construction, not a per-call context.
		details.sendImpression(context);
	}

	@Override
	public final boolean isRetryAllowed(final int callCount) {
		// Retries are refused for any call count.
		return false;
	}

	@Override
	public final JSONObject getExtras() {
		return null;
	}

	@Override
	public final void setClickListener(ClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setRenderer(AdRenderer renderer) {
		// no-op
	}

	@Override
	public final void onAdEvent(NativeAd ad, AdEvent event) {
		// no-op
	}

	@Override
	public final boolean isSupported() {
		return true;
	}

	@Override
	public final MediationNetwork getNetwork() {
		return network;
	}

	@Override
	public final void requestAd() {
		// A new StartAppNativeAd is created per call, and its result arrives asynchronously on
		// adListener.
		StartAppNativeAd request = new StartAppNativeAd(context);
		NativeAdPreferences preferences = new NativeAdPreferences();
		preferences.setAdsNumber(1);
		preferences.setAutoBitmapDownload(false);
		preferences.setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE150X150);
		request.loadAd(preferences, adListener);
		nativeAds.add(request);
	}

	@Override
	public final PlacementConfig getPlacementConfig() {
		return null;
	}

	@Override
	public final void validateIntegration() {
		// no-op
	}

	@Override
	public final void loadPlacementConfig(JSONObject data) {
		// no-op
	}

	static CallbackAd.AdImage createImage(NativeAd.Image.Type type, String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		CallbackAd.AdImage image = new CallbackAd.AdImage(type);
		image.url = url;
		if (type == NativeAd.Image.Type.ICON) {
			// Only icons get a size, 150 by 150, matching SIZE150X150 in requestAd; cover images
			// leave width and height unset here.
			image.width = 150;
			image.height = 150;
		}
		return image;
	}

	@Override
	public final void destroy() {
		// Base cleanup runs before the request list is cleared.
		super.destroy();
		nativeAds.clear();
	}
}
