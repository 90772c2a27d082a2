/*
 * Every access to listeners synchronizes on the UnityAdsListenerAdapter class object, the same
 * lock UnityAdsInterstitialAdapter uses to add and remove containers, so one lock covers all
 * instances. Each callback catches any Throwable, then logs and reports it instead of letting it
 * propagate into the SDK. Errors are broadcast to all containers, while other callbacks go to one.
 */
package unnamed;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes Unity Ads callbacks to the listener container registered for the placement.
 */
public class UnityAdsListenerAdapter implements IUnityAdsExtendedListener {
	/**
	 * In the shown code, changed only under the UnityAdsListenerAdapter.class lock.
	 */
	Set<AdListenerContainer> listeners = new HashSet<AdListenerContainer>();

	/**
	 * Returns the first container whose placementId equals the argument. It returns null for a
	 * null id, for no match or on any failure. With two containers for one placement, HashSet
	 * order decides which one wins.
	 */
	private AdListenerContainer findListener(String placementId) {
		if (placementId == null) {
			return null;
		}

		try {
			synchronized (UnityAdsListenerAdapter.class) {
				for (AdListenerContainer container : listeners) {
					if (placementId.equals(container.placementId)) {
						return container;
					}
				}
				return null;
			}
		} catch (Throwable e) {
			Logger.error("UnityAdsListenerAdapter.getAdListenerContainer", e);
			ErrorReporter.report("UnityAdsListenerAdapter.getAdListenerContainer", e);
			return null;
		}
	}

	public final void checkPlacementState(String placementId) {
		try {
			AdListenerContainer container = findListener(placementId);
			if (container == null) {
				return;
			}
			// Disposed adapters are skipped, so a destroyed adapter gets no late failure.
			if (((ExtendedAdapter) container.adapter).isDisposed()) {
				return;
			}
			UnityAds.PlacementState state = UnityAds.getPlacementState(placementId);
			if (state == null) {
				return;
			}
			// Only DISABLED and NO_FILL produce a failure, reported as NO_FILL. WAITING,
			// NOT_AVAILABLE and READY leave the load pending.
			switch (state) {
				case WAITING:
				case NOT_AVAILABLE:
				case READY:
					break;
				case DISABLED:
				case NO_FILL:
					container.onLoadFailed(AdError.Type.NO_FILL);
				default:
					// no-op
			}
		} catch (Throwable e) {
			Logger.error("UnityAdsListenerAdapter.checkPlacementState", e);
			ErrorReporter.report("UnityAdsListenerAdapter.checkPlacementState", e);
			return;
		}
	}

	@Override
	public void onUnityAdsClick(String placementId) {
		try {
			AdListenerContainer container = findListener(placementId);
			if (container != null) {
				container.onClicked();
			}
		} catch (Throwable e) {
			Logger.error("UnityAdsListenerAdapter.onUnityAdsClick", e);
			ErrorReporter.report("UnityAdsListenerAdapter.onUnityAdsClick", e);
		}
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
		try {
			AdError.Type type = AdError.Type.INTERNAL_ERROR;
			// NOT_INITIALIZED and INVALID_ARGUMENT map to INVALID_REQUEST; every other error,
			// listed or not, stays INTERNAL_ERROR.
			switch (error) {
				case NOT_INITIALIZED:
				case INVALID_ARGUMENT:
					type = AdError.Type.INVALID_REQUEST;
					break;
				case INITIALIZE_FAILED:
				case VIDEO_PLAYER_ERROR:
				case INIT_SANITY_CHECK_FAIL:
				case AD_BLOCKER_DETECTED:
				case FILE_IO_ERROR:
				case DEVICE_ID_ERROR:
				case SHOW_ERROR:
				case INTERNAL_ERROR:
					type = AdError.Type.INTERNAL_ERROR;
					break;
				default:
			}
			synchronized (UnityAdsListenerAdapter.class) {
				// The error carries no placement id, so it goes to every registered container,
				// with a message such as "SHOW_ERROR - " followed by the SDK text.
				for (AdListenerContainer container : listeners) {
					container.onError(type, error.name() + " - " + message);
				}
			}
		} catch (Throwable e) {
			Logger.error("UnityAdsListenerAdapter.onUnityAdsError", e);
			ErrorReporter.report("UnityAdsListenerAdapter.onUnityAdsError", e);
		}
	}

	@Override
	public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
		try {
			AdListenerContainer container = findListener(placementId);
			if (container == null) {
				return;
			}
			// The finish state is ignored, so every finish result is handled the same.
			container.onFinished();
		} catch (Throwable e) {
			Logger.error("UnityAdsListenerAdapter.onUnityAdsFinish", e);
			ErrorReporter.report("UnityAdsListenerAdapter.onUnityAdsFinish", e);
		}
	}

	@Override
	public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
		// Old and new states are ignored; the current state is read again from the SDK.
		checkPlacementState(placementId);
	}

	@Override
	public void onUnityAdsReady(String placementId) {
		try {
			AdListenerContainer container = findListener(placementId);
			if (container == null) {
				return;
			}
			container.onLoaded();
		} catch (Throwable e) {
			Logger.error("UnityAdsListenerAdapter.onUnityAdsReady", e);
			ErrorReporter.report("UnityAdsListenerAdapter.onUnityAdsReady", e);
		}
	}

	@Override
	public void onUnityAdsStart(String placementId) {
		try {
			AdListenerContainer container = findListener(placementId);
			if (container == null) {
				return;
			}
			container.onStarted();
		} catch (Throwable e) {
			Logger.error("UnityAdsListenerAdapter.onUnityAdsStart", e);
			ErrorReporter.report("UnityAdsListenerAdapter.onUnityAdsStart", e);
		}
	}
}
