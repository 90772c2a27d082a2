package app.config;

import java.nio.charset.StandardCharsets;

/**
 * Addresses of the app's server. The product's own addresses are not in this code: every address is
 * made from one setting, the system property {@code sydavel.server} (the stand-in server's base URL,
 * {@code http://localhost:8642} when it is not set). Addresses are kept as bytes, the form the callers
 * read.
 */
public final class ApiConfig {

    public static final String SERVER_PROPERTY = "sydavel.server";

    /** Status/update servers, tried in turn. */
    public static final byte[][] servers = {url("/status"), url("/status2")};

    /** The list of a category ({@code data=<key>}) or of the live channels ({@code data=live}). */
    public static final byte[] listEndpoint = url("/list");

    /** The latest items of a category (TV). */
    public static final byte[] categoryListEndpoint = url("/latest");

    public static final byte[] searchEndpoint = url("/search");

    /** Resolves pages for the m3u8server resolver. */
    public static final byte[] API_URL = url("/resolve");

    public static final byte[] DEFAULT_UPDATE_URL = url("/sydavel.apk");

    public static final byte[] LOAD_BALANCER_URL = url("/balancer");

    public static final byte[] tosLink = url("/tos.html");

    private ApiConfig() {
    }

    public static String decode(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    private static byte[] url(String path) {
        String base = System.getProperty(SERVER_PROPERTY, "http://localhost:8642");
        return (base + path).getBytes(StandardCharsets.UTF_8);
    }
}
