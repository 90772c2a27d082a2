/*
 * Serves a cached MPEG-TS segment whose file name is segmentName, resolved in the cache directory
 * through cachePathTemplate. A missing file gets status 500 with no body. Otherwise, status 200,
 * the video/mp2t type and an any-origin header are sent, followed by the file contents.
 */
package app.cast.proxy;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;

public class SegmentHandler implements HttpServerRequestCallback {

    public final HlsServer server;
    public final String segmentName;

    public SegmentHandler(HlsServer server, String segmentName) {
        this.server = server;
        this.segmentName = segmentName;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // E.g. template /c/%s with name a.ts gives /c/a.ts.
        File file = new File(String.format(server.cachePathTemplate, segmentName));

        if(!file.exists()){
            response.code(500);
            response.end();
        } else {
            response.code(200);
            response.getHeaders().set("Access-Control-Allow-Origin", "*");
            response.getHeaders().set("Content-Type", "video/mp2t");

            response.sendFile(file);
        }
    }
}
