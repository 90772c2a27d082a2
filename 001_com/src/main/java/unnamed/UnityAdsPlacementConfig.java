/*
 * Reads the Unity Ads placement id from key "ii", which routes SDK callbacks to the adapter. A
 * missing value throws InvalidPlacementConfigException naming UnityAds.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnityAdsPlacementConfig extends PlacementConfig {
	public String placementId;

	public UnityAdsPlacementConfig(JSONObject configJson) {
		super(configJson);
		try {
			placementId = configJson.getString("ii");
		} catch (JSONException e) {
			throw new InvalidPlacementConfigException(getNetworkName(), e);
		}
	}

	@Override
	protected final String getNetworkName() {
		return "UnityAds";
	}
}
