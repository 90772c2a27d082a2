/*
 * Downloads an http or https URL and saves the response body into MediaStorage, keeping the string
 * that save returns as the result. load sends the request through HttpClient with a
 * StorageResponseFactory, whose StorageResponseContent calls save only for 2xx statuses and
 * otherwise holds null. load itself never reads the cancel flag; it is only reported through
 * isLoadCanceled.
 */
package com.belbelix.sdk.nativead.network;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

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
  /**
   * Written by load on the worker thread and read through getResult from other threads, hence
   * volatile; null until a load succeeds.
   */
  @Nullable
  private volatile String result;
  /**
   * Set by cancelLoad and only read back by isLoadCanceled.
   */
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

  @WorkerThread
  @Override
  public void load() throws IOException, InterruptedException {
    final Uri uri = Uri.parse(url);
    final String scheme = uri.getScheme();
    if ("http".equals(scheme) || "https".equals(scheme)) {
      final HttpClient httpClient = new HttpClient(false);
      result = (String) httpClient.execute(
          new HttpRequest.Builder().setUrl(uri.toString()).build(),
          new StorageResponseFactory(mediaStorage, uri.toString())
      ).getContent();
    }
    // Reached with null for a skipped scheme, a non-2xx status or a save that returned null, so
    // every such failure surfaces as an IOException.
    if (result == null) {
      throw new IOException("Failed to decode stream.");
    }
  }

  @VisibleForTesting
  static final class StorageResponseFactory implements ResponseContentFactory<String> {

    @NonNull
    private final MediaStorage mediaStorage;
    @NonNull
    private final String url;

    @VisibleForTesting
    StorageResponseFactory(@NonNull MediaStorage mediaStorage, @NonNull String url) {
      this.mediaStorage = mediaStorage;
      this.url = url;
    }

    @NonNull
    @Override
    public final ResponseContent<String> create(
        int statusCode,
        @NonNull final InputStream inputStream
    ) throws IOException {
      return new StorageResponseContent(mediaStorage, url, statusCode, inputStream);
    }

    /** Saves a successful response body to the media storage; holds null otherwise. */
    static final class StorageResponseContent implements ResponseContent<String> {

      @Nullable
      private final String content;

      private StorageResponseContent(
          @NonNull MediaStorage mediaStorage,
          @NonNull String url,
          int statusCode,
          @NonNull InputStream inputStream
      ) throws IOException {
        // Only 200 to 299 stores the body; for example 204 is saved, while 304 or 404 leaves
        // content null.
        if (statusCode >= 200 && statusCode < 300) {
          this.content = mediaStorage.save(inputStream, url);
        } else {
          this.content = null;
        }
      }

      @Nullable
      @Override
      public final String getContent() {
        return content;
      }
    }
  }
}
