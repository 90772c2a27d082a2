package app.cast.proxy;

import android.webkit.URLUtil;

import c.d.a.o0.p;
import c.d.a.o0.q0.m;
import c.d.a.o0.q0.o;
import c.d.a.o0.q0.t;
import c.d.a.o0.r;

import java.io.File;

public class VideoHandler implements t {

    public final HlsServer server;
    public final String source;

    public VideoHandler(HlsServer server, String source) {
        this.server = server;
        this.source = source;
    }

    @Override
    public void a(m request, o response) {
        if (URLUtil.isValidUrl(source)) {
            c.d.a.o0.m httpRequest = new c.d.a.o0.m(source);
            httpRequest.d.f(
                    "Connection",
                    "close");

            HlsServer.addRequestHeaders(server, httpRequest);
            server.httpClient.c(httpRequest, new c.d.a.o0.o0.a() {
                @Override
                public void a(Exception error, p result) {
                    if (error != null) {
                        return;
                    }
                    r output = (r) result;
                    output.k.f("Access-Control-Allow-Origin", "*");
                    output.k.f("Content-Type", "video/mp4");

                    ((c.d.a.o0.q0.p) response).f(result);
                }
            });

        } else {
            File file = new File(source);

            ((c.d.a.o0.q0.p) response).i = 200;
            ((c.d.a.o0.q0.p) response).a.f("Content-Type", "video/mp4");
            ((c.d.a.o0.q0.p) response).a.f("Access-Control-Allow-Origin", "*");

            ((c.d.a.o0.q0.p) response).k(file);
        }
    }
}
