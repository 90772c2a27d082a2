/*
 * Reads the StartApp app id from key "k" after the base config parses the JSON. A missing value
 * throws InvalidNetworkConfigException naming StartApp.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class StartAppConfig extends NetworkConfig {
	public String appId;

	public StartAppConfig(JSONObject configJson) {
		super(configJson);
		try {
			appId = configJson.getString("k");
		} catch (JSONException e) {
			throw new InvalidNetworkConfigException(getNetworkName(), e);
		}
	}

	@Override
	protected final String getNetworkName() {
		return "StartApp";
	}
}
