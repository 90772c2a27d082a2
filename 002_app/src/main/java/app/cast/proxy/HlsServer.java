package app.cast.proxy;

import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import app.eldabex.AppUtils;
import app.eldabex.LockHolder;
import app.config.AppInfo;

import c.d.a.n0.s;
import c.d.a.o0.m;
import c.d.a.o0.p;
import c.d.a.o0.q0.o;
import c.d.a.o0.q0.t;
import c.d.a.o0.r;
import c.d.a.o0.v;
import c.d.a.q;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HlsServer {

    public static final String TAG = "c.e.d.b";

    public static final Pattern ROOT_PATTERN = Pattern.compile("^/.*?$", Pattern.MULTILINE);
    public static final Pattern M3U8_PATTERN = Pattern.compile("^(?!#).*?\\.m3u8.*(?<!\\.ts)$", Pattern.MULTILINE);
    public static final Pattern TS_PATTERN = Pattern.compile("^.*?\\.ts.*$", Pattern.MULTILINE);
    public static final Pattern M4A_PATTERN = Pattern.compile("\"(.*?\\.m4a.*)\"", Pattern.MULTILINE);
    public static final Pattern M4V_PATTERN = Pattern.compile("\"(.*?\\.m4v.*)\"", Pattern.MULTILINE);
    public static final Pattern KEY_URI_PATTERN = Pattern.compile("^#EXT-X-KEY.*URI=\"(.*?)\"", Pattern.MULTILINE);
    public static final Pattern CODECS_PATTERN = Pattern.compile("CODECS=\"avc1.100.([0-9]*)", Pattern.MULTILINE);

    public static final String defaultUserAgent = AppInfo.getUserAgent();

    public Context context;
    public LockHolder httpServer;
    public q asyncServer;
    public c.d.a.o0.h httpClient;
    public c.d.a.o0.q0.l router;

    public String cachePathTemplate;

    public SSLContext sslContext;

    public int port;

    public String userAgent;
    public Map<String, String> headers;

    public TrustManager[] trustAllManagers = defaultTrustManagers();

    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            return new TrustManager[0];
        }
    }

    public HlsServer(final Context context, String cachePath) {
        this.context = context;
        this.httpServer = new LockHolder();
        this.httpServer.acquireLocks(context);
        this.asyncServer = new q(null);
        this.httpClient = new c.d.a.o0.h(this.asyncServer);

        this.userAgent = defaultUserAgent;
        this.cachePathTemplate = String.format("%s%s%s",
                cachePath,
                File.separator,
                "%s");

        File path = new File(cachePath);

        if (!path.isDirectory() && !path.mkdirs()) {
            path.getAbsolutePath();
        }

        try {
            this.sslContext = SSLContext.getInstance("TLS");
            this.sslContext.init(null, this.trustAllManagers, null);

            v asyncHttpClientSettings = this.httpClient.b;
            asyncHttpClientSettings.h = this.sslContext;
            asyncHttpClientSettings.i = this.trustAllManagers;
            asyncHttpClientSettings.j = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
        }

        this.router = new c.d.a.o0.q0.l();
        this.router.b(this.context, "/static/.*?", "static/");

        this.port = this.router.f(this.asyncServer, 0).getLocalPort();
    }

    public String makeHlsUrl(String uri) {
        final Uri orgUri = Uri.parse(uri);
        final String relativePath = Uri.encode(UUID.randomUUID().toString());

        router.a("GET", "/hls/" + relativePath + ".m3u8", new HlsRequestHandler(HlsServer.this, uri, orgUri));

        String format = "http://%s:%s/hls/%s.m3u8";
        String result = String.format(format,
                AppUtils.getWifiIp(context),
                port,
                relativePath);

        return result;
    }

    public final String makeSegmentUrl(String uri) {
        final String relativePath = Uri.encode(UUID.randomUUID().toString());

        router.a("GET", "/ts/" + relativePath + ".ts", new t() {
            @Override
            public void a(c.d.a.o0.q0.m request, o response) {
                m httpRequest = new m(uri);
                httpRequest.d.f(
                        "Connection",
                        "close");

                addRequestHeaders(HlsServer.this, httpRequest);


                httpClient.c(httpRequest, new c.d.a.o0.o0.a() {
                    @Override
                    public void a(Exception error, p result) {
                        if (error != null) {
                            return;
                        }
                        r output = (r) result;
                        output.k.e("X-XSS-Protection");
                        output.k.e("X-Frame-Options");
                        output.k.e("Referer");
                        output.k.e("Origin");
                        output.k.f("Access-Control-Allow-Origin", "*");
                        output.k.f("Content-Type", "video/mp2t");

                        ((c.d.a.o0.q0.p) response).f(result);
                    }
                });
            }
        });

        String format = "http://%s:%s/ts/%s.ts";
        String result = String.format(format,
                AppUtils.getWifiIp(context),
                port,
                relativePath);

        return result;
    }

    public final String makeKeyUrl(String uri) {
        final String relativePath = Uri.encode(UUID.randomUUID().toString());

        router.a("GET", "/key/" + relativePath + ".key", new t() {
            @Override
            public void a(c.d.a.o0.q0.m request, o response) {
                m httpRequest = new m(uri);
                httpRequest.d.f(
                        "Connection",
                        "close");
                addRequestHeaders(HlsServer.this, httpRequest);

                httpClient.c(httpRequest, new c.d.a.o0.o0.a() {
                    @Override
                    public void a(Exception error, p result) {
                        if (error != null) {
                            return;
                        }
                        r output = (r) result;
                        output.k.e("X-XSS-Protection");
                        output.k.e("X-Frame-Options");
                        output.k.e("Referer");
                        output.k.e("Origin");
                        output.k.f("Access-Control-Allow-Origin", "*");
                        output.k.f("Content-Type", "plain/text key");

                        ((c.d.a.o0.q0.p) response).f(result);
                    }
                });
            }
        });

        String format = "http://%s:%s/key/%s.key";
        String result = String.format(format,
                AppUtils.getWifiIp(context),
                port,
                relativePath);

        return result;
    }

    public final void applyResponseHeaders(o response) {
        if (headers != null) {

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String value = stripNewlines(entry.getValue());
                ((c.d.a.o0.q0.p) response).a.f(
                        entry.getKey(),
                        value);
            }
        }
    }

    public static void addRequestHeaders(HlsServer owner, m httpRequest) {
        if (owner.headers != null) {

            for (Map.Entry<String, String> entry : owner.headers.entrySet()) {
                String value = owner.stripNewlines(entry.getValue());
                httpRequest.d.f(entry.getKey(), value);
            }
        }
    }

    public static void addCastHeaders(HlsServer owner, c.d.b.v.a request) {
        if (owner.headers != null) {

            for (Map.Entry<String, String> entry : owner.headers.entrySet()) {
                String value = owner.stripNewlines(entry.getValue());
                request.f(entry.getKey(), value);
            }
        }
    }

    public final String stripNewlines(String in) {
        return in.replace("\n", "").replace("\r", "");
    }

    public void parseHeaders(String config) {
        headers = AppUtils.parseQuery(config);
        if (headers.containsKey("User-Agent")) {
            userAgent = headers.get("User-Agent");
        }
    }

    private class HlsRequestHandler implements t {

        private final HlsServer server;
        private final String url;
        private final Uri uri;

        public HlsRequestHandler(HlsServer handler, String uri, Uri uri1) {
            this.server = handler;
            this.url = uri;
            this.uri = uri1;
        }

        @Override
        public void a(c.d.a.o0.q0.m request, o response) {

            c.d.b.f_2 castManager = c.d.b.f_2.c(server.context);
            v asyncHttpClientSettings = castManager.a_4.b;
            asyncHttpClientSettings.h = server.sslContext;
            asyncHttpClientSettings.j = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            asyncHttpClientSettings.i = server.trustAllManagers;

            c.d.b.v.c_2<c.d.b.v.a> loadBuilder = castManager.b(server.context);
            c.d.b.p hlsRequest = (c.d.b.p) loadBuilder;
            hlsRequest.j(url);

            addCastHeaders(server, hlsRequest);

            hlsRequest.e();

            c.d.a.n0.p future = ((c.d.b.p.a) ((c.d.b.v.a) ((c.d.b.v.a) ((c.d.b.v.a) ((c.d.b.v.a) hlsRequest)
                    .a(true))
                    .c("HlsCast", 2))
                    .b(server.userAgent))
                    .d())
                    .x();
            ((s) future).f(new HlsPlaylistCallback(this, response));
        }

        private class HlsPlaylistCallback implements c.d.a.n0.q {

            private final HlsRequestHandler requestHandler;
            private final o response;

            public HlsPlaylistCallback(HlsRequestHandler hlsRequestHandler, o response) {
                this.requestHandler = hlsRequestHandler;
                this.response = response;
            }

            @Override
            public void onCompleted(Exception ex, Object data) {
                c.d.b.r result = (c.d.b.r) data;
                if (ex != null) {
                    c.d.a.o0.q0.p output = (c.d.a.o0.q0.p) response;
                    output.i = 500;
                    output.c();
                    return;
                }
                HlsServer.this.onPlaylistRequestCompleted(requestHandler, response, this.requestHandler.uri, result.b, (String) result.a);
            }
        }
    }

    private void onPlaylistRequestCompleted(HlsRequestHandler request, o response, Uri uri,
                                            c.d.b.e_2 rawResponse, String playlist) {
        if (playlist == null) {
            c.d.a.o0.q0.p output = (c.d.a.o0.q0.p) response;
            output.i = 500;
            output.c();
            return;
        }

        Matcher matcher = ROOT_PATTERN.matcher(playlist);
        while (matcher.find()) {
            String line = matcher.toMatchResult().group();
            Uri mediaUri = uri.buildUpon().encodedPath(line).build();

            playlist = playlist.replace(line, mediaUri.toString());
        }

        matcher = M3U8_PATTERN.matcher(playlist);
        while (matcher.find()) {
            String line = matcher.toMatchResult().group();
            String newLine;

            if (!URLUtil.isValidUrl(line)) {
                String replaceUri = uri.toString();
                replaceUri = replaceUri.substring(0, replaceUri.lastIndexOf('/') + 1);
                replaceUri += line;

                newLine = makeHlsUrl(replaceUri);
            }
            else {
                newLine = makeHlsUrl(line);
            }

            playlist = playlist.replace(line, newLine);
        }

        // Only the first 20 segments are proxied; the playlist is cut after the 20th one
        matcher = TS_PATTERN.matcher(playlist);
        String segmentUrl = null;
        int segmentCount = 0;
        while (matcher.find() && segmentCount < 20) {
            String line = matcher.toMatchResult().group();
            try {
                segmentUrl = makeSegmentUrl(new URL(new URL(uri.toString()), line).toString());
                playlist = playlist.replace(line, segmentUrl);
                segmentCount++;
            } catch (MalformedURLException e) {
            }
            if (segmentCount == 20) {
                int index = playlist.indexOf(segmentUrl);
                playlist = playlist.substring(0, Math.min(segmentUrl.length() + index + 1, playlist.length()));
            }
        }

        matcher = KEY_URI_PATTERN.matcher(playlist);
        while (matcher.find()) {
            String keyUri = matcher.toMatchResult().group(1);
            try {
                playlist = playlist.replace(keyUri, makeKeyUrl(new URL(new URL(uri.toString()), keyUri).toString()));
            } catch (MalformedURLException e) {
            }
        }

        // Replace avc1.100 codec strings with avc1.66.30
        matcher = CODECS_PATTERN.matcher(playlist);
        while (matcher.find()) {
            playlist = playlist.replace(matcher.toMatchResult().group(0), "CODECS=\"avc1.66.30");
        }

        c.d.a.o0.q0.p output = (c.d.a.o0.q0.p) response;
        output.a.b(rawResponse.a);
        output.a.e("Connection");
        output.a.e("Transfer-Encoding");
        output.a.e("Accept-Ranges");
        output.a.e("Content-Length");
        output.a.e("Content-Encoding");

        output.a.e("X-XSS-Protection");
        output.a.e("X-Frame-Options");
        output.a.e("Referer");
        output.a.e("Origin");
        output.a.f("Access-Control-Allow-Origin", "*");

        applyResponseHeaders(response);

        output.g(playlist);
    }

}
