/*
 * Stand-in for the app's server, which cannot be had: a small HTTP server (the JDK's, with the app's Gson
 * for JSON) that answers the
 * requests of app.config.ApiConfig's addresses from the data files in stubs/server/data/.
 *
 * It listens on the port of the setting that the app reads (system property sydavel.server, default
 * http://localhost:8642), and every URL in its replies is made from that setting. Endpoints:
 * GET /status, /status2 (update record, data/status.json); POST /list and /latest (data=live or a
 * category key, with languages, parental, alphabetical), /search (query and the same filters),
 * /resolve (the m3u8server resolver's page), /balancer (the relayer resolver's load balancer);
 * GET /media/live.m3u8 and its segments, /media/clip.mp4, /media/clip.mpd, /pages/*.html, /tos.html,
 * /img/<category>.png, /sydavel.apk. Media and logos are made in memory at start;
 * the APK is the build's target/resources.ap_ (start from the project root).
 *
 * Tests call StubServer.start() (once per JVM; later calls return the running server). For update
 * tests the served record can be changed with the system properties sydavel.server.versionCode,
 * sydavel.server.versionName, sydavel.server.md5 (setVersion, setMd5) and sydavel.server.down (comma
 * list of status paths that answer "alive": false); reset() clears them.
 * Start by hand: see the README (test classes and the build's class path).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class StubServer {

    /** Where the running server is kept: JVM-wide, as tests may load this class more than once. */
    private static final String INSTANCE = "stubs.server.instance";
    private static final Path DATA = Paths.get("stubs", "server", "data");
    /** A quoted page value naming a stream file: the m3u8server resolver's stream. */
    private static final Pattern STREAM = Pattern.compile("[\"']([^\"'\\s<>]+\\.(?:m3u8|mpd|mp4))(?:\\?[^\"'\\s<>]*)?[\"']");
    private static final int SEGMENT_SECONDS = 2;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final String base;
    private final List<JsonObject> channels = new ArrayList<>();
    private final Map<String, byte[]> logos = new HashMap<>();
    private final byte[] segment = segment();
    private final byte[] mp4 = mp4();
    private final byte[] apk = apk();
    private final String apkMd5 = md5(apk);

    private StubServer(String base) throws IOException {
        this.base = base;
        for (JsonElement element : new JsonParser().parse(text("channels.json")).getAsJsonArray()) {
            JsonObject channel = element.getAsJsonObject();
            channels.add(channel);
            String category = channel.get("category").getAsString();
            if (!logos.containsKey(category)) {
                logos.put(category, png(Color.getHSBColor(logos.size() / 12f, 0.6f, 0.8f)));
            }
        }
    }

    public static synchronized HttpServer start() throws IOException {
        HttpServer running = (HttpServer) System.getProperties().get(INSTANCE);
        if (running != null) {
            return running;
        }
        String base = System.getProperty("sydavel.server", "http://localhost:8642").replaceAll("/+$", "");
        int port = URI.create(base).getPort();
        StubServer stub = new StubServer(base);
        HttpServer server = HttpServer.create(new InetSocketAddress(port == -1 ? 80 : port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.getProperties().put(INSTANCE, server);
        return server;
    }

    /** Stops the running server (tests of a server that cannot be reached); start() starts it again. */
    public static synchronized void stop() {
        HttpServer running = (HttpServer) System.getProperties().remove(INSTANCE);
        if (running != null) {
            running.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start();
        System.out.println("Stand-in server listening on port " + server.getAddress().getPort());
    }

    /** Serves another version in the update record (tests); null name keeps the data file's. */
    public static void setVersion(int versionCode, String versionName) {
        System.setProperty("sydavel.server.versionCode", String.valueOf(versionCode));
        if (versionName != null) {
            System.setProperty("sydavel.server.versionName", versionName);
        }
    }

    /** Serves this md5 instead of the APK's own (tests of a failed check). */
    public static void setMd5(String md5) {
        System.setProperty("sydavel.server.md5", md5);
    }

    public static void reset() {
        for (String key : new String[] {"versionCode", "versionName", "md5", "down"}) {
            System.clearProperty("sydavel.server." + key);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(exchange);
        Matcher m;
        if (path.equals("/status") || path.equals("/status2")) {
            send(exchange, 200, "application/json", json(List.of(status(path))));
        } else if (path.equals("/list") || path.equals("/latest")) {
            String data = form.getOrDefault("data", "");
            List<JsonObject> found = filter(form, c -> "live".equals(data) ? flag(c, "live") : data.equals(string(c, "category")));
            if (path.equals("/latest")) {
                // the file lists channels oldest first
                Collections.reverse(found);
            }
            send(exchange, 200, "application/json", json(sort(form, found)));
        } else if (path.equals("/search")) {
            String query = form.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> found = filter(form, c -> !query.isEmpty()
                    && (string(c, "name") + "\n" + string(c, "description")).toLowerCase(Locale.ROOT).contains(query));
            send(exchange, 200, "application/json", json(sort(form, found)));
        } else if (path.equals("/resolve")) {
            Map<String, Object> reply = new LinkedHashMap<>();
            Matcher stream = STREAM.matcher(form.getOrDefault("data", ""));
            if (stream.find()) {
                reply.put("url", URI.create(form.getOrDefault("url", base + "/")).resolve(stream.group(1)).toString());
            }
            send(exchange, 200, "application/json", json(reply));
        } else if (path.equals("/balancer")) {
            Map<String, Object> reply = new LinkedHashMap<>();
            String playpath = form.getOrDefault("playpath", "");
            if (playpath.matches("media/(live\\.m3u8|clip\\.mp4|clip\\.mpd)")) {
                URI uri = URI.create(base);
                reply.put("server", uri.getAuthority());
                reply.put("port", uri.getPort() == -1 ? 80 : uri.getPort());
                reply.put("playpath", playpath);
                reply.put("referer", base + "/");
            }
            send(exchange, 200, "application/json", json(reply));
        } else if (path.equals("/media/live.m3u8")) {
            long first = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long n = first; n < first + 3; n++) {
                sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(n).append(".ts\n");
            }
            send(exchange, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/media/seg\\d+\\.ts")) {
            send(exchange, 200, "video/mp2t", segment);
        } else if (path.equals("/media/clip.mp4")) {
            send(exchange, 200, "video/mp4", mp4);
        } else if ((m = Pattern.compile("/img/([a-z]+)\\.png").matcher(path)).matches() && logos.containsKey(m.group(1))) {
            send(exchange, 200, "image/png", logos.get(m.group(1)));
        } else if (path.equals("/sydavel.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", apk);
        } else if (path.matches("/pages/[a-z]+\\.html|/media/clip\\.mpd|/tos\\.html") && Files.isRegularFile(DATA.resolve(path.substring(1)))) {
            send(exchange, 200, path.endsWith(".mpd") ? "application/dash+xml" : "text/html; charset=utf-8",
                    text(path.substring(1)).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The update record: data/status.json, with this server's APK addresses and md5. */
    private JsonObject status(String path) throws IOException {
        JsonObject status = new JsonObject();
        status.addProperty("alive", !Arrays.asList(System.getProperty("sydavel.server.down", "").split(",")).contains(path));
        for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(text("status.json")).getAsJsonObject().entrySet()) {
            status.add(entry.getKey(), entry.getValue());
        }
        if (System.getProperty("sydavel.server.versionCode") != null) {
            status.addProperty("versionCode", Long.parseLong(System.getProperty("sydavel.server.versionCode")));
        }
        status.addProperty("versionName", System.getProperty("sydavel.server.versionName", string(status, "versionName")));
        status.addProperty("update", base + "/sydavel.apk");
        status.addProperty("updateDirect", base + "/sydavel.apk");
        status.addProperty("md5", System.getProperty("sydavel.server.md5", apkMd5));
        return status;
    }

    /**
     * The channels that pass the test, the language patterns (a JSON array of regular expressions,
     * matched case-insensitively against "language"; none given: all) and the parental filter.
     */
    private List<JsonObject> filter(Map<String, String> form, Predicate<JsonObject> test) {
        String languages = form.getOrDefault("languages", "").trim();
        List<Pattern> patterns = new ArrayList<>();
        if (!languages.isEmpty()) {
            for (JsonElement language : new JsonParser().parse(languages).getAsJsonArray()) {
                patterns.add(Pattern.compile(language.getAsString(), Pattern.CASE_INSENSITIVE));
            }
        }
        boolean parental = "1".equals(form.get("parental"));
        return channels.stream()
                .filter(test)
                .filter(c -> patterns.isEmpty() || patterns.stream().anyMatch(p -> p.matcher(string(c, "language")).find()))
                .filter(c -> !(parental && flag(c, "parental")))
                .collect(Collectors.toList());
    }

    /** By name when alphabetical=1, else as given; only string and object values are sent. */
    private static List<JsonObject> sort(Map<String, String> form, List<JsonObject> found) {
        if ("1".equals(form.get("alphabetical"))) {
            found.sort(Comparator.comparing(c -> string(c, "name"), String.CASE_INSENSITIVE_ORDER));
        }
        List<JsonObject> reply = new ArrayList<>();
        for (JsonObject channel : found) {
            JsonObject item = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : channel.entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonObject() || value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    item.add(entry.getKey(), value);
                }
            }
            reply.add(item);
        }
        return reply;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "null" : value.getAsString();
    }

    private static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    /** The request's form: query string and url-encoded body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A data file, with {base} and {host} made from the setting. */
    private String text(String name) throws IOException {
        return Files.readString(DATA.resolve(name)).replace("{base}", base).replace("{host}", URI.create(base).getHost());
    }

    private static byte[] json(Object value) {
        return GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** An MPEG-TS segment: 188-byte packets (PAT and PMT pids, then a video PES), stuffed. */
    private static byte[] segment() {
        byte[] ts = new byte[188 * 20];
        Arrays.fill(ts, (byte) 0xFF);
        for (int p = 0; p < 20; p++) {
            int pid = p == 0 ? 0 : p == 1 ? 0x1000 : 0x100;
            ByteBuffer.wrap(ts, p * 188, 4).put((byte) 0x47).put((byte) ((p < 3 ? 0x40 : 0) | pid >> 8)).put((byte) pid).put((byte) (0x10 | (p & 15)));
        }
        ByteBuffer.wrap(ts, 2 * 188 + 4, 4).put(new byte[] {0, 0, 1, (byte) 0xE0});
        return ts;
    }

    /** An MP4 file: ftyp box, then an mdat box of a few KB. */
    private static byte[] mp4() {
        ByteBuffer mp4 = ByteBuffer.allocate(24 + 4096);
        mp4.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(4096).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return mp4.array();
    }

    /** The build's own package (aapt's target/resources.ap_), which the app takes for its own update. */
    private static byte[] apk() {
        try {
            return Files.readAllBytes(Paths.get("target/resources.ap_"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
