package app.cast.proxy;

import android.net.Uri;

import app.eldabex.AppUtils;

import c.d.a.n0.q;
import c.d.a.n0.s;
import c.d.a.o0.q0.m;
import c.d.a.o0.q0.o;
import c.d.a.o0.q0.t;
import c.d.a.o0.v;
import c.d.b.p;

import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PlaylistHandler implements t {

    public final HlsServer server;
    public final String playlist;

    public PlaylistHandler(HlsServer hlsServer, String playlist) {
        this.server = hlsServer;
        this.playlist = playlist;
    }

    @Override
    public void a(m httpRequest, o response) {
        c.d.b.f_2 castManager = c.d.b.f_2.c(server.context);

        c.d.b.v.c_2<c.d.b.v.a> loadBuilder = castManager.b(server.context);
        p loadRequest = (p) loadBuilder;
        loadRequest.j(playlist);
        c.d.b.v.a castRequest = (c.d.b.v.a) loadRequest;

        v asyncHttpClientSettings = castManager.a_4.b;
        asyncHttpClientSettings.h = server.sslContext;
        asyncHttpClientSettings.j = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        asyncHttpClientSettings.i = server.trustAllManagers;

        HlsServer.addCastHeaders(server, castRequest);

        c.d.b.y.a<String> future = ((c.d.b.v.a) ((c.d.b.v.a) ((c.d.b.v.a) castRequest
                .e())
                .a(true))
                .c("HlsCast", 2))
                .d();

        q callback = new q() {
            @Override
            public void onCompleted(Exception error, Object data) {
                String playListText = (String) data;
                if (error != null) {
                    ((c.d.a.o0.q0.p) response).i = 500;
                    ((c.d.a.o0.q0.p) response).c();
                } else
                    onPlaylistReady(response, playListText);
            }
        };

        ((s) future).f(callback);
    }

    private void onPlaylistReady(o response, String playListText) {
        if (playListText != null) {
            Matcher matcher = HlsServer.TS_PATTERN.matcher(playListText);
            while (matcher.find()) {
                String line = matcher.toMatchResult().group();
                String id = Uri.encode(UUID.randomUUID().toString());

                server.router.a("GET", "/ts/" + id + ".ts", new SegmentHandler(server, line));

                String newLine = String.format("http://%s:%s/ts/%s.ts",
                        AppUtils.getWifiIp(server.context),
                        server.port,
                        id);

                playListText = playListText.replace(line, newLine);
            }

            matcher = HlsServer.KEY_URI_PATTERN.matcher(playListText);
            while (matcher.find()) {
                String line = matcher.toMatchResult().group();
                String id = Uri.encode(UUID.randomUUID().toString());

                server.router.a("GET", "/key/" + id + ".key", new KeyHandler(server, line));

                String newLine = String.format("http://%s:%s/key/%s.key",
                        AppUtils.getWifiIp(server.context),
                        server.port,
                        id);

                playListText = playListText.replace(line, newLine);
            }

            ((c.d.a.o0.q0.p) response).a.f("Access-Control-Allow-Origin", "*");
            ((c.d.a.o0.q0.p) response).g(playListText);
        } else {
            ((c.d.a.o0.q0.p) response).i = 500;
            ((c.d.a.o0.q0.p) response).c();
        }
    }
}
