/*
 * Resolves an HLS stream address from a JSON play descriptor. It reads the page address, referer
 * and optional loading settings, lets the StreamResolver held in engine load the page, then
 * searches the loaded text for a URL. The search order is a caller-given regex, then the shared
 * primary patterns, then the fallback patterns, and finally the raw loaded text itself; eval modes
 * 3 and 4 skip the shared patterns. Header and option strings go into the inherited results map
 * before loading, so they travel with whatever result is found. release destroys the engine and
 * clears it, so resolve must not be called after it.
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
 * Resolver for M3U8/HLS streams.
 * Loads the page with a StreamResolver and extracts the m3u8 URL from its content.
 */
public class M3u8Resolver extends BaseExtractor {

    /**
     * Created in the constructor and set to null by release; resolve uses it without a null check.
     */
    public StreamResolver engine;

    public M3u8Resolver(Context context) {
        super(context);
        this.engine = new StreamResolver(context);
    }

    @Override
    public HashMap<String, String> resolve(String playpathJson, boolean useProxy) {
        try {
            JSONObject json = new JSONObject(playpathJson);
            String url = json.getString("url");
            String referer = json.getString("referer");
            // Default user agent, replaced by headers.user_agent when present; the final value is
            // both sent to the loader and echoed as the User-Agent header.
            String userAgent = app.config.AppInfo.getUserAgent();

            // Optional keys default to null or 0; getInt throws JSONException for a non-numeric
            // value, which ends resolution with null.
            String javascript = json.has("javascript") ? json.getString("javascript") : null;
            String pattern = json.has("pattern") ? json.getString("pattern") : null;
            int eval = json.has("eval") ? json.getInt("eval") : 0;
            int delay = json.has("delay") ? json.getInt("delay") : 0;
            int waitTime = json.has("wait_time") ? json.getInt("wait_time") : 0;

            // Handle headers
            if (json.has("headers")) {
                JSONObject headers = json.getJSONObject("headers");
                // The lowercase user_agent key is taken out so it is not sent under that name and
                // comes back as User-Agent below; for example, headers with user_agent X and
                // Origin Y yield a string built from Origin Y and User-Agent X.
                if (headers.has("user_agent")) {
                    userAgent = headers.getString("user_agent");
                    headers.remove("user_agent");
                }
                headers.put("User-Agent", userAgent);
                results.put("headers", app.eldabex.AppUtils.toQueryString(headers));
            }

            // Handle options
            if (json.has("options")) {
                JSONObject options = json.getJSONObject("options");
                results.put("options", app.eldabex.AppUtils.toQueryString(options));
            }

            // Load the page content
            String html = engine.resolve(url, referer, userAgent, pattern, javascript, eval, delay, waitTime);

            // Try custom regex first
            if (json.has("regex")) {
                // The custom regex needs a capture group, since only group(1) is read.
                Matcher m = Pattern.compile(json.getString("regex")).matcher(html);
                if (m.find()) {
                    // A group that did not take part in the match gives null, and then the shared
                    // patterns are tried instead.
                    String res = m.group(1);
                    if (res != null) {
                        res = res.replace("\\", "");
                        results.put("result", res);
                        return results;
                    }
                }
            }

            // Skip pattern matching for certain eval modes
            if (eval == 3 || eval == 4) {
                // In these modes the loader's return value is stored unchanged as the result.
                results.put("result", html);
                return results;
            }

            // Try primary patterns
            for (Pattern p : UrlPatterns.PRIMARY_PATTERNS) {
                Matcher m = p.matcher(html);
                if (m.find()) {
                    // The entire match is used, not a capture group.
                    String res = m.group();
                    results.put("result", res);
                    return results;
                }
            }

            // Try fallback patterns
            for (Pattern p : UrlPatterns.FALLBACK_PATTERNS) {
                Matcher m = p.matcher(html);
                if (m.find()) {
                    String res = m.group();
                    results.put("result", res);
                    return results;
                }
            }

            // Nothing matched: use the loaded content itself
            results.put("result", html);

        } catch (JSONException | HttpHelper.NetworkException e) {
            // A result stored before the failure is dropped so null is returned; headers or
            // options already put stay in results.
            results.remove("result");
        }

        // Null signals failure; otherwise the inherited map, shared by every call on this
        // instance, is returned.
        return results.containsKey("result") ? results : null;
    }

    @Override
    public void release() {
        // The null check makes a second release a no-op.
        if (engine != null) {
            engine.engine.destroy();
            engine = null;
        }
    }
}
