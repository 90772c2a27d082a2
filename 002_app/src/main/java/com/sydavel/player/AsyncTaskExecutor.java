package com.sydavel.player;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The executor that the player tasks and the stream loaders run on, so they run side by side.
 */
public final class AsyncTaskExecutor {

    public static final Executor concurrentExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

    private AsyncTaskExecutor() {
    }
}
