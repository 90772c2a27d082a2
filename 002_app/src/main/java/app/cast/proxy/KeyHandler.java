/*
 * Serves a cached key file named keyName from the server's cache directory, building the path
 * through cachePathTemplate; a missing file gets status 500 and an empty reply, and an existing
 * one gets 200 with the file streamed as the body.
 */
package app.cast.proxy;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;

public class KeyHandler implements HttpServerRequestCallback {

    public final HlsServer server;
    public final String keyName;

    public KeyHandler(HlsServer server, String keyName) {
        this.server = server;
        this.keyName = keyName;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        File file = new File(String.format(server.cachePathTemplate, keyName));

        if(!file.exists()){
            response.code(500);
            response.end();
        } else {
            response.code(200);
            response.getHeaders().set("Access-Control-Allow-Origin", "*");
            response.getHeaders().set("Content-Type", "plain/text key");

            response.sendFile(file);
        }
    }
}
