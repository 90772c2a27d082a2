/*
 * Tests HlsServer against a local JDK HttpServer that serves a master playlist, one variant
 * playlist with an AES-128 key line and two segment entries, and the bytes of the first segment.
 * Each test asks the server for a proxy URL, points that URL's host at the loopback address and
 * fetches it on a worker thread while the main looper is pumped, because the proxy runs its
 * callbacks there. The tests check three things: that playlists are rewritten to lead back to the
 * proxy, that repeated fetches of a playlist give identical text, and that an unreachable upstream
 * gives HTTP 500.
 */
package app.cast.proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The cast proxy: an upstream HLS stream read back through HlsServer's own URLs. */
@RunWith(RobolectricTestRunner.class)
public class HlsServerTest {
    /**
     * This is the body that seg0.ts returns upstream, so it must come back unchanged through the
     * proxy.
     */
    private static final byte[] SEGMENT = "segment-0 bytes".getBytes(StandardCharsets.US_ASCII);

    private HttpServer upstream;
    private HlsServer server;
    /**
     * A single worker runs the blocking HTTP calls, which leaves the test thread free to pump the
     * main looper.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back through
        // getAddress().
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/live/master.m3u8", ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.100.31,mp4a.40.2\"\n"
                + "low/index.m3u8\n").getBytes(StandardCharsets.US_ASCII));
        // seg1.ts is listed but not served; the tests only fetch the first segment URL they find.
        serve("/live/low/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:6\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:6.0,\nseg0.ts\n#EXTINF:6.0,\nseg1.ts\n").getBytes(StandardCharsets.US_ASCII));
        serve("/live/low/seg0.ts", SEGMENT);
        upstream.start();
        // The server is given a directory under the app cache, and tearDown releases everything it
        // started.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "muxer");
        server = new HlsServer(RuntimeEnvironment.getApplication(), dir.getPath());
    }

    @After
    public void tearDown() {
        // Each test builds a new HlsServer, so the router, the async server and the locks it holds
        // are all stopped here, along with the upstream and the worker.
        server.router.stop();
        server.asyncServer.stop();
        server.lockHolder.releaseLocks();
        upstream.stop(0);
        client.shutdownNow();
    }

    @Test
    public void proxiesMasterPlaylistVariantAndSegment() throws Exception {
        String upstreamBase = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/";
        String master = get(local(server.makeHlsUrl(upstreamBase + "master.m3u8")), 200);

        // The variant is proxied again and the High profile codec is announced as Baseline.
        assertTrue(master, master.contains("CODECS=\"avc1.66.30,mp4a.40.2\""));
        // The relative variant line must have been replaced by an absolute proxy URL.
        assertFalse(master, master.contains("low/index.m3u8"));
        // MULTILINE lets ^ and $ match a whole playlist line, so this picks the first proxied
        // playlist URL.
        String media = get(local(firstMatch(master, "^http://\\S+/hls/\\S+\\.m3u8$")), 200);

        // Segments and the key now point at this server, not at the upstream host.
        assertFalse(media, media.contains(upstreamBase));
        assertTrue(media, media.contains("/key/"));
        // The -1 limit keeps empty trailing pieces, so the number of pieces minus one counts every
        // "/ts/". Two segment lines give 3 pieces and a count of 2.
        assertEquals(2, media.split("/ts/", -1).length - 1);
        String segment = get(local(firstMatch(media, "^http://\\S+/ts/\\S+\\.ts$")), 200);
        assertEquals(new String(SEGMENT, StandardCharsets.US_ASCII), segment);
    }

    @Test
    public void refreshedPlaylistReusesItsSegmentAndKeyRoutes() throws Exception {
        String upstreamPlaylist = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/low/index.m3u8";
        String playlist = local(server.makeHlsUrl(upstreamPlaylist));
        // Equal text on two fetches shows the second rewrite produced the same segment and key
        // URLs as the first.
        assertEquals(get(playlist, 200), get(playlist, 200));
        // the route that CastService adds for a streamer's playlist
        server.router.addAction("GET", "/hls/cast.m3u8", new PlaylistHandler(server, upstreamPlaylist));
        // Only the path changes, so the cast route is reached on the same host and port.
        String cast = playlist.replaceAll("/hls/.*", "/hls/cast.m3u8");
        assertEquals(get(cast, 200), get(cast, 200));
    }

    @Test
    public void answers500WhenUpstreamIsUnreachable() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port number with nothing
        // listening, so the proxy's upstream connections are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        get(local(server.makeHlsUrl("http://127.0.0.1:" + port + "/live/index.m3u8")), 500);
        get(local(server.makeSegmentUrl("http://127.0.0.1:" + port + "/live/0.ts")), 500);
        get(local(server.makeKeyUrl("http://127.0.0.1:" + port + "/live/key")), 500);
    }

    private void serve(String path, byte[] body) {
        // Each context answers 200 with its fixed body and an exact Content-Length, whatever the
        // request method.
        upstream.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** The URL's host is the Wi-Fi address; the test reaches the same port on the loopback. */
    private String local(String url) throws Exception {
        URL u = new URL(url);
        // The proxy URL must carry the port the server itself reports.
        assertEquals(server.port, u.getPort());
        return "http://127.0.0.1:" + u.getPort() + u.getFile();
    }

    private static String firstMatch(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
        assertTrue(text, m.find());
        return m.group();
    }

    /** GETs on a worker thread while the main looper runs the proxy's callbacks. */
    private String get(String url, int expectedCode) throws Exception {
        Future<String> body = client.submit(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            assertEquals(expectedCode, c.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // For an error status HttpURLConnection throws from getInputStream, so the body is
            // read from getErrorStream, which may be null.
            InputStream in = expectedCode < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) {
                in.transferTo(out);
            }
            return out.toString(StandardCharsets.UTF_8);
        });
        // The main looper is idled every 10 ms for up to 15 s of real time while the worker waits
        // for the proxy's answer.
        long end = System.currentTimeMillis() + 15000;
        while (!body.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A request that is still unfinished fails with a TimeoutException, and a failed assertion
        // inside the worker comes out as an ExecutionException.
        return body.get(1, java.util.concurrent.TimeUnit.SECONDS);
    }
}
