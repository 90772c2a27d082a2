package app.cast.proxy;

import c.d.a.o0.p;
import c.d.a.o0.q0.l;
import c.d.a.o0.q0.m;
import c.d.a.o0.q0.o;
import c.d.a.o0.q0.t;
import c.d.a.o0.r;

public class AudioProxyHandler implements t {
    public final HlsServer server;
    public final String base;

    public AudioProxyHandler(final HlsServer server, final String base) {
        this.server = server;
        this.base = base;
    }

    @Override
    public void a(final m request, final o response) {
        // The upstream URL is this handler's base with a value from the incoming request appended.
        // The base comes from the playlist scan.
        final c.d.a.o0.m req = new c.d.a.o0.m(this.base + ((l.a.a) request).r);
        req.d.f("Connection", "close");
        HlsServer.addProxyRequestHeaders(this.server, req);
        this.server.httpClient.c(req, new c.d.a.o0.o0.a() {
            @Override
            public void a(final Exception ex, final p upstream) {
                // On a failed upstream request nothing is written to the response.
                if (ex != null) {
                    return;
                }
                final r proxied = (r) upstream;
                // These headers are stripped and any origin is allowed, so cross-origin players
                // can load the segment.
                proxied.k.e("X-XSS-Protection");
                proxied.k.e("X-Frame-Options");
                proxied.k.e("Referer");
                proxied.k.e("Origin");
                proxied.k.f("Access-Control-Allow-Origin", "*");
                // The type is forced, whatever the upstream sent.
                proxied.k.f("Content-Type", "audio/x-m4a");
                ((c.d.a.o0.q0.p) response).f(upstream);
            }
        });
    }
}
