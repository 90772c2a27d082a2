/*
 * Runs an update check as a scheduled platform job. onStartJob keeps the job parameters and starts
 * an UpdateDownloader with the shared listener. When the result arrives, the listener reports the
 * job finished without asking for a reschedule.
 */
package com.sydavel.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import app.update.UpdateDownloader;

/**
 * Status Job Services.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StatusJobService extends JobService {

    public static final String TAG = StatusJobService.class.getName();

    /**
     * Set by onStartJob and read by the listener when the result arrives; a later job start
     * overwrites it.
     */
    public JobParameters jobParameters;

    public UpdateDownloader.UpdateListener taskListener = new UpdateDownloader.UpdateListener() {

        @Override
        public void onUpdateResult(int mResult, String shrinked_versionName, String description) {
            // inform systems that we are done
            jobFinished(jobParameters, false);
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onStart() {
        }
    };

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        UpdateDownloader updateTask = UpdateDownloader.startUpdate(taskListener, false);
        if (updateTask != null) {
            updateTask.execute();
        }

        // True tells the system the work goes on elsewhere, so the job stays active until
        // jobFinished is called from the listener.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the system to reschedule the job if it stops the job before the
        // result arrives.
        return true;
    }
}
