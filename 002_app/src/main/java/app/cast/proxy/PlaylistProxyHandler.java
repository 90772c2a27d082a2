/*
 * Serves a playlist through the local server. It fetches the remote playlist as text with Ion and
 * rewrites each .m4a and .m4v segment reference to a URL on this device's Wi-Fi address and server
 * port. It registers AudioProxyHandler and VideoProxyHandler routes that forward those segment
 * requests upstream, using a base URL taken from the stored uri. It then sends the rewritten text
 * with adjusted headers.
 */
package app.cast.proxy;

import android.net.Uri;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import app.eldabex.AppUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;


public class PlaylistProxyHandler implements HttpServerRequestCallback {
    public final HlsServer server;
    public final String url;
    public final Uri uri;

    public PlaylistProxyHandler(final HlsServer server, final String url, final Uri uri) {
        this.server = server;
        this.url = url;
        this.uri = uri;
    }

    @Override
    public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        final Ion httpClient = Ion.getDefault(this.server.context);
        final AsyncSSLSocketMiddleware settings = httpClient.getHttpClient().getSSLSocketMiddleware();
        settings.setSSLContext(null); // use default context
        settings.setHostnameVerifier(null); // use default verifier
        settings.setTrustManagers(null); // use default trust manager
        Builders.Any.B requestBuilder = httpClient.build(this.server.context).load(this.url);
        HlsServer.addCastHeaders(this.server, requestBuilder);
        // The playlist is fetched with caching off and redirects followed, and it is sent with the
        // server's userAgent.
        requestBuilder.noCache();

        Future<Response<String>> responseFuture;
        responseFuture = requestBuilder.followRedirect(true)
                .setLogging("HlsCast", 2).userAgent(this.server.userAgent).asString().withResponse();

        final FutureCallback<Response<String>> callback = new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                Response<String> reply = result;
                // A transport error and a missing body both end the reply with status 500 and no
                // content.
                if (e != null) {
                    response.code(500);
                    response.end();
                } else {
                    final HlsServer server = PlaylistProxyHandler.this.server;
                    final AsyncHttpServerResponse resp = response;
                    final Uri uri = PlaylistProxyHandler.this.uri;
                    String content = reply.getResult();
                    final HeadersResponse responseHeaders = reply.getHeaders();
                    if (content == null) {
                        resp.code(500);
                        resp.end();
                    } else {
                        // status summary is built but not used
                        new StringBuilder("response: ").append((responseHeaders != null) ? (Object) Integer.valueOf(responseHeaders.code()) : "null").append(" headers: ").append(reply.getHeaders().getHeaders()).toString();
                        // rewrite segment references to point at this proxy; the base URL is shared by both segment kinds
                        String baseUrl = null;
                        // Holds the names already rewritten. String.replace changes every
                        // occurrence at once, so replacing the same name a second time would wrap
                        // the rewritten URL again. The set is shared by both loops, so a name
                        // matched as m4a is not rewritten again as m4v.
                        final Set<String> rewritten = new HashSet<String>();
                        // The matcher scans the text as it was before any replacement, because
                        // reassigning content does not change the string the matcher holds. The
                        // m4v matcher, built later, sees the m4a rewrites.
                        final Matcher m4aMatcher = HlsServer.M4A_PATTERN.matcher(content);
                        while (m4aMatcher.find()) {
                            final String m4aFile = m4aMatcher.toMatchResult().group(1);
                            if (rewritten.add(m4aFile)) {
                                content = content.replace(m4aFile, String.format("http://%s:%s/m4a/%s", AppUtils.getWifiIp(server.context), server.port, m4aFile));
                            }
                            baseUrl = uri.toString().substring(0, uri.toString().lastIndexOf("/") + 1);
                            if (m4aFile.contains("../")) {
                                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                            }
                        }
                        // The pattern matches any path containing .m4a, and the audio handler
                        // prepends this base to the full request path.
                        server.router.addAction("GET", ".*\\.m4a.*", new AudioProxyHandler(server, baseUrl));
                        final Matcher m4vMatcher = HlsServer.M4V_PATTERN.matcher(content);
                        while (m4vMatcher.find()) {
                            final String m4vFile = m4vMatcher.toMatchResult().group(1);
                            if (rewritten.add(m4vFile)) {
                                content = content.replace(m4vFile, String.format("http://%s:%s/m4v/%s", AppUtils.getWifiIp(server.context), server.port, m4vFile));
                            }
                            // This is recomputed the same way as for audio, so VideoProxyHandler
                            // gets the value from the last m4v match. If nothing matches, it keeps
                            // whatever the audio loop left.
                            baseUrl = uri.toString().substring(0, uri.toString().lastIndexOf("/") + 1);
                            if (m4vFile.contains("../")) {
                                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                            }
                        }
                        server.router.addAction("GET", ".*\\.m4v.*", new VideoProxyHandler(server, baseUrl));
                        // Upstream headers are copied first and the ones below are then stripped.
                        // The body sent is the rewritten text, so the upstream length, encoding
                        // and transfer headers no longer describe it.
                        resp.getHeaders().addAll(reply.getHeaders().getHeaders());
                        final AsyncHttpServerResponse httpResponse = resp;
                        httpResponse.getHeaders().removeAll("Connection");
                        httpResponse.getHeaders().removeAll("Transfer-Encoding");
                        httpResponse.getHeaders().removeAll("Accept-Ranges");
                        httpResponse.getHeaders().removeAll("Content-Length");
                        httpResponse.getHeaders().removeAll("Content-Encoding");
                        httpResponse.getHeaders().removeAll("X-XSS-Protection");
                        httpResponse.getHeaders().removeAll("X-Frame-Options");
                        httpResponse.getHeaders().removeAll("Referer");
                        httpResponse.getHeaders().removeAll("Origin");
                        httpResponse.getHeaders().set("Access-Control-Allow-Origin", "*");
                        // This runs after the removals, so no header it sets is stripped by them.
                        server.applyResponseHeaders(resp);
                        httpResponse.send(content);
                    }
                }
            }
        };
        responseFuture.setCallback(callback);
    }
}
