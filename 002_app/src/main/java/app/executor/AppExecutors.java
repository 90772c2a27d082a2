/*
 * Supplies one lazily created, process-wide set of three executors: a single-thread executor for
 * disk work, a pool of three threads for network work, and one that posts tasks to the Android
 * main thread's looper.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors
{
    public static AppExecutors instance;
    public final Executor networkIo;
    public final Executor diskIo;
    public final Executor mainThread;

    public static AppExecutors getInstance() {
        if (instance == null) {
            // The second null test inside the lock stops two racing first callers from each
            // building their own set.
            synchronized (AppExecutors.class) {
                if (instance == null) {
                    // The constructor takes disk before network, so disk tasks run one at a time
                    // on a single thread.
                    instance = new AppExecutors(
                            Executors.newSingleThreadExecutor(),
                            Executors.newFixedThreadPool(3),
                            new MainThreadExecutor()
                    );
                }
            }
        }
        return instance;
    }

    public AppExecutors(Executor diskIO, Executor networkIO, Executor mainThread) {
        this.diskIo = diskIO;
        this.networkIo = networkIO;
        this.mainThread = mainThread;
    }

    public static class MainThreadExecutor implements Executor {
        public Handler handler = new Handler(Looper.getMainLooper());
        @Override
        public void execute(@NonNull Runnable command) {
            handler.post(command);
        }
    }
}
