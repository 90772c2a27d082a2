/*
 * Builds a ManifestChecker labeled with the adapter's network name for manifest validation.
 */
package unnamed;

import android.content.Context;

public final class UnityAdsManifestConfigurator {
	ManifestChecker editor = null;

	public UnityAdsManifestConfigurator(MediationAdapter adapter, Context context) {
		editor = new ManifestChecker(adapter.getNetwork().getName(), context);
	}
}
