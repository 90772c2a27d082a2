/*
 * Registers periodic background status work. Where isLollipopOrLater holds, it adds a persisted
 * JobScheduler job, and in every case it sets a repeating inexact alarm that starts the status
 * service. isJobScheduled looks the job up by its fixed id, so repeated calls to schedule do not
 * add a second job.
 */
package app.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.eldabex.AppUtils;

import com.sydavel.services.StatusJobService;
import com.sydavel.services.StatusService;

public class UpdateScheduler {

    public static void schedule(Context context) {
        if(AppUtils.isNougatOrLater()) {
            if(!isJobScheduled(context)) {
                try {
                    //Schedule as Job
                    ComponentName cm = new ComponentName(context, StatusJobService.class);
                    JobInfo.Builder builder = new JobInfo.Builder(2001, cm);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    builder.setRequiresDeviceIdle(false);
                    // The period 15*60*1000*60 ms is 15 hours, with a flex window of 60*60*1000*2
                    // ms, or 2 hours; the two-argument setPeriodic requires the Nougat API level,
                    // which is why this branch is separate.
                    builder.setPeriodic(15 * 60 * 1000 * 60, 60 * 60 * 1000 * 2);
                    builder.setPersisted(true);
                    builder.setRequiresCharging(false);
                    JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (js != null) {
                        js.schedule(builder.build());
                    }
                } catch (IllegalArgumentException ignore) {
                }
            }
        } else if(AppUtils.isLollipopOrLater()) {
            if(!isJobScheduled(context)) {
                try {
                    //Schedule as Job
                    ComponentName cm = new ComponentName(context, StatusJobService.class);
                    JobInfo.Builder builder = new JobInfo.Builder(2001, cm);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    builder.setRequiresDeviceIdle(false);
                    // Same 15-hour period without a flex window, since the older API takes only
                    // the interval.
                    builder.setPeriodic(15 * 60 * 1000 * 60);
                    builder.setPersisted(true);
                    builder.setRequiresCharging(false);
                    JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (js != null) {
                        js.schedule(builder.build());
                    }
                } catch (IllegalArgumentException ignore) {
                }
            }
        }
        //Schedule the status service as a repeating alarm
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent statusServiceIntent = new Intent(context, StatusService.class);
        // The fixed request code and FLAG_UPDATE_CURRENT produce a matching PendingIntent on every
        // call, so each call replaces the existing alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 67, statusServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            try {
                // The first trigger is now, then roughly every 17 hours (60*60*1000*17 ms); being
                // inexact, it may be batched and shifted by the system.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 60 * 1000 * 17, pendingIntent);
            } catch (Exception ignore) { }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isJobScheduled(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean scheduled = false;
        if (js != null) {
            for (JobInfo jobInfo : js.getAllPendingJobs()) {
                if (jobInfo.getId() == 2001) {
                    scheduled = true;
                    break;
                }
            }
        }
        return scheduled;
    }
}
