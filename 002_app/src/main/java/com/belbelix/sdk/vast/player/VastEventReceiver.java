package com.belbelix.sdk.vast.player;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.vast.EventManager;
import com.belbelix.sdk.vast.EventSubscriber;

import java.util.Collections;

/**
 * Receives VAST player events published through the {@link EventManager} and dispatches them
 * to the callback
 */
public class VastEventReceiver implements EventSubscriber {

    /**
     * One receiver for the whole process. It is set by subscribe() and cleared by unsubscribe().
     */
    @Nullable
    private static VastEventReceiver instance;
    @NonNull
    private final Callback callback;

    /**
     * Instantiates a new {@link VastEventReceiver}
     *
     * @param callback The {@link Callback} callback
     */
    @VisibleForTesting
    private VastEventReceiver(@NonNull final Callback callback) {
        this.callback = callback;
    }

    /**
     * Helper method to send an event
     *
     * @param context   A valid {@link Context}
     * @param eventName String key of event to be sent
     */
    private static void sendEvent(@NonNull final Context context, @NonNull final String eventName) {
        final Bundle bundle = new Bundle();
        // This extra key must match the one read in onReceive, or every event is dropped as having
        // an empty type.
        bundle.putString("com.belbelix.sdk.vast.player.extra.EVENT_TYPE", eventName);
        // This action must match the one passed to subscribe(), or the receiver never sees the
        // event.
        EventManager.getInstance().publish(context, "com.belbelix.sdk.vast.player.action.VAST_EVENTS", bundle);
    }

    /**
     * Sends a clicked event
     *
     * @param context A valid {@link Context}
     */
    public static void sendClicked(@NonNull final Context context) {
        // Each event name sent here must match a case in onReceive; any other name is only logged
        // as an error.
        sendEvent(context, "clicked");
    }

    /**
     * Sends a closed event
     *
     * @param context A valid {@link Context}
     */
    public static void sendClosed(@NonNull Context context) {
        sendEvent(context, "closed");
    }

    /**
     * Sends a completed event
     *
     * @param context A valid {@link Context}
     */
    public static void sendCompleted(@NonNull final Context context) {
        sendEvent(context, "completed");
    }

    /**
     * Sends an error event
     *
     * @param context A valid {@link Context}
     */
    public static void sendError(@NonNull final Context context) {
        sendEvent(context, "error");
    }

    /**
     * Sends a started event
     *
     * @param context A valid {@link Context}
     */
    public static void sendStarted(@NonNull final Context context) {
        sendEvent(context, "started");
    }

    /**
     * Subscribes to Vast events (e.g. click, start, complete, error)
     * This receiver is a singleton
     *
     * @param callback The {@link Callback} where events will be notified
     */
    @UiThread
    public static void subscribe(@NonNull final Callback callback) {
        // A second subscribe with another callback is ignored. The first callback keeps receiving
        // events until unsubscribe() is called.
        if (instance != null) {
            return;
        }

        // Assigned before subscribing so that the registered object is the same one unsubscribe()
        // later removes.
        instance = new VastEventReceiver(callback);
        EventManager.getInstance().subscribe(instance, Collections.singletonList(
                "com.belbelix.sdk.vast.player.action.VAST_EVENTS"));
    }

    /**
     * Unsubscribes
     */
    @UiThread
    public static void unsubscribe() {
        if (instance == null) {
            return;
        }

        // The same object that was registered must be passed here for the subscription to be
        // removed.
        EventManager.getInstance().unsubscribe(instance);
        instance = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(@NonNull final Context context, @Nullable final String action,
                          @Nullable final Bundle bundle) {
        // A message without an action or a bundle is logged and dropped, and no callback is
        // invoked.
        if (action == null || bundle == null) {
            Logger.debug("NativeVastEventReceiver received empty message");
            return;
        }

        final String type = bundle.getString("com.belbelix.sdk.vast.player.extra.EVENT_TYPE");
        if (type == null) {
            Logger.debug("NativeVastEventReceiver received empty event type");
            return;
        }
        // Events are dispatched on the event name alone; the action is only checked for null.
        switch (type) {
            case "started":
                callback.started();
                break;
            case "completed":
                callback.completed();
                break;
            case "clicked":
                callback.clicked();
                break;
            case "closed":
                callback.closed();
                break;
            case "error":
                callback.error();
                break;
            default:
                Logger.error("Unknown event [" + type + "]");
        }
    }

    /**
     * A callback to be transmitted once a status changes
     */
    public interface Callback {

        /**
         * Invoked once the player closes
         */
        void closed();

        /**
         * Invoked once the user finishes watching the ad
         */
        void completed();

        /**
         * Invoked once the user touches the ad
         */
        void clicked();

        /**
         * Invoked once an error occurs
         */
        void error();

        /**
         * Invoked once user starts watching the ad
         */
        void started();

    }

}
