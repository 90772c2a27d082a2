/*
 * Builds a Twitch HLS playlist URL for a channel given either as a JSON object whose url key holds
 * the channel name or as the bare name. The lowercased, URL-encoded name is used to request an
 * access token, and the token and sig from that reply go into a usher.justin.tv playlist address.
 * Any exception, including network and JSON errors, yields null.
 */
package app.extractor;

import android.content.Context;

import com.sydavel.utils.HttpHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import app.eldabex.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolver for Twitch streams.
 * Uses the Twitch API to obtain authentication tokens.
 */
public class TwitchResolver extends BaseExtractor {

    public TwitchResolver(Context context) {
        super(context);
    }

    @Override
    public HashMap<String, String> resolve(String playpathJson, boolean useProxy) {
        String playpath = null;

        try {
            // Check if input is JSON or plain playpath
            boolean isJson = false;
            // Input counts as JSON if it parses as an object or an array; an array then fails at
            // the JSONObject parse below and the outer catch returns null.
            try {
                new JSONObject(playpathJson);
                isJson = true;
            } catch (JSONException e) {
                try {
                    new JSONArray(playpathJson);
                    isJson = true;
                } catch (JSONException ex) {
                    isJson = false;
                }
            }

            if (isJson) {
                JSONObject json = new JSONObject(playpathJson);
                // url holds the channel name, which is placed into the API path below.
                playpath = json.getString("url");

                if (json.has("headers")) {
                    JSONObject headers = json.getJSONObject("headers");
                    results.put("headers", AppUtils.toQueryString(headers));
                }
            } else {
                playpath = playpathJson;
            }

            // Fetch token from Twitch API
            HttpHelper httpHelper = new HttpHelper();
            // Lowercased with Locale.US so the result does not depend on the device locale;
            // MyChannel becomes mychannel.
            String encodedPlaypath = URLEncoder.encode(playpath.toLowerCase(Locale.US), "UTF-8");
            String json = httpHelper.performGet(
                String.format("https://api.twitch.tv/api/channels/%s/access_token",
                    encodedPlaypath)
            );

            // No result is stored when the API returns no body.
            if (json == null) return null;

            JSONObject res = new JSONObject(json);

            // A reply without token leaves no result; sig is used unencoded while token is
            // URL-encoded.
            if (res.has("token")) {
                String sig = res.getString("sig");
                String token = URLEncoder.encode(res.getString("token"), "UTF-8");

                results.put("result", String.format(
                    "https://%s/api/channel/hls/%s.m3u8?token=%s&sig=%s",
                    "usher.justin.tv", encodedPlaypath, token, sig
                ));
            }

        } catch (Exception e) {
            // Ignore
        }

        return results.containsKey("result") ? results : null;
    }

    @Override
    public void release() {
        // No resources to clean up
    }
}
