package com.belbelix.sdk.vast.player.tracking;

import android.util.SparseArray;

import com.belbelix.sdk.vast.domain.TrackingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accumulates all tracking for passed VAST model and
 * maps them to their event type
 */
public class EventStorage {

    /**
     * Keyed by event type, and each list keeps the order of the input list. Stored as passed,
     * without a copy.
     */
    final SparseArray<List<TrackingEvent>> events;

    /**
     * Constructor
     *
     * @param events mapping of event types
     *               to all events with that type {@link TrackingEvent}
     */
    EventStorage(final SparseArray<List<TrackingEvent>> events) {
        this.events = events;
    }

    /**
     * Retrieves all not-yet-tracked events which matches with passed {@code eventType}
     *
     * @param eventType the event type that represents kind of tracking
     * @return a new {@link List} of {@link TrackingEvent} that matches
     * the condition OR null if no events of that type are stored
     */
    synchronized List<TrackingEvent> getEvents(final int eventType) {
        // Passing -1 for both values disables the offset check.
        return getEventsWithin(eventType, -1, -1);
    }

    /**
     * Retrieves all not-yet-tracked events which match passed {@code eventType}
     * and pass the event's offset check for the given position and duration.
     * Returned events are marked as tracked.
     *
     * @param eventType the event type that represents kind of tracking
     * @param playerPosition the current position of the video, or -1 to skip the offset check
     * @param frameTimeMillis the duration of the video, or -1 to skip the offset check
     * @return a new {@link List} of {@link TrackingEvent} that matches
     * the condition OR null if no events of that type are stored
     */
    synchronized List<TrackingEvent> getEventsWithin(final int eventType,
                                                     final long playerPosition,
                                                     final long frameTimeMillis) {
        // Returns null for an unknown type, but an empty list when every event of the type is
        // already tracked.
        final List<TrackingEvent> trackingList = events.get(eventType);
        if (trackingList == null) {
            return null;
        }

        final List<TrackingEvent> result = new ArrayList<>();
        for (final TrackingEvent event : trackingList) {
            // && binds tighter than ||. An event is skipped if it is already tracked, or if both
            // values are given and its offset does not match. Either value being -1 disables the
            // offset check.
            if (event.isTracked()
                    || playerPosition != -1
                    && frameTimeMillis != -1
                    && !event.matchesOffset(frameTimeMillis, playerPosition)) {
                continue;
            }
            // ArrayList.add always returns true, so every returned event is marked tracked before
            // it is sent. A failed send is not retried.
            event.tracked = result.add(event);
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Builder for initializing {@link EventStorage}
     */
    public static class EventStorageBuilder {

        private List<TrackingEvent> trackings;

        /**
         * Sets the list of all objects off {@link TrackingEvent}
         *
         * @param events the list of {@link TrackingEvent} to be stored
         * @return current instance of {@link EventStorageBuilder}
         */
        public EventStorageBuilder setTrackings(final List<TrackingEvent> events) {
            // Defensive copy. A null list throws NullPointerException here.
            this.trackings = new ArrayList<>(events);
            return this;
        }

        /**
         * Builds the instance of {@link EventStorage}
         *
         * @return the {@link EventStorage} object
         */
        public EventStorage build() {
            final List<TrackingEvent> tracks = trackings == null ?
                    Collections.<TrackingEvent>emptyList() : trackings;
            final SparseArray<List<TrackingEvent>> mapping = new SparseArray<>();

            for (final TrackingEvent event : tracks) {

                final int trackingType = event.type;
                List<TrackingEvent> eventsList = mapping.get(trackingType);

                if (eventsList == null) {
                    eventsList = new ArrayList<>();
                    // append is cheapest for increasing keys but still correct in any order.
                    mapping.append(trackingType, eventsList);
                }
                eventsList.add(event);
            }

            return new EventStorage(mapping);
        }
    }
}
