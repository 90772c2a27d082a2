/*
 * Routes named events with Bundle payloads to the subscribers registered for each action, doing
 * all work on one executor. publish, subscribe and unsubscribe only post tasks, and those tasks
 * change the queue and both maps under the subscribersByAction lock, so with the default
 * single-thread executor they take effect in call order. publish first enqueues the event, then
 * posts a second task that drains every queued event and calls each matching subscriber's
 * onReceive on the executor thread.
 */
package com.belbelix.sdk.vast;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

public class EventManager {

    /**
     * Events waiting for the next drain; an event whose action has no subscribers at drain time is
     * discarded, not kept for subscribers added later.
     */
    @NonNull
    @VisibleForTesting
    final Queue<EventRecord> eventQueue;
    /**
     * Maps each action to its subscribers; this map's monitor also guards the queue and the
     * reverse map in every task.
     */
    @NonNull
    final Map<String, Set<EventSubscriber>> subscribersByAction;
    /**
     * Reverse index so unsubscribe can reach each set holding a subscriber without scanning every
     * action.
     */
    @NonNull
    private final Map<EventSubscriber, Set<String>> actionsBySubscriber;
    @NonNull
    final ExecutorService executor;

    private EventManager() {
        this(Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r);
            }
        }));
    }

    @VisibleForTesting
    private EventManager(@NonNull ExecutorService executor) {
        this.eventQueue = new LinkedBlockingQueue<>();
        this.subscribersByAction = new HashMap<>();
        this.actionsBySubscriber = new HashMap<>();
        this.executor = executor;
    }

    @VisibleForTesting
    static final class PendingDelivery {
        @NonNull
        final EventRecord event;
        @NonNull
        final Set<EventSubscriber> subscribers;

        PendingDelivery(@NonNull EventRecord event, @NonNull Set<EventSubscriber> subscribers) {
            this.event = event;
            this.subscribers = subscribers;
        }
    }

    @VisibleForTesting
    static final class EventRecord {
        @Nullable
        final String action;
        @Nullable
        final Bundle bundle;

        EventRecord(@Nullable String action, @Nullable Bundle bundle) {
            this.action = action;
            this.bundle = bundle;
        }
    }

    /**
     * Creates the set on first use for a key; the HashSet ignores a duplicate, so subscribing
     * twice to one action still gives one delivery per event.
     */
    @VisibleForTesting
    static <K, V> void putIntoSetMap(@Nullable K key, @NonNull V value, Map<K, Set<V>> setMap) {
        Set<V> set = setMap.get(key);

        if (set == null) {
            set = new HashSet<>();
            setMap.put(key, set);
        }

        set.add(value);
    }

    /**
     * The holder class is initialized once, thread-safely, on the first call, so the instance is
     * created lazily.
     */
    public static EventManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void publish(@NonNull final Context context,
                        @NonNull final String action, @Nullable final Bundle bundle) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    eventQueue.add(new EventRecord(action, bundle));
                    final Context localContext = context;
                    // Each publish posts its own drain. If publishes A and B both enqueue before
                    // A's drain runs, that drain delivers A and B, both with A's context, and B's
                    // drain then finds the queue empty and returns.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (subscribersByAction) {
                                final int queueSize = eventQueue.size();
                                if (queueSize <= 0) {
                                    return;
                                }

                                // Matching subscriber sets are captured before the queue is
                                // cleared, so delivery works only from this list.
                                final List<PendingDelivery> pendingList =
                                        new ArrayList<>(queueSize);
                                for (EventRecord event : eventQueue) {
                                    final Set<EventSubscriber> subscribers =
                                            subscribersByAction.get(event.action);
                                    if (subscribers == null) {
                                        continue;
                                    }

                                    pendingList.add(new PendingDelivery(event, subscribers));
                                }

                                eventQueue.clear();

                                // onReceive runs on the executor thread while the lock is held; a
                                // subscribe or unsubscribe made from inside it is only posted, so
                                // the set being iterated does not change mid-loop.
                                for (PendingDelivery pending : pendingList) {
                                    for (EventSubscriber sub : pending.subscribers) {
                                        sub.onReceive(
                                                localContext,
                                                pending.event.action, pending.event.bundle);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public void subscribe(@NonNull final EventSubscriber subscriber,
                          @Nullable final List<String> actions) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {

                    if (actions != null && !actions.isEmpty()) {
                        for (String action : actions) {
                            putIntoSetMap(action, subscriber, subscribersByAction);
                            putIntoSetMap(subscriber, action, actionsBySubscriber);
                        }
                    } else {
                        // With a null or empty action list, the subscriber is filed under the
                        // literal key "null" and gets only events whose action equals that string.
                        putIntoSetMap("null", subscriber, subscribersByAction);

                        putIntoSetMap(subscriber, "null", actionsBySubscriber);
                    }
                }
            }
        });
    }

    public void unsubscribe(@Nullable final EventSubscriber subscriber) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (subscribersByAction) {
                    // No reverse entry means the subscriber was never registered or was already
                    // removed, so nothing is done.
                    final Set<String> actionsToRemove = actionsBySubscriber.remove(subscriber);
                    if (actionsToRemove == null) {
                        return;
                    }

                    for (String action : actionsToRemove) {
                        final Set<EventSubscriber> subscribers = subscribersByAction.get(action);
                        if (subscribers == null) {
                            continue;
                        }

                        subscribers.remove(subscriber);

                        // Dropping an emptied set removes the action key, so later drains skip
                        // that action through the null check.
                        if (subscribers.size() <= 0) {
                            subscribersByAction.remove(action);
                        }
                    }
                }
            }
        });
    }

    static final class InstanceHolder {
        private static final EventManager INSTANCE = new EventManager();
    }
}
