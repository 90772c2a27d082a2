/*
 * Decides whether the device is idle and, if not, how long callers should wait before checking
 * again, in milliseconds. create_timer runs get_delay periodically and passes only positive delays
 * to a timer_handler. get_delay throttles checks, honours a stored next-check time, asks init to
 * reload tunables, takes the largest delay among the offline, low battery and screen conditions,
 * and doubles it while the same condition repeats. State shared between calls lives in
 * util.m_conf, and the static tunables are set only by init.
 */
package io.lum.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class idle
{
    /**
     * Multiplied by the battery shortfall fraction, so at the default 30% minimum the largest
     * result is 0.30 of this value.
     */
    private static long low_battery_delay;

    private static long max_delay;

    /**
     * Held on a 0 to 100 scale and divided by 100 before it is compared with the 0 to 1 battery
     * fraction.
     */
    private static double min_battery_level;

    private static long offline_delay;

    private static long screen_off_delay;

    private static final zerr.comp m_zerr = util.zerrc("idle");

    /**
     * Throttle window in milliseconds, read by get_delay before init runs, so a call sees the
     * value loaded by the previous call's init, or 0 before any.
     */
    private static long step;

    /**
     * The first run and each repeat come a full period apart; the caller owns the returned Timer
     * and must cancel it to stop the checks.
     */
    public static Timer create_timer(final Context ctx, final String from, final timer_handler handler, long period)
    {
        Timer answer;
        answer = new Timer();
        answer.schedule(new TimerTask()
        {
            @Override public void run()
            {
                long get_delay;
                get_delay = idle.get_delay(ctx, from);
                if(get_delay > 0)
                {
                    handler.run(get_delay);
                }
                return;
            }
        }, period, period);
        return answer;
    }

    public static long get_delay(Context ctx, String from)
    {
        String reason;
        long delay;
        int count;
        String prev_reason;
        long prev_delay;

        // Reports idle at once without reading or updating any stored check state.
        if(util.m_conf.get_bool(conf.DBG_FORCE_IDLE))
        {
            return 0;
        }

        m_zerr.debug("checking for %s", from);

        long now;
        long prev_check_ts;
        now = System.currentTimeMillis();
        // This timestamp is written only when a check finds no reason, so it limits how often the
        // idle answer is recomputed.
        prev_check_ts = util.m_conf.get_long(conf.IDLE_PREV_CHECK_TS);
        if(prev_check_ts > 0)
        {
            m_zerr.notice("last checked before: %s", util.fmt_dur(now - prev_check_ts));
            if(now - prev_check_ts < step)
            {
                return 0;
            }
        }

        prev_delay = 0;
        long next_check_ts = util.m_conf.get_long(conf.IDLE_NEXT_CHECK_TS);
        if(next_check_ts > 0)
        {
            // A remaining wait longer than one step is returned as is, without re-evaluating
            // conditions; a shorter one is added to the new delay below.
            prev_delay = Math.max(next_check_ts - now, 0);
            m_zerr.notice("prev delay: %s", util.fmt_dur(prev_delay));
            if(prev_delay > step)
            {
                return prev_delay;
            }
        }

        prev_reason = util.m_conf.get_str(conf.IDLE_DELAY_REASON);

        // Reloaded on every evaluation so that configuration changes take effect on the next
        // check.
        init();

        reason = null;
        delay = 0;

        // A zero delay means the condition is absent; because the comparison is strict, ties keep
        // the earlier entry in get_reasons order.
        for(Pair<String, Long> x : get_reasons(ctx))
        {
            if(x.second == 0)
            {
                continue;
            }

            m_zerr.debug("reason: %s, delay: %s", x.first, util.fmt_dur(x.second));

            if(x.second > delay)
            {
                reason = x.first;
                delay = x.second;
            }
        }

        // Nothing blocks idling, so the stored streak is cleared and the next reason starts again
        // at count 1.
        if(reason == null)
        {
            util.m_conf.set(conf.IDLE_PREV_CHECK_TS, now);
            util.m_conf.del(conf.IDLE_DELAY_REASON);
            util.m_conf.del(conf.IDLE_DELAY_REASON_COUNT);
            return 0;
        }

        // the same reason repeating doubles the delay each time
        if(reason.equals(prev_reason))
        {
            count = util.m_conf.get_int(conf.IDLE_DELAY_REASON_COUNT) + 1;
            // For example, offline seen a third time in a row gives count 3 and 300000 * 2^2 =
            // 1200000 ms before the cap.
            delay = (long)(delay * Math.pow(2, count - 1));
        }
        else
        {
            util.m_conf.set(conf.IDLE_DELAY_REASON, reason);
            count = 1;
        }

        if(prev_delay > 0)
        {
            delay = delay + prev_delay;
        }

        // With the defaults this caps the wait at 3600000 ms, whatever the streak.
        delay = Math.min(delay, max_delay);

        m_zerr.notice("not idle: %s, count: %s, delay: %s", reason, count, util.fmt_dur(delay));

        // A later call made before this time returns the remaining wait instead of rechecking.
        util.m_conf.set(conf.IDLE_NEXT_CHECK_TS, now + delay);
        util.m_conf.set(conf.IDLE_DELAY_REASON_COUNT, count);

        util.perr(5, "not_idle", reason, "count=" + count);
        util.perr(5, "not_idle_" + reason, "count=" + count);

        return delay;
    }

    private static long get_low_battery_delay(Context ctx)
    {
        Intent intent;
        int status;
        String sstatus;
        boolean isCharging;
        float level;

        intent = ctx.getApplicationContext()
            .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(intent == null)
        {
            return 0;
        }

        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL;
        if(isCharging)
        {
            sstatus = status == BatteryManager.BATTERY_STATUS_FULL ?
                "charged" : "charging";

            m_zerr.debug("battery: %s", sstatus);
            return 0;
        }

        // Level as a fraction from 0 to 1, for example 40 of a scale of 100 gives 0.40.
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
            (float)intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // With min 30 and level 0.20, val is 0.10 and the delay is 0.10 * 3600000 = 360000 ms.
        double val = min_battery_level / 100 - level;
        if(val <= 0)
        {
            m_zerr.debug("battery level: %.2f, min: %.2f", level, min_battery_level / 100);
            return 0;
        }

        long delay = (long)(val * low_battery_delay);
        m_zerr.notice("battery level: %.2f, min: %.2f, delay: %s",
            level, min_battery_level, util.fmt_dur(delay));

        return delay;
    }

    private static long get_offline_delay(Context ctx)
    {
        if(util.is_online(ctx))
        {
            return 0;
        }

        long delay = offline_delay;
        m_zerr.notice("offline, delay: %s", util.fmt_dur(delay));
        return delay;
    }

    private static ArrayList<Pair<String, Long>> get_reasons(Context ctx)
    {
        ArrayList<Pair<String, Long>> answer;

        answer = new ArrayList<Pair<String, Long>>();
        answer.add(new Pair<String, Long>("offline", get_offline_delay(ctx)));
        answer.add(new Pair<String, Long>("low_battery", get_low_battery_delay(ctx)));
        // get_screen_on_delay uses IDLE_SCREEN_OFF_DELAY, which defaults to 0, so a screen in use
        // adds nothing unless that is configured.
        answer.add(new Pair<String, Long>("screen_on", get_screen_on_delay(ctx)));
        return answer;
    }

    private static long get_screen_on_delay(Context ctx)
    {
        if(!util.is_screen_used(ctx))
        {
            m_zerr.notice("screen: off");
            return 0;
        }

        long delay = screen_off_delay;
        m_zerr.notice("screen: on, delay: %s", util.fmt_dur(delay));
        return delay;
    }

    private static void init()
    {
        min_battery_level = util.m_conf.get_int(conf.IDLE_MIN_BATTERY_LEVEL, 30);
        low_battery_delay = util.m_conf.get_long(conf.IDLE_LOW_BATTERY_DELAY, 1000 * 60 * 60);

        screen_off_delay = util.m_conf.get_long(conf.IDLE_SCREEN_OFF_DELAY, 0);
        // Test apps never count being offline as a reason.
        if(util.is_test_app(null))
        {
            offline_delay = 0;
        }
        else
        {
            offline_delay = util.m_conf.get_long(conf.IDLE_OFFLINE_DELAY, 1000 * 60 * 5);
        }

        max_delay = util.m_conf.get_long(conf.IDLE_MAX_DELAY, 1000 * 60 * 60);

        step = util.m_conf.get_long(conf.IDLE_STEP, 1000 * 60 * 2);
    }

    /**
     * Receives the positive delay in milliseconds from get_delay.
     */
    public static interface timer_handler
    {
        public void run(long delay);
    }
}
