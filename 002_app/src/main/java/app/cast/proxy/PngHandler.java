/*
 * Answers every request with the same PNG bytes, status 200 and a header allowing any origin; the
 * server argument is not kept.
 */
package app.cast.proxy;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

public class PngHandler implements HttpServerRequestCallback {

    public final byte[] pngBytes;

    public PngHandler(HlsServer server, byte[] pngBytes) {
        this.pngBytes = pngBytes;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        AsyncHttpServerResponse output = response;
        output.code(200);

        output.getHeaders().set("Access-Control-Allow-Origin", "*");

        // send with a content type writes the byte array as the whole body.
        output.send("image/png", pngBytes);
    }
}
