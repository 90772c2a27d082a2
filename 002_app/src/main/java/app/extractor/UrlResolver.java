package app.extractor;

import android.content.Context;

import java.util.HashMap;

/**
 * Simple resolver that returns the URL as-is.
 * Used when the url parameter is already a direct playable URL.
 */
public class UrlResolver extends BaseExtractor {

    public UrlResolver(Context context) {
        super(context);
    }

    @Override
    public HashMap<String, String> resolve(String url, boolean useProxy) {
        // The input is returned unchanged, even when null or empty, and the map is always
        // returned.
        results.put("result", url);
        return results;
    }

    @Override
    public void release() {
        // No resources to clean up
    }
}
