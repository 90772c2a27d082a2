/*
 * Resolves a DASH manifest address from a JSON descriptor. It moves a user_agent header into
 * User-Agent, has the StreamResolver load the page, then returns the first capture of a
 * caller-given regex or the whole match of the first fallback pattern. There is no primary-pattern
 * pass, no eval short-cut and no use of the raw page as a last resort, so an unmatched page yields
 * null. release destroys the engine and clears it.
 */
package app.extractor;

import android.content.Context;

import com.sydavel.utils.HttpHelper;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.UrlPatterns;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolver for DASH/MPD streams.
 * Loads the page with a StreamResolver and extracts the mpd URL from its content.
 */
public class MpdResolver extends BaseExtractor {

    /**
     * Set to null by release; resolve assumes it is still present.
     */
    public StreamResolver engine;

    public MpdResolver(Context context) {
        super(context);
        this.engine = new StreamResolver(context);
    }

    @Override
    public HashMap<String, String> resolve(String playpathJson, boolean useProxy) {
        try {
            JSONObject json = new JSONObject(playpathJson);
            String url = json.getString("url");
            String referer = json.getString("referer");
            String userAgent = app.config.AppInfo.getUserAgent();

            String pattern = json.has("pattern")
                ? json.getString("pattern") : null;
            String javascript = json.has("javascript")
                ? json.getString("javascript") : null;
            // Here eval only configures the loader; no eval value changes how the result is
            // picked.
            int eval = json.has("eval") ? json.getInt("eval") : 0;
            int delay = json.has("delay") ? json.getInt("delay") : 0;
            int waitTime = json.has("wait_time") ? json.getInt("wait_time") : 0;

            // Handle headers
            if (json.has("headers")) {
                JSONObject headers = json.getJSONObject("headers");
                // user_agent overrides the default and is renamed so it is sent as User-Agent.
                if (headers.has("user_agent")) {
                    userAgent = headers.getString("user_agent");
                    headers.remove("user_agent");
                }
                headers.put("User-Agent", userAgent);
                results.put("headers", app.eldabex.AppUtils.toQueryString(headers));
            }

            // Load the page content
            String html = engine.resolve(url, referer, userAgent, pattern, javascript, eval, delay, waitTime);

            // Try custom regex first
            if (json.has("regex")) {
                Matcher m = Pattern.compile(json.getString("regex")).matcher(html);
                if (m.find()) {
                    // group(1) can be null when the group did not take part; that null is still
                    // stored and the map returned, and no backslashes are removed.
                    String res = m.group(1);
                    results.put("result", res);
                    return results;
                }
            }

            // Try fallback patterns
            for (Pattern p : UrlPatterns.FALLBACK_PATTERNS) {
                Matcher m = p.matcher(html);
                if (m.find()) {
                    // Whole match of the first matching fallback pattern, in list order.
                    String res = m.group();
                    results.put("result", res);
                    return results;
                }
            }

        } catch (JSONException | HttpHelper.NetworkException e) {
        }

        // JSON and network errors fall through to this check and leave no result.
        return results.containsKey("result") ? results : null;
    }

    @Override
    public void release() {
        if (engine != null) {
            engine.engine.destroy();
            engine = null;
        }
    }
}
