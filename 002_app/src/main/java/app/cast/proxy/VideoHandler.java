/*
 * Serves one video source as MP4, either by piping it from a remote URL or by sending a local
 * file. URLUtil.isValidUrl decides which: a URL it accepts is fetched through the server's shared
 * client with the configured headers, and anything else is used as a file path.
 */
package app.cast.proxy;

import android.webkit.URLUtil;

import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;

public class VideoHandler implements HttpServerRequestCallback {

    public final HlsServer server;
    public final String source;

    public VideoHandler(HlsServer server, String source) {
        this.server = server;
        this.source = source;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (URLUtil.isValidUrl(source)) {
            AsyncHttpGet httpRequest = new AsyncHttpGet(source);
            httpRequest.getHeaders().set(
                    "Connection",
                    "close");

            // Connection is set first, so a Connection entry in the configured headers replaces
            // it.
            HlsServer.addRequestHeaders(server, httpRequest);
            server.httpClient.execute(httpRequest, new HttpConnectCallback() {
                @Override
                public void onConnectCompleted(Exception error, AsyncHttpResponse result) {
                    // A failed upstream connect gets status 502, unlike the 500 used by the
                    // segment and key routes.
                    if (error != null) {
                        response.code(502);
                        response.end();
                        return;
                    }
                    // These are set on the upstream headers because proxy forwards result's
                    // status, headers and body, so the reply is marked video/mp4 whatever upstream
                    // sent.
                    AsyncHttpResponse output = result;
                    output.headers().set("Access-Control-Allow-Origin", "*");
                    output.headers().set("Content-Type", "video/mp4");

                    response.proxy(result);
                }
            });

        } else {
            // The source is taken as a path as given; the status and headers are set before the
            // file is sent.
            File file = new File(source);

            response.code(200);
            response.getHeaders().set("Content-Type", "video/mp4");
            response.getHeaders().set("Access-Control-Allow-Origin", "*");

            response.sendFile(file);
        }
    }
}
