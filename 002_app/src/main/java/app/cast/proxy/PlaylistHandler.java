/*
 * Proxies one remote playlist through the local server, fetching it again through Ion on each
 * request and rewriting segment and key references to local routes that serve files from the cache
 * directory. Segment lines route to SegmentHandler and key tags to KeyHandler. Each gets a random
 * id made once per distinct line and reused on later fetches, so repeated polling of a live
 * playlist adds no duplicate routes. Only the CORS header is set on the reply; upstream headers
 * are not copied.
 */
package app.cast.proxy;

import android.net.Uri;

import app.eldabex.AppUtils;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.future.ResponseFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PlaylistHandler implements HttpServerRequestCallback {

    public final HlsServer server;
    public final String playlist;
    // Route ids already made, by playlist line, so each refresh of a live playlist reuses them
    private final Map<String, String> segmentIds = new HashMap<String, String>();
    private final Map<String, String> keyIds = new HashMap<String, String>();

    public PlaylistHandler(HlsServer hlsServer, String playlist) {
        this.server = hlsServer;
        this.playlist = playlist;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest httpRequest, AsyncHttpServerResponse response) {
        // Ion.getDefault returns a shared instance, so the TLS settings below apply to all of its
        // requests.
        Ion castManager = Ion.getDefault(server.context);

        LoadBuilder<Builders.Any.B> loadBuilder = castManager.build(server.context);
        Builders.Any.B castRequest = loadBuilder.load(playlist);

        AsyncSSLSocketMiddleware asyncHttpClientSettings = castManager.getHttpClient().getSSLSocketMiddleware();
        asyncHttpClientSettings.setSSLContext(server.sslContext);
        asyncHttpClientSettings.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        asyncHttpClientSettings.setTrustManagers(server.trustAllManagers);

        HlsServer.addCastHeaders(server, castRequest);

        // There is no userAgent call here, so User-Agent comes from the configured headers or from
        // Ion itself.
        ResponseFuture<String> future = castRequest
                .noCache()
                .followRedirect(true)
                .setLogging("HlsCast", 2)
                .asString();

        FutureCallback<String> callback = new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception error, String data) {
                String playListText = data;
                if (error != null) {
                    response.code(500);
                    response.end();
                } else
                    onPlaylistReady(response, playListText);
            }
        };

        future.setCallback(callback);
    }

    /**
     * Null text ends the reply with status 500 and no body.
     */
    private void onPlaylistReady(AsyncHttpServerResponse response, String playListText) {
        if (playListText != null) {
            Matcher matcher = HlsServer.TS_PATTERN.matcher(playListText);
            while (matcher.find()) {
                String line = matcher.toMatchResult().group();
                // The whole line text, not a resolved URL, is both the map key and the name
                // SegmentHandler looks up in the cache directory.
                String id = segmentIds.containsKey(line) ? segmentIds.get(line) : Uri.encode(UUID.randomUUID().toString());

                // put returns null only the first time a line is stored, so each route is added
                // once.
                if (segmentIds.put(line, id) == null) {
                    server.router.addAction("GET", "/ts/" + id + ".ts", new SegmentHandler(server, line));
                }

                String newLine = String.format("http://%s:%s/ts/%s.ts",
                        AppUtils.getWifiIp(server.context),
                        server.port,
                        id);

                // replace changes every copy of the line, while the matcher still walks the
                // original text.
                playListText = playListText.replace(line, newLine);
            }

            matcher = HlsServer.KEY_URI_PATTERN.matcher(playListText);
            while (matcher.find()) {
                // group() is the whole match, from #EXT-X-KEY through the closing quote of URI, so
                // that whole text is the map key, the KeyHandler name and the text that gets
                // replaced.
                String line = matcher.toMatchResult().group();
                String id = keyIds.containsKey(line) ? keyIds.get(line) : Uri.encode(UUID.randomUUID().toString());

                if (keyIds.put(line, id) == null) {
                    server.router.addAction("GET", "/key/" + id + ".key", new KeyHandler(server, line));
                }

                String newLine = String.format("http://%s:%s/key/%s.key",
                        AppUtils.getWifiIp(server.context),
                        server.port,
                        id);

                playListText = playListText.replace(line, newLine);
            }

            response.getHeaders().set("Access-Control-Allow-Origin", "*");
            response.send(playListText);
        } else {
            response.code(500);
            response.end();
        }
    }
}
