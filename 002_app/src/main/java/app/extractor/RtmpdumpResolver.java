/*
 * Passes the whole JSON descriptor to RtmpUrlBuilder and returns its output as the result. A parse
 * error or NullPointerException leaves no result, so null is returned, while a null from the
 * builder is still stored under result and the map returned.
 */
package app.extractor;

import android.content.Context;

import java.util.HashMap;

import app.eldabex.RtmpUrlBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolver for RTMP streams.
 */
public class RtmpdumpResolver extends BaseExtractor {

    public RtmpdumpResolver(Context context) {
        super(context);
    }

    @Override
    public HashMap<String, String> resolve(String playpathJson, boolean useProxy) {
        try {
            JSONObject json = new JSONObject(playpathJson);
            RtmpUrlBuilder rtmpBuilder = new RtmpUrlBuilder();
            results.put("result", rtmpBuilder.buildRtmpUrl(json));
        } catch (NullPointerException | JSONException e) {
        }

        return results.containsKey("result") ? results : null;
    }

    @Override
    public void release() {
        // No resources to clean up
    }
}
