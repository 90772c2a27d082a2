package com.belbelix.sdk.vast.player.tracking;

import android.text.TextUtils;

import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpMethod;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.vast.domain.TrackingEvent;
import com.belbelix.sdk.vast.domain.TrackingRequestBuilder;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Responsible for sending tracking events for passed VAST model.
 */
class TrackingTask implements Runnable {

    private final HttpClient httpClient;
    /**
     * Fully built request urls. The builder never creates a task with an empty list.
     */
    final List<String> urls;

    /**
     * Constructor for {@link TrackingTask}
     *
     * @param httpClient the {@link HttpClient} to be used for sending requests
     * @param urls a {@link List} of urls that will be hit
     */
    private TrackingTask(final HttpClient httpClient,
                         final List<String> urls) {
        this.httpClient = httpClient;
        this.urls = urls;
    }

    @Override
    public void run() {
        // Requests go out one after another on the executor thread. A url that fails with
        // IOException is logged and the rest are still sent; other exceptions end the loop.
        for (final String url : this.urls) {
            try {
                VASTLog.d("Trying to track event: url [" + url + "]");
                // The status code is only logged, so non-2xx responses are not treated as
                // failures.
                VASTLog.d("Tracking event: url [" + url + "], statusCode ["
                        + httpClient.execute(
                                new HttpRequest.Builder()
                                        .setHttpMethod(HttpMethod.GET)
                                        .setUrl(url).build()
                        ).getStatusCode() + "]");
            } catch (IOException e) {
                VASTLog.d("Failed to track event: url: [" + url + "], reason ["
                        + e.getMessage() + "]");
            }
        }
    }

    /**
     * Builder for {@link TrackingTask}
     */
    static class TrackingTaskBuilder {

        private List<TrackingEvent> events;
        private String mediaUrl;
        private Long timeOffset;
        private Integer errorCode;

        /**
         * Sets the error code which will be filled in url
         *
         * @param errorCode the code to be set as error
         * @return the builder instance
         */
        TrackingTaskBuilder setErrorCode(final Integer errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * Sets the offset when event occurred
         *
         * @param timeOffset the offset in millis
         * @return the builder instance
         */
        TrackingTaskBuilder setTimeOffset(final Long timeOffset) {
            this.timeOffset = timeOffset;
            return this;
        }

        /**
         * Sets the url of media, which is being tracked
         *
         * @param mediaUrl the url of media
         * @return the builder instance
         */
        TrackingTaskBuilder setMediaUrl(final String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        /**
         * Sets list of {@link TrackingEvent} to be filled
         * in {@link TrackingRequestBuilder} to generate tracking url
         *
         * @param events the list of events available for current task
         * @return the builder instance
         */
        TrackingTaskBuilder setEvents(List<TrackingEvent> events) {
            // Must be non-null. This wraps without copying, so later changes to the caller's list
            // show through.
            this.events = Collections.unmodifiableList(events);
            return this;
        }

        /**
         * Builds a task for sending tracking events
         *
         * @param httpClient the {@link HttpClient} to be used
         * @return a new instance of {@link TrackingTask} or null if there is nothing to send
         */
        TrackingTask build(final HttpClient httpClient) {
            if (events == null || events.isEmpty()) {
                return null;
            }

            final List<String> requestUrls = new ArrayList<>();
            // Events with an empty url are skipped. Every request shares the same time offset,
            // media url and error code.
            for (final TrackingEvent event : events) {
                final String url = event.url;
                if (!TextUtils.isEmpty(url)) {
                    final String requestUrl = TrackingRequestBuilder
                            .forUrl(url)
                            .setTimeOffset(timeOffset)
                            .setMediaUrl(mediaUrl)
                            .setErrorCode(errorCode)
                            .build();
                    requestUrls.add(requestUrl);
                }
            }

            // Null when no event had a url, so the caller submits nothing.
            if (requestUrls.isEmpty()) {
                return null;
            }

            return new TrackingTask(httpClient, requestUrls);
        }
    }
}
