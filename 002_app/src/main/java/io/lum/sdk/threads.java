/*
 * Starts named threads that run a Runnable, optionally bounded by a timeout, and records each live
 * one in a map under an increasing id. The JSON snapshot stored with it holds the group, the info,
 * the start time, the timeout and the caller's stack. run starts the thread, and run_and_record
 * stores the snapshot, runs fn directly or through exec_with_timeout, logs and reports failures,
 * and removes the entry in finally. Timed runs use a single-thread executor per group, but only
 * the executors held in thread_executors (at first just "svc_start") are kept; others are shut
 * down after each call. Every 20th register call in an app whose name starts with "svc" samples
 * thread counts into conf and reports them periodically.
 */
package io.lum.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class threads {
    private static zerr.comp m_zerr = util.zerrc("threads");
    private static volatile AtomicInteger m_registered_count = new AtomicInteger(0);
    private static AtomicInteger m_thread_id = new AtomicInteger(0); // to generate thread ID
    private static HashMap<Integer, JSONObject> m_thread_list = new HashMap<Integer, JSONObject>();
    private static volatile HashMap<String, thread_factory> thread_factories = new HashMap<String, thread_factory>();
    private static volatile HashMap<String, ExecutorService> thread_executors;
    /**
     * register samples thread counts on every 20th call.
     */
    private static final int m_step = 20;
    /**
     * Set the first time the live map exceeds 20 entries, so the memleak_thread report is sent
     * only once per process.
     */
    private static boolean perr_memleak_thread_sent;
    public static class thread_factory implements ThreadFactory {
        private int m_count = 0;
        private String m_name;

        public thread_factory(String name) { m_name = name; }

        /**
         * Names threads after the group plus a running count, e.g. wget_1, wget_2.
         */
        public Thread newThread(Runnable r) {
            m_count++;
            return new Thread(r, m_name + "_" + m_count);
        }
    }

    private static void run_and_record(int id, JSONObject info, int timeout, Runnable fn, String group, String info_str) {
        synchronized (m_thread_list) { m_thread_list.put(id, info); }
        // The first time more than 20 runs are recorded at once, this run's snapshot goes out as a
        // single memleak_thread report.
        if (m_thread_list.size() > 20 && !perr_memleak_thread_sent) {
            perr_memleak_thread_sent = true;
            util.perr("memleak_thread", info.toString());
        }

        try {
            if (timeout > 0) {
                // A false result means fn was cancelled at the deadline; is_perr decides whether
                // the timeout report is skipped for this group and info.
                if (!exec_with_timeout(fn, group, timeout)) {
                    if (!is_perr(group, info_str))
                        util.perr("thread_timeout", info.toString());
                    m_zerr.err("thread %s (%s) expired after %s", group, info_str, util.fmt_dur(timeout));
                    // Returning here still runs the finally, so the entry is removed on timeout
                    // too.
                    return;
                }
            } else
                fn.run();
            m_zerr.debug("thread %s(%s) finished", group, info_str);
        } catch (Exception e) {
            m_zerr.err("thread %s(%s) terminated: %s", group, info_str, zerr.e2s(e));
        } finally {
            synchronized (m_thread_list) { m_thread_list.remove(id); }
        }
    }

    /**
     * run calls this on the caller's thread, so the trace shows where run was invoked from, along
     * with the frames of bt_get itself.
     */
    private static String bt_get() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] backtrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement entry : backtrace) {
            sb.append(entry);
            sb.append("\n");
        }
        return sb.toString();

    }

    private static boolean exec_with_timeout(Runnable fn, String group, int timeout) throws InterruptedException, ExecutionException {
        boolean success;
        long startTime = System.currentTimeMillis();
        ExecutorService ex = get_thread_executor(group);
        // Timed runs in a kept group share one worker, so a run queued behind another spends part
        // of its timeout waiting.
        Future<?> future = ex.submit(fn);
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
            success = true;
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker; a fn that ignores interrupts keeps running after
            // success is set false.
            future.cancel(true);
            success = false;
        } finally {
            // Executors built on the fly for groups not in the map serve one call and are shut
            // down here; kept ones such as svc_start stay alive.
            if (!thread_executors.containsKey(group))
                ex.shutdownNow();
        }

        long duration = System.currentTimeMillis() - startTime;
        m_zerr.notice("%s executed in %sms", group, duration);
        // Reports only the first bucket the duration falls under, e.g. 320 ms sends
        // "<group>_exec_elapsed_500"; 2000 ms or more sends nothing.
        int[] timings = {50, 100, 250, 500, 1000, 1500, 2000};
        for (int s: timings) {
            if (duration < s) {
                util.perr(5, String.format("%s_exec_elapsed_%s", group, s), "" + duration, "", true);
                break;
            }
        }
        return success;
    }

    private static synchronized ExecutorService get_thread_executor(String name) {
        // Built lazily, with svc_start as its only entry.
        if (thread_executors == null) {
            thread_executors = new HashMap<String, ExecutorService>();
            String svc_start = "svc_start";
            thread_factory tf = get_thread_factory(svc_start);
            thread_executors.put(svc_start, Executors.newSingleThreadExecutor(tf));
        }
        if (thread_executors.containsKey(name))
            return thread_executors.get(name);
        thread_factory tf = get_thread_factory(name);
        return Executors.newSingleThreadExecutor(tf);
    }

    private static synchronized thread_factory get_thread_factory(String group) {
        if (!thread_factories.containsKey(group))
            thread_factories.put(group, new thread_factory(group));
        return thread_factories.get(group);
    }
    private static void get_total() {
        // Counts every live JVM thread, not only those started through run.
        int active = Thread.getAllStackTraces().size();
        // conf keeps high-water marks, so total is the larger of this sample and the stored
        // maximum.
        int total = Math.max(active, util.m_conf.get_int(conf.THREAD_ACTIVE_MAX));
        if (total > util.m_conf.get_int(conf.THREAD_ACTIVE_MAX))
            util.m_conf.set(conf.THREAD_ACTIVE_MAX, total);
        int custom = m_thread_list.size();
        int custom_total = Math.max(custom, util.m_conf.get_int(conf.THREAD_CUSTOM_MAX));
        if (custom_total > util.m_conf.get_int(conf.THREAD_CUSTOM_MAX))
            util.m_conf.set(conf.THREAD_CUSTOM_MAX, custom_total);
        m_zerr.notice("total: %d", active);
        m_zerr.notice("custom: %d", custom);
        long current_time = System.currentTimeMillis();
        long stats_ts = util.m_conf.get_long(conf.THREAD_STATS_TS);
        // The first sample only stores the timestamp and reports nothing.
        if (stats_ts == 0) {
            util.m_conf.set(conf.THREAD_STATS_TS, current_time);
            return;
        }
        // THREAD_STATS_DELAY defaults to 3600000 ms. The loop reports the highest limit the total
        // reaches, e.g. 55 gives THREAD_ACTIVE_MAX_50, and a total below 30 gives none.
        if (current_time - stats_ts > util.m_conf.get_int(conf.THREAD_STATS_DELAY, 3600000)) {
            util.perr(conf.THREAD_ACTIVE_MAX.toString(), "" + total);
            util.perr(conf.THREAD_CUSTOM_MAX.toString(), "" + custom_total);
            int[] limits = {100, 80, 60, 50, 40, 30};
            for (int limit: limits) {
                if (total >= limit) {
                    util.perr(3, conf.THREAD_ACTIVE_MAX + "_" + limit, Integer.valueOf(total), true);
                    break;
                }
            }
        }
    }

    private static boolean is_perr(String group, String info) {
        // Only wget and connection_impl runs are matched. Their info is searched by substring for
        // each entry in PERR_DOMAINS, or for perr_host when that list is empty.
        if (!group.equals("wget") && !group.equals("connection_impl"))
            return false;
        String[] defaults = zon_conf.PERR_DOMAINS.toArray(new String[0]);
        if (defaults == null || defaults.length < 1)
            defaults = new String[]{util.perr_host()};
        for (String domain :  defaults) {
            if (info.contains(domain))
                return true;
        }
        return false;
    }

    public static void register() {
        // Sampling happens only in apps whose name starts with "svc".
        if (!util.m_app_name.startsWith("svc"))
            return;
        if (m_registered_count.incrementAndGet() % m_step == 0)
            get_total();
    }

    public static Thread run(Runnable fn, String group, String info, int timeout) {
        register();
        JSONObject job = thread_info(group, info, bt_get(), timeout);
        // Ids start at 1 and come from an atomic counter, so concurrent callers get distinct ids.
        int job_id = m_thread_id.incrementAndGet();
        // The thread takes the group as its name, and the lambda carries the id and snapshot into
        // run_and_record.
        Thread t = new Thread(() -> run_and_record(job_id, job, timeout, fn, group, info), group);
        t.start();
        return t;
    }

    private static JSONObject thread_info(String name, String info, String bt, int timeout) {
        JSONObject job = new JSONObject();
        try {
            job.put("bt", bt);
            job.put("group", name);
            job.put("info", info);
            job.put("start", new Date());
            job.put("timeout", timeout);
        } catch (JSONException e) {}
        return job;
    }
}
