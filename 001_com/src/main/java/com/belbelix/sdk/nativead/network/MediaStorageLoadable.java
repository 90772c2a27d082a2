/*
 * A loader task that downloads media from an http or https URL into MediaStorage. Its result is
 * the string that MediaStorage.save returns for the saved body. HttpUtils builds the request and
 * runs it through HttpClient with a StringContentFactory. That factory creates a StringContent,
 * which writes the response stream to storage only for 2xx statuses. A non-http scheme, a non-2xx
 * status and a null from save all leave result null, and load then throws IOException. Cancelling
 * only sets the flag reported by isLoadCanceled.
 */
package com.belbelix.sdk.nativead.network;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;

import java.io.IOException;
import java.io.InputStream;

@Keep
public class MediaStorageLoadable implements Loader.Loadable {

    @NonNull
    private final MediaStorage mediaStorage;
    @NonNull
    private final String url;
    @Nullable
    private volatile String result;
    private volatile boolean isCanceled;

    public MediaStorageLoadable(@NonNull MediaStorage mediaStorage, @NonNull String url) {
        this.mediaStorage = mediaStorage;
        this.url = url;
    }

    @Nullable
    public String getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        isCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        final Uri uri = Uri.parse(url);
        if (HttpUtils.isHttpUri(uri)) {
            result = HttpUtils.download(mediaStorage, uri);
        }

        // This single message covers every way of getting no result: a wrong scheme, a non-2xx
        // status, or save returning null.
        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    static final class HttpUtils {

        static boolean isHttpUri(Uri uri) {
            final String scheme = uri.getScheme();
            // The comparison is case-sensitive, so "http" and "https" pass but a scheme written as
            // "HTTP" does not.
            return "http".equals(scheme) || "https".equals(scheme);
        }

        @Nullable
        static String download(@NonNull MediaStorage mediaStorage, @NonNull Uri uri)
                throws IOException {
            final HttpClient httpClient = new HttpClient(false);
            final String urlString = uri.toString();

            HttpRequest httpRequest = new HttpRequest.Builder()
                    .setUrl(urlString)
                    .build();
            final ResponseContent<String> responseContent =
                    httpClient.execute(httpRequest,
                            new StringContentFactory(mediaStorage, urlString));

            // The content is the body StringContent stored, which is null for a non-2xx response.
            return responseContent.getContent();
        }
    }

    static final class StringContentFactory implements ResponseContentFactory<String> {

        @NonNull
        private final MediaStorage mediaStorage;
        @NonNull
        private final String url;

        StringContentFactory(@NonNull MediaStorage mediaStorage, @NonNull String url) {
            this.mediaStorage = mediaStorage;
            this.url = url;
        }

        @NonNull
        @Override
        public final ResponseContent<String> create(int statusCode, @NonNull InputStream stream)
                throws IOException {
            // A new StringContent is built for each response. It reads the stream inside its
            // constructor, so the body has been consumed before create returns.
            return new StringContent(mediaStorage, url, statusCode, stream);
        }

        static final class StringContent implements ResponseContent<String> {

            @Nullable
            private final String body;

            // Saves the body to media storage only for 2xx responses
            private StringContent(@NonNull MediaStorage mediaStorage,
                                  @NonNull String url,
                                  int statusCode,
                                  @NonNull InputStream stream) throws IOException {
                // For example, a status of 200 or 204 saves the stream under the URL, while 301 or
                // 404 leaves body null without reading the stream.
                if (statusCode >= 200 && statusCode < 300) {
                    this.body = mediaStorage.save(stream, url);
                } else {
                    this.body = null;
                }
            }

            @Nullable
            public final String getBody() {
                return body;
            }

            @Nullable
            @Override
            public final String getContent() {
                return getBody();
            }
        }
    }
}
