/*
 * Sends tracking requests for ad playback events. Each public event method asks a TrackingProvider
 * for the Tracking entries under a fixed integer key, and dispatch wraps any non-empty result in a
 * TrackingTask that runs on the executor with the shared HttpClient. The media URL is fixed at
 * construction and goes into every task, along with the elapsed time for position-based events and
 * the error code for error(). Instances come only from Builder, which returns null instead of
 * throwing when an input is missing; buildDefault supplies a fresh thread pool, a fresh client and
 * a copied tracking list.
 */
package com.belbelix.sdk.vast.player.tracking;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.domain.Tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Nothing changes after construction: all four fields are final and only the private constructor
 * sets them.
 */
public class EventTracker {

    /**
     * Source of the Tracking lists. Builder builds it from the given TrackerStorage, or from a
     * fresh one when none was set.
     */
    @NonNull
    private final TrackingProvider trackingProvider;
    @NonNull
    private final HttpClient httpClient;
    /**
     * Runs every TrackingTask, so event methods return before any request is made.
     */
    @NonNull
    private final ExecutorService executor;
    /**
     * Builder.build has already checked that this is non-empty, and it goes into every task this
     * tracker submits.
     */
    @NonNull
    private final String mediaUrl;

    /**
     * Returns null whenever Builder.build does, for example when the model has no media model or
     * its media URL is empty. Each call creates its own cached thread pool and HttpClient, so
     * trackers built this way share neither.
     */
    @Nullable
    public static EventTracker buildDefault(@NonNull VastModel vastModel) {

        Builder builder = new Builder()
                .setExecutorService(Executors.newCachedThreadPool())
                .setHttpClient(new HttpClient())
                .setVastModel(vastModel);
        TrackingProvider.TrackerStorage trackerStorage = new TrackingProvider.TrackerStorage();
        // Copies the model's list, so later changes to vastModel.trackings don't reach the storage
        // this tracker is built from.
        trackerStorage.trackings = new ArrayList<>(vastModel.trackings);
        return builder.setTrackerStorage(trackerStorage).build();

    }

    /**
     * Position-based events like this one pass elapsedTime and totalTime to getTrackingsAt and
     * forward elapsedTime to the task. The provider decides which entries match at that position.
     */
    public void impression(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(2, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    /**
     * The only event that sets errorCode. Elapsed time stays null and the lookup takes no
     * position.
     */
    public void error(@NonNull Integer errorCode) {
        final List<Tracking> trackings = trackingProvider.getTrackings(1);
        dispatch(trackings, null, errorCode);
    }

    public void click(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(3, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    /**
     * Events without a position (icons, companions, complete) use getTrackings and send neither an
     * elapsed time nor an error code.
     */
    public void iconImpression() {
        final List<Tracking> trackings = trackingProvider.getTrackings(4);
        dispatch(trackings, null, null);
    }

    public void iconClick() {
        final List<Tracking> trackings = trackingProvider.getTrackings(5);
        dispatch(trackings, null, null);
    }

    public void companionClick() {
        final List<Tracking> trackings = trackingProvider.getTrackings(6);
        dispatch(trackings, null, null);
    }

    public void creativeView(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(7, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void start(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(8, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void firstQuartile(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(9, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void midPoint(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(10, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void thirdQuartile(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(11, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void complete() {
        final List<Tracking> trackings = trackingProvider.getTrackings(12);
        dispatch(trackings, null, null);
    }

    public void pause(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(13, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void resume(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(14, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void close(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(15, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void closeLinear(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(16, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void progress(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(17, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void skip(long elapsedTime, long totalTime) {
        final List<Tracking> trackings = trackingProvider.getTrackingsAt(18, elapsedTime, totalTime);
        dispatch(trackings, elapsedTime, null);
    }

    public void companionImpression() {
        final List<Tracking> trackings = trackingProvider.getTrackings(19);
        dispatch(trackings, null, null);
    }

    // ==========================================
    //  Private
    // ==========================================

    private void dispatch(@Nullable List<Tracking> trackings,
                          @Nullable Long elapsedTime,
                          @Nullable Integer errorCode) {
        // A null or empty list sends nothing, so an event with no configured trackings costs no
        // task and no thread.
        if (trackings != null && !trackings.isEmpty()) {
            TrackingTask.TrackingTaskBuilder taskBuilder = new TrackingTask.TrackingTaskBuilder()
                    .setTrackings(trackings);
            // These fields are set directly on the task builder after setTrackings; a null
            // elapsedTime or errorCode is passed through unchanged.
            taskBuilder.mediaUrl = mediaUrl;
            taskBuilder.errorCode = errorCode;
            taskBuilder.elapsedTime = elapsedTime;
            TrackingTask task = taskBuilder.build(httpClient);
            // build can return null, and then the event is dropped without anything being
            // submitted.
            if (task == null) {
                return;
            }
            // The returned Future is discarded, so the caller neither waits for the requests nor
            // sees how they ended.
            executor.submit(task);
        }
    }

    /**
     * Private so that only Builder.build constructs, after it has checked every argument.
     */
    private EventTracker(@NonNull TrackingProvider trackingProvider,
                         @NonNull HttpClient httpClient,
                         @NonNull ExecutorService executor,
                         @NonNull String mediaUrl) {
        this.trackingProvider = trackingProvider;
        this.httpClient = httpClient;
        this.executor = executor;
        this.mediaUrl = mediaUrl;
    }

    /**
     * Every setter accepts null. Missing values are caught only in build, which then returns null.
     */
    public static class Builder {

        @Nullable
        private VastModel vastModel;

        @Nullable
        private HttpClient httpClient;

        @Nullable
        private ExecutorService executorService;

        @Nullable
        private TrackingProvider.TrackerStorage trackerStorage;

        @Nullable
        public EventTracker build() {

            // A missing model, executor or client yields null rather than an exception.
            if (vastModel == null || executorService == null || httpClient == null) {
                return null;
            }

            // A model without a media model is handled the same way as an empty media URL.
            final String mediaUrl = vastModel.mediaModel == null ? null : vastModel.mediaModel.mediaUrl;
            if (TextUtils.isEmpty(mediaUrl)) {
                return null;
            }

            // Without setTrackerStorage, a fresh TrackerStorage is built in its place.
            return new EventTracker(
                    (trackerStorage == null ? new TrackingProvider.TrackerStorage() : trackerStorage).build(),
                    httpClient, executorService, mediaUrl);

        }

        @NonNull
        public Builder setExecutorService(@Nullable ExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        @NonNull
        public Builder setHttpClient(@Nullable HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        @NonNull
        public Builder setTrackerStorage(@Nullable TrackingProvider.TrackerStorage trackerStorage) {
            this.trackerStorage = trackerStorage;
            return this;
        }

        @NonNull
        public Builder setVastModel(@Nullable VastModel vastModel) {
            this.vastModel = vastModel;
            return this;
        }

    }

}
