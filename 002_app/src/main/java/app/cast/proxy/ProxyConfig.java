/*
 * Holds one process-wide header string and an on/off flag, created on the first getInstance call.
 */
package app.cast.proxy;

import app.eldabex.AppUtils;

import java.util.HashMap;

public class ProxyConfig {
    public String headerText;
    public boolean enabled;


    public static ProxyConfig instance;

    public static ProxyConfig getInstance() {
        if (instance == null)
            instance = new ProxyConfig();

        return instance;
    }

    /**
     * Stores the headers serialised by AppUtils.buildQuery rather than the map itself.
     */
    public void setConfig(HashMap<String,String> headers, boolean enabled) {
        this.headerText = AppUtils.buildQuery(headers);
        this.enabled = enabled;
    }

}
