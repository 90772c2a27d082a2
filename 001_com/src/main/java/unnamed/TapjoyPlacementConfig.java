/*
 * Reads the Tapjoy placement name from key "p", which load passes to Tapjoy.getPlacement. A
 * missing value throws InvalidPlacementConfigException naming Tapjoy.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class TapjoyPlacementConfig extends PlacementConfig {
	public String placementName;

	public TapjoyPlacementConfig(JSONObject configJson) {
		super(configJson);
		try {
			placementName = configJson.getString("p");
		} catch (JSONException e) {
			throw new InvalidPlacementConfigException(getNetworkName(), e);
		}
	}

	@Override
	protected final String getNetworkName() {
		return "Tapjoy";
	}
}
