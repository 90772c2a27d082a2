/*
 * Runs a local HTTP server that stands between a remote HLS stream and receivers on the same
 * network, serving rewritten playlists and piping segments and keys from the upstream hosts. The
 * constructor starts the server on a free port, and makeHlsUrl hands out a local playlist URL.
 * When that URL is fetched, HlsRequestHandler downloads the upstream playlist through Ion, and
 * onPlaylistRequestCompleted rewrites its lines to further local URLs made by makeHlsUrl,
 * makeSegmentUrl and makeKeyUrl. Each such URL is a route added to router under a random name, and
 * its handler fetches the real URL only when the receiver asks for it. The header map set by
 * parseHeaders goes on every outgoing request here and on every rewritten playlist reply.
 */
package app.cast.proxy;

import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import app.eldabex.AppUtils;
import app.eldabex.LockHolder;
import app.config.AppInfo;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HlsServer {

    public static final String TAG = "c.e.d.b";

    /**
     * Matches a whole line that starts with a slash, that is, a path from the host root; MULTILINE
     * makes ^ and $ bind to each line rather than to the whole text.
     */
    public static final Pattern ROOT_PATTERN = Pattern.compile("^/.*?$", Pattern.MULTILINE);
    /**
     * Matches a line that does not start with #, contains .m3u8 and does not end in .ts, so nested
     * playlist lines match while tag lines and segment lines do not.
     */
    public static final Pattern M3U8_PATTERN = Pattern.compile("^(?!#).*?\\.m3u8.*(?<!\\.ts)$", Pattern.MULTILINE);
    /**
     * Matches any whole line that contains .ts anywhere in it.
     */
    public static final Pattern TS_PATTERN = Pattern.compile("^.*?\\.ts.*$", Pattern.MULTILINE);
    /**
     * These two capture a double-quoted value containing .m4a or .m4v respectively.
     */
    public static final Pattern M4A_PATTERN = Pattern.compile("\"(.*?\\.m4a.*)\"", Pattern.MULTILINE);
    public static final Pattern M4V_PATTERN = Pattern.compile("\"(.*?\\.m4v.*)\"", Pattern.MULTILINE);
    /**
     * Group 1 is the value of the URI attribute on an #EXT-X-KEY tag line.
     */
    public static final Pattern KEY_URI_PATTERN = Pattern.compile("^#EXT-X-KEY.*URI=\"(.*?)\"", Pattern.MULTILINE);
    /**
     * Matches from CODECS=" through the digits of an avc1 entry whose next number is 100; the rest
     * of the attribute is not part of the match.
     */
    public static final Pattern CODECS_PATTERN = Pattern.compile("CODECS=\"avc1.100.([0-9]*)", Pattern.MULTILINE);

    /**
     * Read once when the class loads; each new server starts with it as its userAgent.
     */
    public static final String defaultUserAgent = AppInfo.getUserAgent();

    public Context context;
    public LockHolder lockHolder;
    public AsyncServer asyncServer;
    public AsyncHttpClient httpClient;
    public AsyncHttpServer router;

    /**
     * Holds cachePath, a separator and a %s slot; SegmentHandler and KeyHandler fill the slot with
     * a name to get a file path, e.g. cache dir /c gives /c/%s, and name a.ts then gives /c/a.ts.
     */
    public String cachePathTemplate;

    /**
     * TLS context built from trustAllManagers; it is also handed to the shared Ion client before
     * each playlist fetch.
     */
    public SSLContext sslContext;

    /**
     * Local port the system picked at listen time; part of every local URL handed out.
     */
    public int port;

    /**
     * Sent as User-Agent on playlist fetches; parseHeaders replaces it when the header map has a
     * User-Agent entry.
     */
    public String userAgent;
    /**
     * Extra header name and value pairs, null until parseHeaders runs; while null, no extra
     * headers are added anywhere.
     */
    public Map<String, String> headers;

    // Local URLs already made, by upstream URL, so each refresh of a live playlist reuses them
    private final Map<String, String> segmentUrls = new HashMap<String, String>();
    private final Map<String, String> keyUrls = new HashMap<String, String>();

    /**
     * Filled by defaultTrustManagers with the platform's default trust managers; used by both this
     * server's client and Ion.
     */
    public TrustManager[] trustAllManagers = defaultTrustManagers();

    /**
     * Initialising the factory with a null KeyStore makes it use the system's default trust store;
     * if the algorithm or store is unavailable, it returns an empty array instead of throwing.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            return new TrustManager[0];
        }
    }

    /**
     * Sets up everything the routes rely on, so it must run before any make...Url call: it calls
     * lockHolder.acquireLocks, creates the shared event loop, the cache directory, the TLS
     * settings, the static asset route and the listening socket.
     */
    public HlsServer(final Context context, String cachePath) {
        this.context = context;
        this.lockHolder = new LockHolder();
        this.lockHolder.acquireLocks(context);
        // One event loop drives both the outgoing client and the local server.
        this.asyncServer = new AsyncServer(null);
        this.httpClient = new AsyncHttpClient(this.asyncServer);

        this.userAgent = defaultUserAgent;
        this.cachePathTemplate = String.format("%s%s%s",
                cachePath,
                File.separator,
                "%s");

        File path = new File(cachePath);

        if (!path.isDirectory() && !path.mkdirs()) {
            path.getAbsolutePath();
        }

        // If TLS setup throws, the exception is dropped and the client keeps its own SSL settings,
        // because the middleware calls after the failing line never run.
        try {
            this.sslContext = SSLContext.getInstance("TLS");
            this.sslContext.init(null, this.trustAllManagers, null);

            AsyncSSLSocketMiddleware asyncHttpClientSettings = this.httpClient.getSSLSocketMiddleware();
            asyncHttpClientSettings.setSSLContext(this.sslContext);
            asyncHttpClientSettings.setTrustManagers(this.trustAllManagers);
            asyncHttpClientSettings.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
        }

        this.router = new AsyncHttpServer();
        // Serves files from the app's assets under static/ for any path matching /static/.*?.
        this.router.directory(this.context, "/static/.*?", "static/");

        // Port 0 lets the system pick a free port; the chosen port is read back once and reused in
        // every URL.
        this.port = this.router.listen(this.asyncServer, 0).getLocalPort();
    }

    /**
     * Unlike makeSegmentUrl and makeKeyUrl, this keeps no cache: each call adds a new route with a
     * fresh random name, even for a URL seen before. The handler keeps both the text and the
     * parsed form of the URL, and the parsed form is the base for relative lines when the playlist
     * is rewritten.
     */
    public String makeHlsUrl(String uri) {
        final Uri orgUri = Uri.parse(uri);
        // A random UUID is made of hex digits and hyphens, which Uri.encode leaves as they are.
        final String relativePath = Uri.encode(UUID.randomUUID().toString());

        router.addAction("GET", "/hls/" + relativePath + ".m3u8", new HlsRequestHandler(HlsServer.this, uri, orgUri));

        String format = "http://%s:%s/hls/%s.m3u8";
        String result = String.format(format,
                AppUtils.getWifiIp(context),
                port,
                relativePath);

        return result;
    }

    /**
     * Returns the cached local URL when this upstream URL already has one, so a playlist fetched
     * again maps each segment to the same route and adds no duplicate. Otherwise it registers
     * /ts/<uuid>.ts, whose handler fetches the upstream URL only when the receiver requests it,
     * and records the new URL before returning it.
     */
    public final String makeSegmentUrl(String uri) {
        if (segmentUrls.containsKey(uri)) {
            return segmentUrls.get(uri);
        }
        final String relativePath = Uri.encode(UUID.randomUUID().toString());

        router.addAction("GET", "/ts/" + relativePath + ".ts", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                AsyncHttpGet httpRequest = new AsyncHttpGet(uri);
                // Asks upstream to close the connection after this one response.
                httpRequest.getHeaders().set(
                        "Connection",
                        "close");

                // Configured headers are applied after Connection, so a Connection entry in the
                // map replaces it.
                addRequestHeaders(HlsServer.this, httpRequest);


                httpClient.execute(httpRequest, new HttpConnectCallback() {
                    @Override
                    public void onConnectCompleted(Exception error, AsyncHttpResponse result) {
                        // A failed connect ends the reply with status 500 and no body.
                        if (error != null) {
                            response.code(500);
                            response.end();
                            return;
                        }
                        // These edits must come before proxy, which forwards result's status,
                        // headers and body to the receiver; the reply is marked as MPEG-TS and
                        // readable from any origin, whatever upstream sent.
                        AsyncHttpResponse output = result;
                        output.headers().removeAll("X-XSS-Protection");
                        output.headers().removeAll("X-Frame-Options");
                        output.headers().removeAll("Referer");
                        output.headers().removeAll("Origin");
                        output.headers().set("Access-Control-Allow-Origin", "*");
                        output.headers().set("Content-Type", "video/mp2t");

                        response.proxy(result);
                    }
                });
            }
        });

        String format = "http://%s:%s/ts/%s.ts";
        String result = String.format(format,
                AppUtils.getWifiIp(context),
                port,
                relativePath);
        segmentUrls.put(uri, result);

        return result;
    }

    /**
     * Works like makeSegmentUrl but for encryption key URLs: results are cached per upstream URL,
     * the route is /key/<uuid>.key, and the body is piped from upstream on request.
     */
    public final String makeKeyUrl(String uri) {
        if (keyUrls.containsKey(uri)) {
            return keyUrls.get(uri);
        }
        final String relativePath = Uri.encode(UUID.randomUUID().toString());

        router.addAction("GET", "/key/" + relativePath + ".key", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                AsyncHttpGet httpRequest = new AsyncHttpGet(uri);
                httpRequest.getHeaders().set(
                        "Connection",
                        "close");
                addRequestHeaders(HlsServer.this, httpRequest);

                httpClient.execute(httpRequest, new HttpConnectCallback() {
                    @Override
                    public void onConnectCompleted(Exception error, AsyncHttpResponse result) {
                        if (error != null) {
                            response.code(500);
                            response.end();
                            return;
                        }
                        AsyncHttpResponse output = result;
                        output.headers().removeAll("X-XSS-Protection");
                        output.headers().removeAll("X-Frame-Options");
                        output.headers().removeAll("Referer");
                        output.headers().removeAll("Origin");
                        output.headers().set("Access-Control-Allow-Origin", "*");
                        output.headers().set("Content-Type", "plain/text key");

                        response.proxy(result);
                    }
                });
            }
        });

        String format = "http://%s:%s/key/%s.key";
        String result = String.format(format,
                AppUtils.getWifiIp(context),
                port,
                relativePath);
        keyUrls.put(uri, result);

        return result;
    }

    /**
     * Copies each configured header onto a playlist reply with newlines removed; set replaces
     * existing values, so these override any upstream or CORS header of the same name.
     */
    public final void applyResponseHeaders(AsyncHttpServerResponse response) {
        if (headers != null) {

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String value = stripNewlines(entry.getValue());
                response.getHeaders().set(
                        entry.getKey(),
                        value);
            }
        }
    }

    /**
     * Static form that takes the server explicitly, used for the AsyncHttpGet requests behind the
     * segment, key and video routes; it does nothing while the map is null.
     */
    public static void addRequestHeaders(HlsServer owner, AsyncHttpGet httpRequest) {
        if (owner.headers != null) {

            for (Map.Entry<String, String> entry : owner.headers.entrySet()) {
                String value = owner.stripNewlines(entry.getValue());
                httpRequest.getHeaders().set(entry.getKey(), value);
            }
        }
    }

    /**
     * The same copy, for the Ion request builders used in playlist fetches.
     */
    public static void addCastHeaders(HlsServer owner, Builders.Any.B request) {
        if (owner.headers != null) {

            for (Map.Entry<String, String> entry : owner.headers.entrySet()) {
                String value = owner.stripNewlines(entry.getValue());
                request.setHeader(entry.getKey(), value);
            }
        }
    }

    /**
     * Removes every CR and LF so that a value stays on a single header line; in must not be null.
     */
    public final String stripNewlines(String in) {
        return in.replace("\n", "").replace("\r", "");
    }

    /**
     * Replaces the whole header map with AppUtils.parseQuery's result for config; a User-Agent
     * entry there also becomes userAgent, which is otherwise left unchanged.
     */
    public void parseHeaders(String config) {
        headers = AppUtils.parseQuery(config);
        if (headers.containsKey("User-Agent")) {
            userAgent = headers.get("User-Agent");
        }
    }

    /**
     * Route handler for one proxied playlist; each request to its route triggers a fresh upstream
     * fetch, so a live playlist is re-read every time the receiver polls it.
     */
    private class HlsRequestHandler implements HttpServerRequestCallback {

        private final HlsServer server;
        private final String url;
        private final Uri uri;

        public HlsRequestHandler(HlsServer server, String url, Uri uri) {
            this.server = server;
            this.url = url;
            this.uri = uri;
        }

        @Override
        public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {

            // Ion.getDefault returns a shared instance, so these TLS settings apply to every
            // request made through it, not only this one.
            Ion ion = Ion.getDefault(server.context);
            AsyncSSLSocketMiddleware asyncHttpClientSettings = ion.getHttpClient().getSSLSocketMiddleware();
            asyncHttpClientSettings.setSSLContext(server.sslContext);
            asyncHttpClientSettings.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            asyncHttpClientSettings.setTrustManagers(server.trustAllManagers);

            LoadBuilder<Builders.Any.B> loadBuilder = ion.build(server.context);
            Builders.Any.B hlsRequest = loadBuilder.load(url);

            // Configured headers go on first; the userAgent call below then sets User-Agent
            // itself.
            addCastHeaders(server, hlsRequest);

            // Skips Ion's cache so each fetch sees the current playlist.
            hlsRequest.noCache();

            // withResponse keeps the upstream headers alongside the text; they are copied onto the
            // reply later.
            Future<Response<String>> future = hlsRequest
                    .followRedirect(true)
                    .setLogging("HlsCast", 2)
                    .userAgent(server.userAgent)
                    .asString()
                    .withResponse();
            future.setCallback(new HlsPlaylistCallback(this, response));
        }

        /**
         * Turns the fetch outcome into a reply: 500 on failure, otherwise it passes the text, the
         * upstream headers and the handler's parsed URL to onPlaylistRequestCompleted.
         */
        private class HlsPlaylistCallback implements FutureCallback<Response<String>> {

            private final HlsRequestHandler requestHandler;
            private final AsyncHttpServerResponse response;

            public HlsPlaylistCallback(HlsRequestHandler hlsRequestHandler, AsyncHttpServerResponse response) {
                this.requestHandler = hlsRequestHandler;
                this.response = response;
            }

            @Override
            public void onCompleted(Exception ex, Response<String> result) {
                if (ex != null) {
                    AsyncHttpServerResponse output = response;
                    output.code(500);
                    output.end();
                    return;
                }
                HlsServer.this.onPlaylistRequestCompleted(requestHandler, response, this.requestHandler.uri, result.getHeaders(), result.getResult());
            }
        }
    }

    /**
     * Rewrites the playlist text in passes and then sends it. Each pass's matcher walks the text
     * as it stood when that pass began, while replace edits a new copy, so a pass never re-matches
     * its own output. Order matters: root-relative lines become absolute first, so the later
     * passes treat them like any full URL.
     */
    private void onPlaylistRequestCompleted(HlsRequestHandler request, AsyncHttpServerResponse response, Uri uri,
                                            HeadersResponse rawResponse, String playlist) {
        // A null body counts as a failure: status 500 and no body.
        if (playlist == null) {
            AsyncHttpServerResponse output = response;
            output.code(500);
            output.end();
            return;
        }

        // Each replace rewrites every occurrence, so a repeated line is rewritten only once.
        final Set<String> rewritten = new HashSet<String>();
        Matcher matcher = ROOT_PATTERN.matcher(playlist);
        while (matcher.find()) {
            String line = matcher.toMatchResult().group();
            Uri mediaUri = uri.buildUpon().encodedPath(line).build();

            if (rewritten.add(line)) {
                playlist = playlist.replace(line, mediaUri.toString());
            }
        }

        matcher = M3U8_PATTERN.matcher(playlist);
        while (matcher.find()) {
            String line = matcher.toMatchResult().group();
            String newLine;

            if (!URLUtil.isValidUrl(line)) {
                String replaceUri = uri.toString();
                replaceUri = replaceUri.substring(0, replaceUri.lastIndexOf('/') + 1);
                replaceUri += line;

                // The nested playlist gets its own local route, so it goes through this same
                // rewriting when the receiver fetches it.
                newLine = makeHlsUrl(replaceUri);
            }
            else {
                newLine = makeHlsUrl(line);
            }

            playlist = playlist.replace(line, newLine);
        }

        // Only the first 20 segments are proxied; the playlist is cut after the 20th one
        matcher = TS_PATTERN.matcher(playlist);
        String segmentUrl = null;
        int segmentCount = 0;
        while (matcher.find() && segmentCount < 20) {
            String line = matcher.toMatchResult().group();
            try {
                // new URL(base, line) resolves relative and absolute lines alike; a line it cannot
                // parse is left as it is and does not count toward the limit.
                segmentUrl = makeSegmentUrl(new URL(new URL(uri.toString()), line).toString());
                playlist = playlist.replace(line, segmentUrl);
                segmentCount++;
            } catch (MalformedURLException e) {
            }
            // Cuts the text one character past the 20th local URL, keeping its line break and
            // dropping every later line; e.g. a 40-character URL at index 500 keeps characters 0
            // to 540. Math.min covers a URL that ends the text with no line break.
            if (segmentCount == 20) {
                int index = playlist.indexOf(segmentUrl);
                playlist = playlist.substring(0, Math.min(segmentUrl.length() + index + 1, playlist.length()));
            }
        }

        // Runs on the cut text, so keys that appeared only after the cut are gone; only the URI
        // value is replaced, and the rest of the tag line stays.
        matcher = KEY_URI_PATTERN.matcher(playlist);
        while (matcher.find()) {
            String keyUri = matcher.toMatchResult().group(1);
            try {
                playlist = playlist.replace(keyUri, makeKeyUrl(new URL(new URL(uri.toString()), keyUri).toString()));
            } catch (MalformedURLException e) {
            }
        }

        // Replace avc1.100 codec strings with avc1.66.30
        matcher = CODECS_PATTERN.matcher(playlist);
        while (matcher.find()) {
            // group(0) runs from CODECS=" to the last digit, so only that prefix changes:
            // CODECS="avc1.100.40,mp4a.40.2" becomes CODECS="avc1.66.30,mp4a.40.2".
            playlist = playlist.replace(matcher.toMatchResult().group(0), "CODECS=\"avc1.66.30");
        }

        AsyncHttpServerResponse output = response;
        // Starts from the upstream headers, then drops those that describe the upstream bytes or
        // connection, because the body sent is the rewritten text with its own length.
        output.getHeaders().addAll(rawResponse.getHeaders());
        output.getHeaders().removeAll("Connection");
        output.getHeaders().removeAll("Transfer-Encoding");
        output.getHeaders().removeAll("Accept-Ranges");
        output.getHeaders().removeAll("Content-Length");
        output.getHeaders().removeAll("Content-Encoding");

        output.getHeaders().removeAll("X-XSS-Protection");
        output.getHeaders().removeAll("X-Frame-Options");
        output.getHeaders().removeAll("Referer");
        output.getHeaders().removeAll("Origin");
        output.getHeaders().set("Access-Control-Allow-Origin", "*");

        // Runs last so that configured headers win over everything set above.
        applyResponseHeaders(response);

        output.send(playlist);
    }

}
