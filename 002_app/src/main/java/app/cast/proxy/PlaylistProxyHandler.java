package app.cast.proxy;

import android.net.Uri;

import c.d.a.n0.q;
import c.d.a.n0.s;
import c.d.a.o0.q0.m;
import c.d.a.o0.q0.o;
import c.d.a.o0.q0.t;
import c.d.a.o0.v;
import c.d.b.p;
import c.d.b.r;
import app.eldabex.AppUtils;

import java.util.regex.Matcher;


/**
 * Serves the upstream playlist with every matched segment reference rewritten to point at this
 * server's Wi-Fi address and port, and registers the routes that later fetch those segments.
 */
public class PlaylistProxyHandler implements t {
    public final HlsServer server;
    public final String url;
    public final Uri uri;

    public PlaylistProxyHandler(final HlsServer server, final String url, final Uri uri) {
        this.server = server;
        this.url = url;
        this.uri = uri;
    }

    @Override
    public void a(final m request, final o response) {
        final c.d.b.f_2 httpClient = c.d.b.f_2.c(this.server.context);
        final v settings = httpClient.a_4.b;
        settings.h = null; // use default context
        settings.j = null; // use default verifier
        settings.i = null; // use default trust manager
        p requestBuilder = (p) httpClient.b(this.server.context);
        requestBuilder.j(this.url);
        HlsServer.addRequestHeaders(this.server, requestBuilder);
        requestBuilder.e();

        c.d.a.n0.p request2;
        request2 = ((p.a) ((c.d.b.v.a) ((c.d.b.v.a) ((c.d.b.v.a) ((c.d.b.v.a) requestBuilder).a(true))
                .c("HlsCast", 2)).b(this.server.userAgent)).d()).x();

        final q callback = new q() {
            @Override
            public void onCompleted(Exception e, Object result) {
                r reply = (r) result;
                // A failed fetch answers 500 and closes the response, so the client is not left
                // waiting for a body.
                if (e != null) {
                    ((c.d.a.o0.q0.p) response).i = 500;
                    ((c.d.a.o0.q0.p) response).c();
                } else {
                    final HlsServer server = PlaylistProxyHandler.this.server;
                    final o resp = response;
                    final Uri uri = PlaylistProxyHandler.this.uri;
                    String content = (String) reply.a;
                    final c.d.b.e_2 responseHeaders = reply.b;
                    // A reply with no body text is treated like a failed fetch.
                    if (content == null) {
                        ((c.d.a.o0.q0.p) resp).i = 500;
                        ((c.d.a.o0.q0.p) resp).c();
                    } else {
                        // status summary is built but not used
                        new StringBuilder("response: ").append((responseHeaders != null) ? (Object) Integer.valueOf(responseHeaders.b) : "null").append(" headers: ").append(reply.b.a).toString();
                        // rewrite segment references to point at this proxy; the base URL is shared by both segment kinds
                        String baseUrl = null;
                        // The matcher stays bound to the original text, so reassigning content
                        // inside the loop does not disturb the scan. Each replace rewrites every
                        // occurrence of the match, not just the one found.
                        final Matcher m4aMatcher = HlsServer.M4A_PATTERN.matcher(content);
                        while (m4aMatcher.find()) {
                            final String m4aFile = m4aMatcher.toMatchResult().group(1);
                            content = content.replace(m4aFile, String.format("http://%s:%s/m4a/%s", AppUtils.getWifiIp(server.context), server.port, m4aFile));
                            baseUrl = uri.toString().substring(0, uri.toString().lastIndexOf("/") + 1);
                            if (m4aFile.contains("../")) {
                                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                            }
                        }
                        // The handler gets the base left by the last matching reference, or null
                        // if nothing matched.
                        server.router.a("GET", ".*\\.m4a.*", new AudioProxyHandler(server, baseUrl));
                        final Matcher m4vMatcher = HlsServer.M4V_PATTERN.matcher(content);
                        while (m4vMatcher.find()) {
                            final String m4vFile = m4vMatcher.toMatchResult().group(1);
                            content = content.replace(m4vFile, String.format("http://%s:%s/m4v/%s", AppUtils.getWifiIp(server.context), server.port, m4vFile));
                            baseUrl = uri.toString().substring(0, uri.toString().lastIndexOf("/") + 1);
                            if (m4vFile.contains("../")) {
                                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                            }
                        }
                        // If no m4v reference matched, baseUrl still holds the value left by the
                        // m4a scan.
                        server.router.a("GET", ".*\\.m4v.*", new VideoProxyHandler(server, baseUrl));
                        ((c.d.a.o0.q0.p) resp).a.b(reply.b.a);
                        final c.d.a.o0.q0.p httpResponse = (c.d.a.o0.q0.p) resp;
                        // The body is rewritten and sent as a plain string, so upstream length,
                        // encoding and transfer headers would no longer match it.
                        httpResponse.a.e("Connection");
                        httpResponse.a.e("Transfer-Encoding");
                        httpResponse.a.e("Accept-Ranges");
                        httpResponse.a.e("Content-Length");
                        httpResponse.a.e("Content-Encoding");
                        httpResponse.a.e("X-XSS-Protection");
                        httpResponse.a.e("X-Frame-Options");
                        httpResponse.a.e("Referer");
                        httpResponse.a.e("Origin");
                        httpResponse.a.f("Access-Control-Allow-Origin", "*");
                        // This runs after the removals, so headers it sets are not stripped.
                        server.applyResponseHeaders(resp);
                        httpResponse.g(content);
                    }
                }
            }
        };
        ((s) request2).f(callback);
    }
}
