/*
 * Runs Runnables through etask.run and, once init has armed an expiry timer, tracks each run in
 * flight so that the stop callback fires only after the timer has expired and no tracked run
 * remains. add tags each run with a random id kept in a set guarded by m_lock. Both the end of
 * each tracked run and the timer's expiry call on_stop, which checks the expired flag, then the
 * set size, then the stopping flag. add tracks nothing before init or after uninit.
 */
package io.lum.sdk;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class tasks
{
    static private volatile Runnable m_on_stop;
    static private volatile zerr.comp m_zerr = util.zerrc("tasks");
    static private volatile Timer m_stop_t = null;
    static private final Object m_lock = new Object();
    // NOTE: HashSet is not thread safe
    static private volatile HashSet<String> m_tasks = new HashSet<String>();
    static private volatile AtomicBoolean m_expired = new AtomicBoolean(false);
    static private volatile AtomicBoolean m_stopping = new AtomicBoolean(false);

    /**
     * The finally removes the id and calls on_stop even when fn throws, so the last run to finish
     * after expiry still triggers the stop callback.
     */
    private static void run_tracked(String task_id, Runnable fn)
    {
        synchronized (m_lock) { m_tasks.add(task_id); }
        try { fn.run(); }
        finally
        {
            synchronized (m_lock) { m_tasks.remove(task_id); }
            on_stop();
        }
    }

    static public void add(Runnable fn)
    {
        // With no timer armed there is no expiry to wait for, so the run goes out untracked.
        if (m_stop_t == null)
        {
            bypass(fn);
            return;
        }

        String task_id = UUID.randomUUID().toString();
        Runnable run = () -> { run_tracked(task_id, fn); };
        etask.run(run);
    }

    static public void bypass(Runnable fn)
    {
        etask.run(fn);
    }

    static public synchronized void init(long ms, Runnable on_stop)
    {
        if (m_stop_t != null)
        {
            m_zerr.err("already inited");
            return;
        }

        m_zerr.notice("initing: will expire after %s", util.fmt_dur(ms));
        m_on_stop = on_stop;
        m_stop_t = new Timer();
        // Fires stop once, ms milliseconds from now, on the Timer's own thread.
        m_stop_t.schedule(new TimerTask(){ public void run() { stop(); } }, ms);
    }

    static public boolean is_stopping()
    {
        // Becomes true as soon as the timer fires, even while tracked runs are still finishing.
        return m_expired.get();
    }

    static private void on_stop()
    {
        if (!m_expired.get())
            return;

        int tasks_count;
        synchronized (m_lock) { tasks_count = m_tasks.size(); }

        if (tasks_count > 0)
        {
            m_zerr.notice("%d tasks are still running", tasks_count);
            return;
        }

        // getAndSet lets only one caller through, so m_on_stop runs at most once when the timer
        // and finishing runs race past the count check together.
        if (m_stopping.getAndSet(true))
        {
            m_zerr.notice("already stopping");
            return;
        }

        m_zerr.notice("stopping");
        m_on_stop.run();
    }

    static private void stop()
    {
        // Only the first expiry proceeds; a repeat call returns without checking again.
        if (m_expired.getAndSet(true))
            return;

        m_zerr.notice("expired");
        on_stop();
    }

    static public synchronized void uninit()
    {
        if (m_stop_t == null)
            return;

        try
        {
            // Cancelling stops only a pending expiry; flags already set by an earlier expiry stay
            // as they are.
            m_stop_t.cancel();
            m_stop_t = null;
        }
        catch (Exception e) { }
    }
}
