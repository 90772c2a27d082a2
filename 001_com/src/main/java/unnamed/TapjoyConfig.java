/*
 * Reads the Tapjoy SDK key from key "k". A missing value throws InvalidNetworkConfigException
 * naming Tapjoy.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class TapjoyConfig extends NetworkConfig {
	public String sdkKey;

	public TapjoyConfig(JSONObject configJson) {
		super(configJson);
		try {
			sdkKey = configJson.getString("k");
		} catch (JSONException e) {
			throw new InvalidNetworkConfigException(getNetworkName(), e);
		}
	}

	@Override
	protected final String getNetworkName() {
		return "Tapjoy";
	}
}
