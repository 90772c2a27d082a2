/*
 * Relays one video segment request upstream: the stored base URL plus the incoming path is fetched
 * with the server's shared HTTP client. The upstream response is returned to the caller with some
 * headers removed, a wildcard CORS header and a fixed content type. PlaylistProxyHandler builds it
 * from the playlist location and routes paths containing .m4v to it.
 */
package app.cast.proxy;

import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

public class VideoProxyHandler implements HttpServerRequestCallback {
    public final HlsServer server;
    public final String base;

    public VideoProxyHandler(final HlsServer server, final String base) {
        this.server = server;
        this.base = base;
    }

    @Override
    public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        // The request path is appended unchanged, so base must already hold the scheme, host and
        // any directory prefix the upstream needs.
        final AsyncHttpGet req = new AsyncHttpGet(this.base + request.getPath());
        req.getHeaders().set("Connection", "close");
        HlsServer.addRequestHeaders(this.server, req);
        this.server.httpClient.execute(req, new HttpConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final AsyncHttpResponse upstream) {
                // On a failed upstream request the response is ended with an error status.
                if (ex != null) {
                    response.code(502);
                    response.end();
                    return;
                }
                final AsyncHttpResponse proxied = upstream;
                proxied.headers().removeAll("X-XSS-Protection");
                proxied.headers().removeAll("X-Frame-Options");
                proxied.headers().removeAll("Referer");
                proxied.headers().removeAll("Origin");
                proxied.headers().set("Access-Control-Allow-Origin", "*");
                // Content-Type is overwritten whatever the upstream sent, so every relayed body is
                // labelled as M4V video.
                proxied.headers().set("Content-Type", "video/x-m4v");
                response.proxy(upstream);
            }
        });
    }
}
