/*
 * Reads the Unity Ads SDK key from key "k", which the adapter's load passes to
 * UnityAds.initialize. A missing value throws InvalidNetworkConfigException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnityAdsConfig extends NetworkConfig {
	public String sdkKey;

	public UnityAdsConfig(JSONObject configJson) {
		super(configJson);
		try {
			sdkKey = configJson.getString("k");
		} catch (JSONException e) {
			throw new InvalidNetworkConfigException(getNetworkName(), e);
		}
	}

	@Override
	protected final String getNetworkName() {
		return "UnityAds";
	}
}
