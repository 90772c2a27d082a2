/*
 * Turns a flat JSON object into a result: the server value becomes the result and every other key
 * is collected into an options query string. Values are read with getString, so numbers and
 * booleans arrive as their text form. Without a server key, or on a parse error, null is returned.
 */
package app.extractor;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import app.eldabex.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolver for RTMFP streams.
 */
public class RtmfpResolver extends BaseExtractor {

    public RtmfpResolver(Context context) {
        super(context);
    }

    @Override
    public HashMap<String, String> resolve(String playpathJson, boolean useProxy) {
        try {
            JSONObject json = new JSONObject(playpathJson);
            Iterator<String> keys = json.keys();
            HashMap<String, String> stuff = new HashMap<>();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.getString(key);

                switch (key) {
                    case "server":
                        // server is kept out of the options.
                        results.put("result", value);
                        break;
                    default:
                        stuff.put(key, value);
                        break;
                }
            }

            // An object holding only server produces no options entry.
            if (stuff.size() > 0) {
                results.put("options", AppUtils.buildQuery(stuff));
            }

        } catch (JSONException e) {
            // Ignore
        }

        return results.containsKey("result") ? results : null;
    }

    @Override
    public void release() {
        // No resources to clean up
    }
}
