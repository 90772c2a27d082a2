/*
 * Runs an HTTP GET or POST through the native Curl wrapper and turns the callbacks it receives
 * into an HttpResponse. createWithToken builds a client, registers it as the Curl callback target
 * and, under a class-wide lock, refreshes the shared auth token that performPost later attaches.
 * During a transfer, headerData records the status code, status lines and header map, while
 * readData appends body bytes to a chunked buffer; performGet or performPost then packages them.
 * Each perform call ends with curl.cleanup in a finally block, and none of the accumulated state
 * is ever reset.
 */
package app.net;

import androidx.preference.PreferenceManager;

import app.config.AppInfo;
import app.eldabex.AppUtils;
import app.eldabex.CaseInsensitiveMap;
import app.text.ChunkedByteBuffer;
import app.text.IoUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sydavel.android.App;
import com.sydavel.api.Curl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient implements Curl.WriteCallback, Curl.HeaderCallback, Curl.ProgressCallback {
    /**
     * Shared by every client; tokenTime records when the token was fetched, and both fields are
     * written only under tokenLock in createWithToken.
     */
    public static String authToken;
    public static long tokenTime;
    public static final Object tokenLock = new Object();
    /**
     * Captures the numeric status from a status line, e.g. "HTTP/1.1 404 Not Found" gives 404; a
     * version without a minor part such as "HTTP/2 200" does not match.
     */
    public final Pattern statusPattern = Pattern.compile("HTTP/\\d+\\.\\d+\\s+(\\d+)\\s+");
    public final Curl curl = new Curl();
    public final boolean dohEnabled;
    public final ChunkedByteBuffer responseBuffer = new ChunkedByteBuffer();
    public final AtomicInteger statusCode = new AtomicInteger();
    public final StringBuffer headerLines = new StringBuffer();
    public final CaseInsensitiveMap<String, String> responseHeaders = new CaseInsensitiveMap<>();
    public final String userAgent;

    public static HttpClient createWithToken() throws RequestException {
        HttpClient httpClient = new HttpClient();
        httpClient.curl.init(httpClient, null, httpClient, null, httpClient.dohEnabled);

        synchronized (tokenLock) {
            // Age of the current token in ms; a refresh happens when no token exists yet or the
            // token is more than two hours (7,200,000 ms) old.
            long expiry = System.currentTimeMillis() - tokenTime;
            if (authToken == null || expiry > 2L * 60L * 60L * 1000L) {
                try {
                    byte[] authBody = httpClient.curl.performAuth();
                    // A null body, an IOException or a JSON error leaves authToken and tokenTime
                    // unchanged, so the old token (or null) stays in use and the next call tries
                    // the refresh again.
                    if (authBody != null) {
                        String responseBody = IoUtils.decode(authBody, "UTF-8");
                        JSONObject tokenObject = new JSONObject(responseBody);
                        authToken = tokenObject.getString("token");
                        tokenTime = System.currentTimeMillis();
                    }
                } catch (IOException exception) {
                } catch (JSONException e) {
                }
            }
        }
        return httpClient;
    }

    public HttpClient() {
        this.userAgent = AppInfo.getUserAgent();
        this.dohEnabled = PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .getBoolean("com.sydavel.android.preferences.network.doh.doh.doh", false);
    }

    @Override
    public int headerData(byte[] buffer) {
        if (buffer == null) {
            return 0;
        } else {
            String line = new String(buffer);
            // The blank line that closes the header block is consumed without being parsed.
            if ("".equals(line.trim())) {
                return buffer.length;
            }

            // Split the header line on ':' into at most two parts (name and value)
            String[] tokens;
            int length = line.length();
            if (length == 0) {
                tokens = AppUtils.EMPTY_STRINGS;
            } else {
                ArrayList<String> parts = new ArrayList<>();
                char separator = ":".charAt(0);
                int index = 0;
                boolean inToken = false;
                int start = 0;
                int count = 1;
                while (index < length) {
                    if (line.charAt(index) == separator) {
                        if (inToken) {
                            // The second separator after a token ends the scan, and the rest of
                            // the line, colons included, becomes the value: "Host: a:80" yields
                            // ["Host", " a:80"]. Leading or repeated colons add no empty parts:
                            // "a::b" yields ["a", "b"].
                            if (count++ == 2) {
                                index = length;
                            }
                            parts.add(line.substring(start, index));
                            inToken = false;
                        }
                        start = ++index;
                        continue;
                    }
                    index++;
                    inToken = true;
                }
                if (inToken) {
                    parts.add(line.substring(start, index));
                }
                tokens = parts.toArray(new String[0]);
            }

            // Two parts form a name/value header. A single part, such as a colon-free status line,
            // is tried as a status; 100 Continue is skipped, so the last other status wins and
            // each non-100 status line is appended to headerLines.
            if (tokens.length == 2) {
                responseHeaders.put(tokens[0].trim(), tokens[1].trim());
            } else if (tokens.length == 1) {
                String status = tokens[0];
                Matcher statusMatcher = statusPattern.matcher(tokens[0]);
                if (statusMatcher.find()) {
                    int code = Integer.parseInt(Objects.requireNonNull(statusMatcher.group(1)));
                    if (code != 100) {
                        statusCode.set(code);
                        headerLines.append(tokens[0]);
                    }
                }
            }

            // Returning the full length reports every byte of the line as handled.
            return buffer.length;
        }
    }

    @Override
    public int readData(byte[] buffer) {
        if (buffer == null) {
            return 0;
        } else {
            try {
                // Body bytes are appended as they arrive; 0 is returned when buffering fails or
                // the buffer is null.
                responseBuffer.write(buffer);
            } catch (IOException e) {
                return 0;
            }
            return buffer.length;
        }
    }

    public HttpResponse performGet(String url) {
        HttpResponse response;
        try {
            // Any result other than CURLE_OK is logged to Crashlytics and thrown as an unchecked
            // RequestException, and the finally block still runs cleanup.
            CurlCode resultCode = curl.performGet(url, userAgent);
            if (resultCode != CurlCode.CURLE_OK) {
                FirebaseCrashlytics.getInstance().log("performGet Url: " + url + " Error Code: " + resultCode.toString());
                throw new RequestException(resultCode);
            }

            // The response receives this client's header map object itself, and statusCode holds
            // the last non-100 status seen.
            response = new HttpResponse(statusCode.get(), headerLines.toString(), responseHeaders, responseBuffer.toByteArray());
        } finally {
            curl.cleanup();
        }
        return response;
    }

    public HttpResponse performPost(String url, HashMap<String, String> data) {
        HttpResponse response;
        try {
            // The shared token is put into the caller's own map, modifying it, before the map is
            // encoded as the POST query.
            data.put("token", authToken);

            String query = AppUtils.buildQuery(data);
            CurlCode resultCode = curl.performPost(url, userAgent, query);
            if (resultCode != CurlCode.CURLE_OK) {
                FirebaseCrashlytics.getInstance().log("performPost Url: " + url + " Error Code: " + resultCode.toString());
                throw new RequestException(resultCode);
            }

            response = new HttpResponse(statusCode.get(), headerLines.toString(), responseHeaders, responseBuffer.toByteArray());
        } finally {
            curl.cleanup();
        }
        return response;
    }

    @Override
    public void progressData(long downloadNow, long downloadTotal) {
    }

    @Override
    public void finalize() throws Throwable {
        // Cleanup runs again on finalization, in addition to the cleanup each perform call has
        // already done.
        curl.cleanup();
        super.finalize();
    }
}
