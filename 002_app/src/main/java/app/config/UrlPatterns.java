package app.config;

import java.util.regex.Pattern;

/** Media URLs that the resolvers look for in a loaded page or among its requests. */
public final class UrlPatterns {

    private static final String URL = "https?://[^\\s\"'<>\\\\]+?";
    private static final String END = "(?:\\?[^\\s\"'<>\\\\]*)?(?=[\\s\"'<>\\\\]|$)";

    /** HLS playlists, tried first. */
    public static final Pattern[] PRIMARY_PATTERNS = {
            Pattern.compile(URL + "\\.m3u8" + END),
    };

    /** DASH manifests and plain media files. */
    public static final Pattern[] FALLBACK_PATTERNS = {
            Pattern.compile(URL + "\\.mpd" + END),
            Pattern.compile(URL + "\\.(?:mp4|ts|flv|webm)" + END),
    };

    private UrlPatterns() {
    }
}
