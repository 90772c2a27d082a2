/*
 * Resolves a stream address in two steps through a remote API. It downloads the source page with a
 * desktop user agent and the given referer, posts that page and its address to the API, and acts
 * on the JSON reply. The reply carries one of four things: the URL itself, a script_command that
 * HtmlFetcher runs before the primary patterns are applied, RTMP parameters handed to
 * RtmpUrlBuilder, or a redirect that triggers a second post. Any headers in the final reply are
 * attached to the shared results map.
 */
package app.extractor;

import android.content.Context;

import com.sydavel.utils.HttpHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.ApiConfig;
import app.config.UrlPatterns;
import app.eldabex.HtmlFetcher;
import app.eldabex.RtmpUrlBuilder;
import app.net.HttpClient;
import app.net.RequestException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolver that uses an API server for m3u8 resolution.
 * This is a two-step process:
 * 1. Fetch the page HTML from the source
 * 2. Send HTML to the API which returns the stream URL or how to obtain it
 */
public class M3u8ServerResolver extends BaseExtractor {

    /**
     * Only release touches this; resolve fetches with HttpHelper and HtmlFetcher instead.
     */
    public StreamResolver engine;

    public M3u8ServerResolver(Context context) {
        super(context);
        this.engine = new StreamResolver(context);
    }

    /**
     * Post HTML data to the API server.
     */
    public final String postData(String targetUrl, String html) {
        // Form fields: data is the page body, url the address it came from.
        HashMap<String, String> params = new HashMap<>();
        params.put("data", html);
        params.put("url", targetUrl);

        String body = null;
        try {
            // A new client per call; IO and request errors are swallowed, so callers must handle a
            // null return.
            HttpClient client = HttpClient.createWithToken();
            body = client.performPost(new String(ApiConfig.API_URL), params).getText();
        } catch (IOException | RequestException e) {
            // Ignore - null is returned
        }

        return body;
    }

    @Override
    public HashMap<String, String> resolve(String playpathJson, boolean useProxy) {
        // A fresh fetcher per call, destroyed only on the script_command path.
        HtmlFetcher fetcher = new HtmlFetcher(context);
        HttpHelper httpHelper = new HttpHelper();

        try {
            JSONObject json = new JSONObject(playpathJson);
            String url = json.getString("url");
            String referer = json.getString("referer");

            // Only javascript, wait_time and delay are read from the descriptor; they reach the
            // fetcher only when the reply asks for a script.
            String javascript = json.has("javascript") ? json.getString("javascript") : null;
            int wait_time = json.has("wait_time") ? json.getInt("wait_time") : 0;
            int delay = json.has("delay") ? json.getInt("delay") : 0;

            String result;
            String html;

            // Step 1: Fetch the source page
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", app.config.AppInfo.getDesktopUserAgent());
            headers.put("Referer", referer);

            // No script runs for this first fetch; the raw body is posted on as is.
            html = httpHelper.performGet(url, headers);
            String data = postData(url, html);
            // A failed post ends resolution at once.
            if (data == null) return null;

            // Step 2: Parse response
            JSONObject jsonObj = new JSONObject(data);

            // Keys are checked in the order url, script_command, rtmpdump, redirect; a reply with
            // none of them stores no result, so null is returned unless results still holds one
            // from an earlier call on this instance.
            if (jsonObj.has("url")) {
                // Direct URL response
                results.put("result", jsonObj.getString("url"));

            } else if (jsonObj.has("script_command")) {
                // Need to run JavaScript
                html = fetcher.fetchHtml(
                    jsonObj.getString("script_command"),
                    javascript, null, null, delay, wait_time
                );
                // Destroyed right after the fetch and before matching, so the fetcher is never
                // reused.
                fetcher.destroy();

                // Try to extract URL from result
                for (Pattern p : UrlPatterns.PRIMARY_PATTERNS) {
                    // If no primary pattern matches, no result is stored; fallback patterns are
                    // not tried on this path.
                    Matcher m = p.matcher(html);
                    if (m.find()) {
                        results.put("result", m.group());
                        break;
                    }
                }

            } else if (jsonObj.has("rtmpdump")) {
                // RTMP stream
                RtmpUrlBuilder rtmpBuilder = new RtmpUrlBuilder();
                // The whole reply object goes to the builder, which reads its own keys.
                results.put("result", rtmpBuilder.buildRtmpUrl(jsonObj));

            } else if (jsonObj.has("redirect")) {
                // Redirect to another page
                String redirect = jsonObj.getString("redirect");
                jsonObj.getString("referer");

                if (jsonObj.has("eval")) {
                    jsonObj.getInt("eval");
                }

                // Ask the API again for the redirect target
                html = postData(redirect, data);
                // The second post sends the redirect address with the first reply body as data,
                // and its reply must contain url or a JSONException ends resolution.
                if (html == null) return null;
                // jsonObj is reassigned, so the headers check below reads the second reply.
                jsonObj = new JSONObject(html);
                result = jsonObj.getString("url");
                results.put("result", result);
            }

            // Handle headers if present
            if (jsonObj.has("headers")) {
                // Headers come from the API reply, not from the playpath JSON.
                JSONObject headersJson = jsonObj.getJSONObject("headers");
                results.put("headers", app.eldabex.AppUtils.toQueryString(headersJson));
            }

        } catch (JSONException | HttpHelper.NetworkException e) {
            // Errors are discarded; the outcome depends only on whether a result was stored.
            e.toString();
        }

        return results.containsKey("result") ? results : null;
    }

    @Override
    public void release() {
        // The null check keeps repeated release calls harmless.
        if (engine != null) {
            engine.engine.destroy();
            engine = null;
        }
    }
}
