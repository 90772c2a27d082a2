package com.belbelix.sdk.vast.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A tiny Scheduler
 */
public class TinyScheduler {

    /**
     * Ticks are posted to this handler, so the listener runs on that handler's thread.
     */
    @NonNull
    private final Handler handler;
    @NonNull
    private final Runnable tick;
    private final long delayMillis;

    private boolean scheduled;
    private boolean running;

    @Nullable
    private Listener listener;

    /**
     * Instantiates a new {@link TinyScheduler} with a 1000 millisecond delay interval
     * between ticks
     *
     * @param handler The handler
     */
    public TinyScheduler(@NonNull Handler handler) {
        this(handler, 1000L);
    }

    /**
     * Instantiates a new {@link TinyScheduler}
     *
     * @param handler     The handler
     * @param delayMillis The delay between ticks
     */
    public TinyScheduler(@NonNull Handler handler, long delayMillis) {
        this.handler = handler;
        this.delayMillis = delayMillis;
        this.tick = new Runnable() {
            @Override
            public void run() {
                // Cleared before the listener runs so that scheduleNext() below is not blocked by
                // its own guard and can post the next tick.
                scheduled = false;
                if (listener != null) {
                    listener.doStuff();
                }
                if (running) {
                    scheduleNext();
                }
            }
        };
    }

    /**
     * Posts the next tick unless one is already scheduled
     */
    private void scheduleNext() {
        // At most one tick is pending at a time, so repeated start() calls do not speed up the
        // tick rate.
        if (scheduled) {
            return;
        }
        // postDelayed returns false if the message could not be queued; the flag then stays false
        // and a later start() can try again.
        scheduled = handler.postDelayed(tick, delayMillis);
    }

    /**
     * Stops the timer and destroy
     */
    public void destroy() {
        stop();
        listener = null;
    }

    /**
     * Sets a tick callback
     *
     * @param listener The {@link Listener}
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts or resumes the scheduler
     */
    public void start() {
        running = true;
        scheduleNext();
    }

    /**
     * Stops the timer
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
        // Reset so that a following start() is allowed to post again.
        scheduled = false;
    }

    /**
     * Interface definition for a callback to be invoked on every tick.
     */
    public interface Listener {

        /**
         * Invoked on every tick
         */
        void doStuff();

    }

}
