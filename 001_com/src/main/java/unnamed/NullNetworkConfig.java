/*
 * Reads an SDK key from key "k". If that key is missing, the thrown InvalidNetworkConfigException
 * carries the null network name returned below.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class NullNetworkConfig extends NetworkConfig {
	public String sdkKey;

	public NullNetworkConfig(JSONObject configJson) {
		super(configJson);
		try {
			sdkKey = configJson.getString("k");
		} catch (JSONException e) {
			throw new InvalidNetworkConfigException(getNetworkName(), e);
		}
	}

	@Override
	protected final String getNetworkName() {
		return null;
	}
}
