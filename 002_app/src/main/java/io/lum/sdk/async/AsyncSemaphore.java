/*
 * Blocks until a permit is available, and while it waits it keeps the calling thread busy by
 * running tasks taken from that thread's ThreadQueue. acquire and tryAcquire register this object
 * as the queue's waiter and put the previous waiter back on exit, so nested waits on one thread
 * unwind in order. release adds a permit and then passes this object to ThreadQueue.release.
 */
package io.lum.sdk.async;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AsyncSemaphore {
  /**
   * Starts with zero permits, so a wait cannot succeed until some release call has happened.
   */
  public java.util.concurrent.Semaphore  semaphore = new java.util.concurrent.Semaphore(0);

  public void acquire() throws InterruptedException {
    ThreadQueue queue = ThreadQueue.getOrCreateThreadQueue(Thread.currentThread());
    AsyncSemaphore prevWaiter = queue.waiter;
    queue.waiter = this;
    Semaphore queueSemaphore = queue.queueSemaphore;

    try {
      // Fast path #1.

      if (semaphore.tryAcquire())
        return;

      for (;;) {
        Runnable r = queue.remove();
        if (r == null) {
          // Takes at least one permit and all that are currently available, which clears queued
          // signals in one step before the permit check is retried.
          queueSemaphore.acquire( Math.max(1, queueSemaphore.availablePermits()) );
          // Fast path #2.
          if (semaphore.tryAcquire())
            return;
        }
        else {
          r.run();
        }
      }
    }
    finally {
      queue.waiter = prevWaiter;
    }
  }

  public void release() {
    semaphore.release();
    ThreadQueue.release(this);
  }

  public boolean tryAcquire(long time, TimeUnit unit) throws InterruptedException {
    // This is a duration in milliseconds, not a point in time: 2 seconds gives 2000. Each queue
    // wait may use all of it, and the elapsed-time check after the wait ends the loop.
    long            deadline = TimeUnit.MILLISECONDS.convert(time, unit);
    ThreadQueue     queue = ThreadQueue.getOrCreateThreadQueue(Thread.currentThread());
    AsyncSemaphore  prevWaiter = queue.waiter;

    queue.waiter = this;

    Semaphore  queueSemaphore = queue.queueSemaphore;

    try {
      // Fast path #1.

      if (semaphore.tryAcquire())
        return true;

      long start = System.currentTimeMillis();

      for (;;) {
        Runnable r = queue.remove();
        if (r == null) {
          if (!queueSemaphore.tryAcquire(Math.max(1, queueSemaphore.availablePermits()), deadline, TimeUnit.MILLISECONDS))
            return false;

          // Fast path #2.
          if (semaphore.tryAcquire())
            return true;
          if ((System.currentTimeMillis() - start) >= deadline)
            return false;
        }
        else {
          r.run();
        }
      }
    }
    finally {
      queue.waiter = prevWaiter;
    }
  }
}
