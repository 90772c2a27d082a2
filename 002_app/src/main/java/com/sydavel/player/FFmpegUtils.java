package com.sydavel.player;

import app.eldabex.AppUtils;

import java.util.Map;

/**
 * Puts a resolver's "headers" and "options" query strings into the map that native code opens a
 * source with.
 */
public class FFmpegUtils {

    /**
     * The headers go in as one "headers" entry of "Name: value\r\n" lines.
     */
    public static void setHeaders(Map<String, String> map, String headersQuery) {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> header : AppUtils.parseQuery(headersQuery).entrySet()) {
            lines.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (lines.length() > 0) {
            map.put("headers", lines.toString());
        }
    }

    /**
     * Each option goes in under its own key ("vst" and "ast" pick the video and audio stream).
     */
    public static void setOptions(Map<String, String> map, String optionsQuery) {
        map.putAll(AppUtils.parseQuery(optionsQuery));
    }
}
