/*
 * Builds a relay stream URL from a JSON descriptor, optionally asking a load balancer for the
 * server and its settings. Values are layered: descriptor keys with defaults first, then overrides
 * from the balancer reply. The host is swapped for a backup when a two-second TCP connect to the
 * chosen server and port fails. The mode value picks one of four URL shapes, two of which embed a
 * URL-safe base64 token built from a formatted string and an expiry in Unix seconds. Headers and
 * options go into the inherited results map, and the byte-array templates become strings through
 * bytesToString.
 */
package app.extractor;

import android.content.Context;

import com.sydavel.android.App;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;

import app.ads.AdManager;
import app.config.ApiConfig;
import app.config.AppInfo;
import app.eldabex.AppUtils;
import app.net.HttpClient;
import app.net.RequestException;
import app.util.ActivityLauncher;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolver that uses a load balancer server to distribute streams.
 * Supports various streaming modes and authentication.
 */
public class RelayerResolver extends BaseExtractor {

    // Default host, sent as referer to the load balancer
    public static final byte[] DEFAULT_HOST = "media-relay.example".getBytes();

    // Default signing pattern: password + expiry + dir + playpath
    public static final byte[] LIVE_APP = "%s%d/%s/%s".getBytes();

    // HTTP protocol default
    public static final byte[] HTTP = "http".getBytes();

    // Default app name
    public static final byte[] LIVE = "live".getBytes();

    // URL format: protocol://host/path
    public static final byte[] URL_FORMAT = "%s://%s/%s".getBytes();

    // URL format with port: protocol://host:port/app/signature/expiry/playpath
    public static final byte[] URL_PORT_FORMAT = "%s://%s:%d/%s/%s/%d/%s".getBytes();

    // Full URL format: protocol://host/app/stream?st=signature&e=timestamp
    public static final byte[] FULL_URL_FORMAT = "%s://%s/%s/%s?st=%s&e=%d".getBytes();

    public RelayerResolver(Context context) {
        super(context);
    }

    /**
     * Convert byte array to String.
     */
    public static String bytesToString(byte[] bytes) {
        // Uses the platform default charset; the templates shown are ASCII.
        return new String(bytes);
    }

    /**
     * Fetch server info from load balancer API.
     * 
     * @param loadBalancerUrl the load balancer endpoint
     * @param playpath the stream path
     * @param title the stream title
     * @param isCasting whether casting to device
     * @return JSONObject with server details or null
     */
    public final JSONObject fetchServerInfo(String loadBalancerUrl, String playpath, 
                                       String title, boolean isCasting) {
        // Any IO, request or JSON parse error returns null, which resolve treats as having no
        // balancer data.
        try {
            HttpClient client = HttpClient.createWithToken();
            java.util.HashMap<String, String> params = new java.util.HashMap<>();
            // The referer field is always the fixed DEFAULT_HOST, never a page referer.
            params.put("referer", new String(DEFAULT_HOST));
            params.put("playpath", playpath);
            params.put("casting", String.valueOf(isCasting));
            params.put("name", title);
            params.put("wifi", String.valueOf(
                ActivityLauncher.isOnWifi(context)));
            // peer is the inverse of adsEnabled: true when ads are off.
            params.put("peer", String.valueOf(
                !AdManager.getInstance().adsEnabled));

            String responseBody = client.performPost(loadBalancerUrl, params).getText();
            return new JSONObject(responseBody);
        } catch (JSONException | RequestException | IOException e) {
            // Ignore errors
        }
        return null;
    }

    @Override
    public HashMap<String, String> resolve(String playpathJson, boolean useProxy) {
        try {
            JSONObject json = new JSONObject(playpathJson);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", AppInfo.getUserAgent());
            headers.put("X-Requested-With", App.getVersionName());

            // Extract parameters with defaults
            String server = json.has("server") ? json.getString("server") : null;
            String playpath = json.has("playpath") 
                ? json.getString("playpath") : null;
            String title = json.has("name") ? json.getString("name") : null;
            String dir = json.has("dir") ? json.getString("dir") : null;
            // app defaults to live, protocol to http and pattern to the password, expiry, dir and
            // playpath template.
            String app = json.has("app") ? json.getString("app") : bytesToString(LIVE);
            String protocol = json.has("protocol") 
                ? json.getString("protocol") : bytesToString(HTTP);
            String pattern = json.has("pattern") 
                ? json.getString("pattern") : bytesToString(LIVE_APP);
            String replace = json.has("replace") ? json.getString("replace") : null;
            String password = json.has("password") ? json.getString("password") : null;
            String netgroup = json.has("netgroup") ? json.getString("netgroup") : null;
            String fallbackUrl = json.has("fallbackUrl") ? json.getString("fallbackUrl") : null;
            // port defaults to 80 and is used only by the reachability check and the mode 4 URL.
            int port = json.has("port") ? json.getInt("port") : 80;
            // Mode defaults to 2, the plain host/path URL with fallback options.
            int eval = json.has("mode") ? json.getInt("mode") : 2;
            boolean loadBalancer = json.has("load_balancer") ? json.getBoolean("load_balancer") : false;
            // expiration_time is a seconds offset added to the current Unix time; with 3600 at now
            // 1000, epoch becomes 4600.
            long expirationTime = json.has("expiration_time") ? json.getLong("expiration_time") : 0;
            long now = System.currentTimeMillis() / 1000;
            long epoch = now + expirationTime;

            // Optional parameters
            String loadBalancerUrl = json.has("load_balancer_url") 
                ? json.getString("load_balancer_url") 
                : ApiConfig.decode(ApiConfig.LOAD_BALANCER_URL);
            String fallbackServer = null;
            String fallbackTimeout = null;
            JSONObject jsonObj = null;

            // Fetch from balancer if enabled
            if (loadBalancer || useProxy) {
                jsonObj = fetchServerInfo(loadBalancerUrl, playpath, title, useProxy);
                if (jsonObj != null) {
                    // server is required in a balancer reply; without it getString throws and
                    // resolution ends with no result.
                    server = jsonObj.getString("server");
                    if (jsonObj.has("fallbackServer")) {
                        fallbackServer = jsonObj.getString("fallbackServer");
                    }
                    if (jsonObj.has("fallbackTimeout")) {
                        fallbackTimeout = jsonObj.getString("fallbackTimeout");
                    }
                    if (jsonObj.has("port")) {
                        port = jsonObj.getInt("port");
                    }

                    // Check if server is reachable, use backup if not
                    if (!isReachable(server, port)) {
                        if (jsonObj.has("backupServer")) {
                            server = jsonObj.getString("backupServer");
                        }
                        if (jsonObj.has("backupFallbackServer")) {
                            fallbackServer = jsonObj.getString("backupFallbackServer");
                        }
                    }
                }
            }

            // Stays null without a balancer reply; only the mode 4 template receives it.
            String ip = null;

            // Process JSON params
            if (jsonObj != null) {
                if (jsonObj.has("referer")) {
                    headers.put("Referer", jsonObj.getString("referer"));
                }
                if (jsonObj.has("cookie")) {
                    headers.put("Cookie", jsonObj.getString("cookie"));
                }
                if (jsonObj.has("ip")) {
                    ip = jsonObj.getString("ip");
                    headers.put("X-Real-IP", ip);
                }
                if (jsonObj.has("epoch")) {
                    // A balancer epoch replaces local time as the base, still adding the
                    // descriptor's expiration_time; mode 4 later recomputes epoch from local time
                    // and the possibly updated offset.
                    epoch = jsonObj.getLong("epoch") + expirationTime;
                }
                if (jsonObj.has("mode")) {
                    eval = jsonObj.getInt("mode");
                }
                if (jsonObj.has("dir")) {
                    dir = jsonObj.getString("dir");
                }
                if (jsonObj.has("playpath")) {
                    playpath = jsonObj.getString("playpath");
                }
                if (jsonObj.has("password")) {
                    password = jsonObj.getString("password");
                }
                if (jsonObj.has("app")) {
                    app = jsonObj.getString("app");
                }
                if (jsonObj.has("protocol")) {
                    protocol = jsonObj.getString("protocol");
                }
                if (jsonObj.has("expiration_time")) {
                    expirationTime = jsonObj.getLong("expiration_time");
                }
                if (jsonObj.has("pattern")) {
                    pattern = jsonObj.getString("pattern");
                }
                if (jsonObj.has("mode")) {
                    eval = jsonObj.getInt("mode");
                }

                // Built after all overrides, so Referer, Cookie and X-Real-IP are included when
                // the reply gave them.
                results.put("headers", AppUtils.buildQuery(headers));
            }

            String result = null;

            // Build result URL based on mode
            switch (eval) {
                case 2:
                    // Mode 2: Plain URL format
                    byte[] urlFormat = URL_FORMAT;
                    String base = bytesToString(urlFormat);
                    String extra = null;
                    HashMap<String, String> options = new HashMap<>();

                    if (fallbackServer != null) {
                        extra = String.format(Locale.US, bytesToString(urlFormat), 
                            protocol, fallbackServer, fallbackUrl);
                    } else {
                        extra = String.format(Locale.US, bytesToString(urlFormat), 
                            protocol, server, fallbackUrl);
                    }

                    if (fallbackTimeout != null) {
                        options.put("fallbacktimeout", fallbackTimeout);
                    }
                    options.put("fallbackurl", extra);
                    // netgroup is put even when the descriptor gave none.
                    options.put("netgroup", netgroup);
                    results.put("options", AppUtils.buildQuery(options));

                    result = String.format(Locale.US, base, protocol, server, playpath);
                    break;

                // Only the fallback address is returned, with no options; a missing fallbackUrl is
                // formatted as the text null.
                case 3:
                    // Mode 3: Simple fallback
                    if (fallbackServer != null) {
                        result = String.format(Locale.US, bytesToString(URL_FORMAT),
                            protocol, fallbackServer, fallbackUrl);
                    } else {
                        result = String.format(Locale.US, bytesToString(URL_FORMAT),
                            protocol, server, fallbackUrl);
                    }
                    break;

                case 4:
                    // Mode 4: Authenticated URL with custom format
                    epoch = now + expirationTime;
                    // A pattern used with this mode receives password, ip, epoch, dir and playpath
                    // in that order.
                    String base64Path = ActivityLauncher.base64Encode(
                        String.format(Locale.US, pattern, password, ip,
                            epoch, dir, playpath)
                    );
                    if (base64Path != null) {
                        // Converts standard base64 to the URL-safe alphabet and drops padding:
                        // a+b/c= becomes a-b_c.
                        base64Path = base64Path.replace("+", "-").replace("/", "_").replace("=", "");
                    }
                    result = String.format(Locale.US, 
                        bytesToString(URL_PORT_FORMAT),
                        protocol, server, port, app, base64Path, epoch, playpath);
                    break;

                case 0:
                default:
                    // Default mode with full URL
                    String formatted = String.format(Locale.US, pattern, password, epoch, dir, playpath);

                    // replace is cut from playpath only after the token text was built, so the
                    // token covers the full playpath while the URL carries the shortened one.
                    if (playpath != null && replace != null) {
                        playpath = playpath.replace(replace, "");
                    }

                    String encoded = ActivityLauncher.base64Encode(formatted);
                    if (encoded != null) {
                        encoded = encoded.replace("+", "-").replace("/", "_").replace("=", "");
                    }

                    result = String.format(Locale.US,
                        bytesToString(FULL_URL_FORMAT),
                        protocol, server, app, playpath, encoded, epoch);
                    break;
            }

            this.results.put("result", result);

        } catch (JSONException | NullPointerException e) {
            // Errors are discarded; a missing result makes the method return null.
            e.toString();
        }

        return this.results.containsKey("result") ? results : null;
    }

    /**
     * Check if a server is reachable.
     * 
     * @param host hostname or IP
     * @param port port number
     * @return true if reachable
     */
    public final boolean isReachable(String host, int port) {
        boolean reachable = false;
        Socket s = null;
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            s = new Socket();
            // Waits at most 2000 ms for the TCP connect; a completed connect alone counts as
            // reachable and nothing is sent.
            s.connect(socketAddress, 2000);
            reachable = true;
        } catch (IOException e) {
            // Not reachable
        } finally {
            try {
                if (s != null) {
                    // Closed in finally so neither outcome leaves the socket open.
                    s.close();
                }
            } catch (IOException ex) {
                // Ignore close errors
            }
        }
        return reachable;
    }

    @Override
    public void release() {
        // No persistent resources to clean up
    }
}
