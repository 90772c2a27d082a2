/*
 * Ties media-loading outcomes for one request URL to one listener through EventManager. The static
 * sendLoaded and sendError publish a Bundle carrying the request URL plus a cache URL or error
 * text under one of two action strings. An instance subscribed with getEventActions receives every
 * such event, ignores those for other request URLs and forwards the rest to its listener.
 * Callbacks arrive on the EventManager executor thread, not on the caller's.
 */
package com.belbelix.sdk.vast;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.vast.util.VASTLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VastMediaLoadingEventSubscriber implements EventSubscriber {

  public interface Listener {

    void onLoaded(@NonNull String requestUrl, @NonNull String cacheUrl);

    void onError(@NonNull String requestUrl, @Nullable String error);
  }

  /**
   * The two actions this class publishes and handles; the list is unmodifiable, so callers of
   * getEventActions cannot change it.
   */
  @NonNull
  private static final List<String> EVENT_ACTIONS = Collections.unmodifiableList(
      Arrays.asList(
          "com.belbelix.sdk.vast.action.media.load.complete",
          "com.belbelix.sdk.vast.action.media.load.error"));

  @NonNull
  private final String requestUrl;

  /**
   * Set after construction; while it is null, matching events are dropped, not held.
   */
  @Nullable
  private Listener listener;

  public VastMediaLoadingEventSubscriber(@NonNull String requestUrl) {

    this.requestUrl = requestUrl;
  }

  @NonNull
  public static List<String> getEventActions() {
    return EVENT_ACTIONS;
  }

  public static void sendError(@NonNull Context context, @NonNull String requestUrl,
                               @Nullable String error) {

    final Bundle bundle = new Bundle();
    bundle.putString("request_url", requestUrl);
    bundle.putString("error_message", error);

    EventManager.getInstance().publish(
        context,
        "com.belbelix.sdk.vast.action.media.load.error",
        bundle);
  }

  public static void sendLoaded(@NonNull Context context, @NonNull String requestUrl,
                                @NonNull String cacheUrl) {

    final Bundle bundle = new Bundle();
    bundle.putString("request_url", requestUrl);
    bundle.putString("cache_url", cacheUrl);

    EventManager.getInstance().publish(
        context,
        "com.belbelix.sdk.vast.action.media.load.complete",
        bundle);
  }

  @Override
  public void onReceive(@NonNull Context context, @Nullable String action,
                        @Nullable Bundle data) {

    if (action == null || data == null) {
      VASTLog.d("VastMediaLoadingEventSubscriber received empty message");
      return;
    }

    switch (action) {
      case "com.belbelix.sdk.vast.action.media.load.complete":
        if (this.listener == null) {
          return;
        }
        String cacheRequestUrl = data.getString("request_url");
        // Calling equals on the stored non-null URL handles a bundle without request_url: null
        // never matches, so that event is ignored.
        if (requestUrl.equals(cacheRequestUrl)) {
          String cachedUrl = data.getString("cache_url");
          VASTLog.d("Vast media cached. Cache Url: " + cachedUrl);
          // A completion with no cache_url becomes onError, so onLoaded only ever receives a
          // non-null cache URL.
          if (cachedUrl == null) {
            VASTLog.d("Vast media cache url is null. Request Url: " + cacheRequestUrl);
            this.listener.onError(cacheRequestUrl, "cache url is null");
            break;
          }
          this.listener.onLoaded(cacheRequestUrl, cachedUrl);
        }
        break;
      case "com.belbelix.sdk.vast.action.media.load.error":
        if (this.listener == null) {
          return;
        }
        String errorRequestUrl = data.getString("request_url");
        if (requestUrl.equals(errorRequestUrl)) {
          final String errorMessage = data.getString("error_message");
          VASTLog.d("Vast media failed to cache. Request Url: " + errorRequestUrl);
          // errorMessage can be null, because sendError accepts a null error and getString returns
          // that null.
          this.listener.onError(errorRequestUrl, errorMessage);
        }
        break;
      default:
        VASTLog.d("VastMediaLoadingEventSubscriber Unknown action [" + action + "]");
        break;
    }
  }

  public void setListener(@Nullable Listener listener) {

    this.listener = listener;
  }
}
