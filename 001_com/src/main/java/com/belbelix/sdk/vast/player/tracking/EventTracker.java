package com.belbelix.sdk.vast.player.tracking;

import android.text.TextUtils;

import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.vast.domain.TrackingEvent;
import com.belbelix.sdk.vast.domain.VastModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracks all video events.
 */
public class EventTracker {

    private final EventStorage storage;
    private final HttpClient httpClient;
    private final ExecutorService executorService;
    /**
     * Never empty, because Builder.build refuses to create a tracker without it. It is added to
     * every tracking request.
     */
    private final String mediaUrl;

    /**
     * Constructor
     *
     * @param storage the {@link EventStorage} to get events to be tracked
     * @param httpClient the {@link HttpClient} to be used to send tracking events
     * @param executorService the {@link ExecutorService} where to submit sending events task
     * @param mediaUrl the url of media being tracked
     */
    private EventTracker(final EventStorage storage,
                         final HttpClient httpClient,
                         final ExecutorService executorService,
                         final String mediaUrl) {
        this.storage = storage;
        this.httpClient = httpClient;
        this.executorService = executorService;
        this.mediaUrl = mediaUrl;
    }

    /**
     * Send to server specific events
     *
     * @param events the list of events to be sent
     */
    private void sendEvents(final List<TrackingEvent> events) {
        sendEvents(events, null, null);
    }

    /**
     * Send to server specific events
     *
     * @param events the list of events to be sent
     * @param errorCode the code of error which caused the error event to be sent
     */
    private void sendEvents(final List<TrackingEvent> events, final Integer errorCode) {
        sendEvents(events, null, errorCode);
    }

    /**
     * Send to server specific events
     *
     * @param events the list of events to be sent
     * @param playerPosition the millis of playing position to be used in tracking event requests
     */
    private void sendEvents(final List<TrackingEvent> events, final Long playerPosition) {
        // The public methods pass a primitive long, which boxes to Long and resolves to this
        // overload. An int would box to Integer and be sent as an error code instead.
        sendEvents(events, playerPosition, null);
    }

    /**
     * Send to server specific events
     *
     * @param events the list of events to be sent
     * @param playerPosition the millis of playing position to be used in tracking event requests
     * @param errorCode the code of error which caused the error event to be sent
     */
    private void sendEvents(final List<TrackingEvent> events,
                            final Long playerPosition,
                            final Integer errorCode) {
        // Null means the type has no stored events. Empty means all of them are already tracked or
        // none matched the offset. Either way nothing is submitted.
        if (events == null || events.isEmpty()) {
            return;
        }
        // The storage has already marked these events tracked, so a task that fails to build or
        // send is not retried.
        final TrackingTask trackingTask = new TrackingTask.TrackingTaskBuilder()
                .setEvents(events)
                .setMediaUrl(mediaUrl)
                .setErrorCode(errorCode)
                .setTimeOffset(playerPosition)
                .build(httpClient);
        if (trackingTask == null) {
            // in case when task is invalid, do not submit it to executor
            return;
        }
        // Requests run on the executor thread. An exception thrown by the task stays in the
        // discarded Future and never reaches the caller.
        executorService.submit(trackingTask);
    }

    /**
     * Creates a default instance of {@link EventTracker} for production purposes
     *
     * @param model the {@link VastModel} vast model to track
     * @return a default instance of {@link EventTracker}
     */
    public static EventTracker buildDefault(final VastModel model) {
        // model must be non-null, because model.trackings is read before the builder's null
        // checks. Each tracker owns a new cached thread pool. The result is null when the model
        // has no media url.
        return new EventTracker.Builder()
                .setExecutorService(Executors.newCachedThreadPool())
                .setHttpClient(new HttpClient())
                .setVastModel(model)
                .setTrackerStorage(new EventStorage.EventStorageBuilder()
                        .setTrackings(model.trackings))
                .build();
    }

    /**
     * Track click event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void click(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(3, position, duration),
                position);
    }

    /**
     * Track close event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void close(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(15, position, duration),
                position);
    }

    /**
     * Track close linear event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void closeLinear(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(16, position, duration),
                position);
    }

    /**
     * Track companion click event
     */
    public void companionClick() {
        // With no position, the offset check is skipped and every untracked event of this type is
        // sent, without a time offset in the url.
        sendEvents(storage.getEvents(6));
    }

    /**
     * Track companion impression event
     */
    public void companionImpression() {
        sendEvents(storage.getEvents(19));
    }

    /**
     * Track complete event
     */
    public void complete() {
        sendEvents(storage.getEvents(12));
    }

    /**
     * Track creative view event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void creativeView(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(7, position, duration),
                position);
    }

    /**
     * Track error event
     *
     * @param errorCode - the error code to be tracked
     */
    public void error(final Integer errorCode) {
        // Error events go out only once. A later error with a different code finds them already
        // tracked and sends nothing.
        sendEvents(storage.getEvents(1), errorCode);
    }

    /**
     * Track first quartile event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void firstQuartile(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(9, position, duration),
                position);
    }

    /**
     * Track icon click event
     */
    public void iconClick() {
        sendEvents(storage.getEvents(5));
    }

    /**
     * Track icon impression event
     */
    public void iconImpression() {
        sendEvents(storage.getEvents(4));
    }

    /**
     * Track impression event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void impression(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(2, position, duration),
                position);
    }

    /**
     * Track mid point event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void midPoint(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(10, position, duration),
                position);
    }

    /**
     * Track pause event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void pause(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(13, position, duration),
                position);
    }

    /**
     * Track progress event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void progress(final long position, final long duration) {
        // Called on every progress report. Only events whose offset matches and that are not yet
        // tracked are sent.
        sendEvents(
                storage.getEventsWithin(17, position, duration),
                position);
    }

    /**
     * Track resume event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void resume(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(14, position, duration),
                position);
    }

    /**
     * Track skip event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void skip(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(18, position, duration),
                position);
    }

    /**
     * Track start event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void start(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(8, position, duration),
                position);
    }

    /**
     * Track third quartile event
     *
     * @param position the current position of the video
     * @param duration the duration of the video
     *
     * @see EventStorage#getEventsWithin(int, long, long)
     */
    public void thirdQuartile(final long position, final long duration) {
        sendEvents(
                storage.getEventsWithin(11, position, duration),
                position);
    }

    /**
     * Builder for initializing {@link EventTracker}
     */
    public static class Builder {

        private VastModel model;
        private ExecutorService executorService;
        private HttpClient httpClient;
        private EventStorage.EventStorageBuilder storageBuilder;

        /**
         * Builds the {@link EventTracker}
         *
         * @return a new instance of {@link EventTracker} or null if required data is missing
         */
        public EventTracker build() {

            // Returns null rather than throwing, so callers must check the result.
            if (model == null
                    || executorService == null
                    || httpClient == null) {
                return null;
            }

            // An empty media url also yields null, since every request built by TrackingTask
            // carries it.
            final String mediaUrl = model.mediaModel == null ? null : model.mediaModel.mediaUrl;
            if (TextUtils.isEmpty(mediaUrl)) {
                return null;
            }

            // Without a storage builder the tracker holds no events, and every tracking call does
            // nothing.
            EventStorage.EventStorageBuilder storage = storageBuilder;
            if (storage == null) {
                storage = new EventStorage.EventStorageBuilder();
            }
            return new EventTracker(storage.build(), httpClient, executorService, mediaUrl);
        }

        /**
         * Sets the {@link ExecutorService} for tracking events asynchronously
         *
         * @param executorService the {@link ExecutorService} to be used
         * @return current instance of {@link Builder}
         */
        public Builder setExecutorService(final ExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        /**
         * Sets the {@link HttpClient} for tracking events
         *
         * @param httpClient the {@link HttpClient} to be used
         * @return current instance of {@link Builder}
         */
        public Builder setHttpClient(final HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        /**
         * Sets the {@link EventStorage.EventStorageBuilder} which represents all tracking events
         *
         * @param builder the builder to initialize {@link EventStorage}
         * @return current instance of {@link Builder}
         */
        public Builder setTrackerStorage(final EventStorage.EventStorageBuilder builder) {
            this.storageBuilder = builder;
            return this;
        }

        /**
         * Sets the {@link VastModel} vast model per which tracking takes place
         *
         * @param model the {@link VastModel} to be used
         * @return current instance of {@link Builder}
         */
        public Builder setVastModel(final VastModel model) {
            this.model = model;
            return this;
        }
    }
}
