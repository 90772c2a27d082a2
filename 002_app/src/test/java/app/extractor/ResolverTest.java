/*
 * Runs each resolver on local HTTP input and checks the result, headers and options entries of the
 * map it returns. StubServer is started once for the class and serves the pages and media the
 * resolvers fetch, under a base read from a system property. Page inputs are JSON built from PAGE.
 * The HttpHelper tests use their own servers: a raw socket server that records Cookie headers, and
 * the JDK HttpServer sending a Latin-1 body.
 */
package app.extractor;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import com.sydavel.utils.HttpHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import stubs.server.StubServer;

/** Each resolver on local input: the stand-in server's pages, its /resolve and /balancer (eval 0 only). */
@RunWith(RobolectricTestRunner.class)
public class ResolverTest {
    private static final String BASE = System.getProperty("sydavel.server", "http://localhost:8642");
    /**
     * The first %s is the page name; the second is extra JSON fields starting with a comma, or
     * empty. For example, "player" with "" gives the url of /pages/player.html and BASE/ as
     * referer.
     */
    private static final String PAGE = "{\"url\":\"" + BASE + "/pages/%s.html\",\"referer\":\"" + BASE + "/\"%s}";
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Each item has a name plus one key; the router picks its resolver by which key is present.
     */
    private static HashMap<String, String> item(String key, String value) {
        HashMap<String, String> item = new HashMap<>();
        item.put("name", "A channel");
        item.put(key, value);
        return item;
    }

    @Test
    public void routerRunsTheResolverOfTheItemsKey() {
        ResolverRouter router = new ResolverRouter(context);
        HashMap<String, String> item = item("rtmfpplayer", "{\"server\":\"rtmfp://media.local/live\",\"netgroup\":\"G:1\"}");
        item.put("url", "");
        // The rtmfpplayer key selects RtmfpResolver. The server becomes the result, and netgroup
        // becomes a URL-encoded option, with ':' written as %3A.
        HashMap<String, String> result = router.resolve(item, false);
        assertTrue(router.activeResolver instanceof RtmfpResolver);
        assertEquals("rtmfp://media.local/live", result.get("result"));
        assertEquals("netgroup=G%3A1", result.get("options"));

        // A plain url item returns its url unchanged. An item with no resolver key gives null. A
        // youtube value that is not JSON also gives null, yet leaves YoutubeExtractor as the
        // active resolver.
        assertEquals("/sdcard/clip.mp4", router.resolve(item("url", "/sdcard/clip.mp4"), false).get("result"));
        assertNull(router.resolve(item("category", "news"), false));
        assertNull(router.resolve(item("youtube", "not json"), false));
        assertTrue(router.activeResolver instanceof YoutubeExtractor);
    }

    @Test
    public void m3u8TakesThePagesPlaylistWithHeadersAndOptions() {
        HashMap<String, String> result = new M3u8Resolver(context).resolve(String.format(PAGE, "player",
                ",\"headers\":{\"user_agent\":\"Agent\"},\"options\":{\"vst\":\"1\"}"), false);
        // The user_agent key is written as the User-Agent header name, and each option is passed
        // as key=value.
        assertEquals(BASE + "/media/live.m3u8", result.get("result"));
        assertEquals("User-Agent=Agent", result.get("headers"));
        assertEquals("vst=1", result.get("options"));

        // a regex's group 1, unescaped; a page with no absolute media URL gives the page itself
        assertEquals("/media/live.m3u8", new M3u8Resolver(context).resolve(String.format(PAGE, "embed",
                ",\"regex\":\"file: '([^']+)'\""), false).get("result"));
        assertTrue(new M3u8Resolver(context).resolve(String.format(PAGE, "embed", ""), false).get("result").contains("setupPlayer"));
    }

    @Test
    public void filmonFacebookAndEuronewsResolveTheirPagesThroughTheRouter() {
        // Each of the three keys, routed through a new ResolverRouter on the player page, yields
        // the same playlist URL.
        for (String key : new String[] {"filmon", "facebook", "euronews"}) {
            assertEquals(BASE + "/media/live.m3u8",
                    new ResolverRouter(context).resolve(item(key, String.format(PAGE, "player", "")), false).get("result"));
        }
    }

    @Test
    public void mpdTakesTheManifestOrNothing() {
        // The dash page yields its .mpd URL; the player page holds no manifest, so the resolver
        // returns null.
        assertEquals(BASE + "/media/clip.mpd", new MpdResolver(context).resolve(String.format(PAGE, "dash", ""), false).get("result"));
        assertNull(new MpdResolver(context).resolve(String.format(PAGE, "player", ""), false));
    }

    @Test
    public void m3u8serverPostsThePageToTheServer() {
        // On the same embed page with no regex, M3u8Resolver returns page text, whereas this
        // resolver must return the absolute playlist URL.
        assertEquals(BASE + "/media/live.m3u8",
                new M3u8ServerResolver(context).resolve(String.format(PAGE, "embed", ""), false).get("result"));
    }

    @Test
    public void relayerAsksTheBalancerOrSignsThePath() {
        HashMap<String, String> result = new RelayerResolver(context).resolve(
                "{\"playpath\":\"media/live.m3u8\",\"load_balancer\":\"true\",\"mode\":2,\"fallbackUrl\":\"media/clip.mp4\"}", false);
        // With load_balancer true the result comes from the balancer. fallbackUrl is made absolute
        // against BASE and placed URL-encoded in the options, next to a Referer header.
        assertEquals(BASE + "/media/live.m3u8", result.get("result"));
        // The expected encoding swaps ':' for %3A and '/' for %2F, e.g. "a:b/c" becomes
        // "a%3Ab%2Fc".
        assertTrue(result.get("options").contains("fallbackurl=" + BASE.replace(":", "%3A").replace("/", "%2F") + "%2Fmedia%2Fclip.mp4"));
        assertTrue(result.get("headers").contains("Referer="));

        // Mode 0 with a password signs locally: the result has the form of server, /live/ and
        // playpath, then st as the token and e as a number.
        String signed = new RelayerResolver(context).resolve("{\"server\":\"media.local\",\"playpath\":\"a.m3u8\",\"mode\":0,"
                + "\"password\":\"secret\",\"dir\":\"d\",\"expiration_time\":60}", false).get("result");
        Matcher m = Pattern.compile("http://media\\.local/live/a\\.m3u8\\?st=([\\w-]+)&e=(\\d+)").matcher(signed);
        assertTrue(signed, m.matches());
        // The expected token is the password, then the returned e, then "/dir/playpath", encoded
        // as URL-safe Base64 with no padding or line breaks.
        byte[] plain = ("secret" + m.group(2) + "/d/a.m3u8").getBytes(StandardCharsets.UTF_8);
        assertEquals(Base64.encodeToString(plain, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE), m.group(1));
    }

    /** A local server that answers "ok", sets the cookie named in the query, and records each request's Cookie header. */
    private static ServerSocket cookieServer(List<String> sent) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    // The request target is the second word of the first line. Its query, e.g.
                    // "sid=1", is sent back verbatim as Set-Cookie; with no query, no cookie is
                    // set.
                    String query = URI.create(in.readLine().split(" ")[1]).getQuery();
                    String cookie = null;
                    // Headers are read up to the blank line, and the last Cookie header seen is
                    // kept; null is recorded when none is sent.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        cookie = line.startsWith("Cookie: ") ? line.substring(8) : cookie;
                    }
                    sent.add(cookie);
                    // The reply is a fixed two-byte "ok" body with Connection: close, so each
                    // connection carries one request.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + (query == null ? "" : "Set-Cookie: " + query + "\r\n")
                            + "Content-Length: 2\r\nConnection: close\r\n\r\nok").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return server;
    }

    @Test
    public void httpHelperSendsCookiesOnlyToTheHostThatSetThem() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        try (ServerSocket server = cookieServer(sent)) {
            HttpHelper helper = new HttpHelper();
            helper.performGet("http://127.0.0.1:" + server.getLocalPort() + "/?sid=1");
            assertEquals("ok", helper.performGet("http://localhost:" + server.getLocalPort() + "/", null));
            helper.performGet("http://127.0.0.1:" + server.getLocalPort() + "/");
            assertEquals(java.util.Arrays.asList(null, null, "sid=1"), sent);
        }
    }

    @Test
    public void httpHelperSkipsAMalformedCookie() throws Exception {
        try (ServerSocket server = cookieServer(new CopyOnWriteArrayList<>())) {
            // The query "malformed" becomes a Set-Cookie value without '='; the helper must still
            // return the body.
            assertEquals("ok", new HttpHelper().performGet("http://127.0.0.1:" + server.getLocalPort() + "/?malformed"));
        }
    }

    @Test
    public void httpHelperReadsTheBodyInTheCharsetOfItsContentType() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // In ISO-8859-1, é is the single byte 0xE9, so the body decodes to "café" only when
            // the declared charset is used, by both performGet overloads.
            byte[] body = "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("caf\u00e9", new HttpHelper().performGet(base + "/"));
            assertEquals("caf\u00e9", new HttpHelper().performGet(base + "/", null));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
