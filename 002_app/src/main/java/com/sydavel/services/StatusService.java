/*
 * Runs a one-shot update check as a started service. onCreate builds the LockHolder, and
 * onStartCommand acquires its locks. With no active network the service stops at once; otherwise
 * it starts an UpdateDownloader whose result callback stops it. onDestroy releases the locks, so
 * they are held from each start until the service ends, whether through the no-network path or
 * through a result.
 */
package com.sydavel.services;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;

import app.eldabex.LockHolder;
import app.update.UpdateDownloader;

/**
 * Status Service.
 */
public class StatusService extends Service {

    public static final String TAG = StatusService.class.getName();

    /**
     * Created in onCreate, which the platform runs before onStartCommand, so acquireLocks can use
     * it there without a null check.
     */
    public LockHolder statusHelper;

    public UpdateDownloader.UpdateListener taskListener = new UpdateDownloader.UpdateListener() {

        @Override
        public void onUpdateResult(int mResult, String shrinked_versionName, String description) {
            // we have a result; finalize execution
            StatusService.this.stopSelf();
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onStart() {
        }
    };

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; a bind request gets no binder.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        statusHelper = new LockHolder();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (statusHelper != null) {
            statusHelper.releaseLocks();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // acquire locks
        statusHelper.acquireLocks(this);
        // clear the action of the received intent
        if (intent != null) {
            intent.setAction(null);
        }
        // check if we are able to get connected
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager does not block the check; only a manager that reports no
        // active network stops the service without starting an update.
        if ((connectivityManager != null) && (connectivityManager.getActiveNetworkInfo() == null)) {
            stopSelf();
        } else {
            UpdateDownloader updateTask = UpdateDownloader.startUpdate(taskListener, false);
            if (updateTask != null) {
                updateTask.execute();
            }
        }
        // START_NOT_STICKY means that if the process is killed, the service is not restarted until
        // another start request arrives.
        return Service.START_NOT_STICKY;
    }
}
