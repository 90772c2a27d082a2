/*
 * Checks a remote status endpoint for a newer app build, downloads its APK into the public
 * Downloads folder, then posts a notification that opens the install screen. Each start creates a
 * LockHolder, clears old notifications and, if a network is active, runs DownloadTask in the
 * background. The task reports progress through notification 100 and, on success, posts
 * notification 101. The task always calls stopSelf when it ends, so onDestroy releases the locks
 * taken at start.
 */
package com.sydavel.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.android.UpdateActivity;
import com.sydavel.utils.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.eldabex.LockHolder;

public class UpdateService extends Service {
    private static final String TAG = UpdateService.class.getName();
    /**
     * Created fresh on every start command and released only in onDestroy.
     */
    private LockHolder updater;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new holder replaces any earlier one, so only the locks from the latest start are
        // released on destroy.
        updater = new LockHolder();
        updater.acquireLocks(this);
        intent.setAction(null);
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Clears the install (101) and progress (100) notifications left by an earlier run before
        // a new check begins.
        manager.cancel(101);
        manager.cancel(100);
        ConnectivityManager connectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // With no active network the service stops at once and no download is tried;
        // START_NOT_STICKY keeps the system from restarting it afterward.
        if (connectivity.getActiveNetworkInfo() == null) {
            stopSelf();
        } else {
            new DownloadTask().execute();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updater.releaseLocks();
    }

    /**
     * Treats any network or JSON failure as the server being down, so the caller falls back to the
     * backup URL. For example, a response of [{"alive":true}] returns false, while
     * [{"alive":false}] or an unreachable server returns true.
     */
    public static boolean isServerDown(HttpHelper statusFetcher, Context context) {
        boolean ret = true;
        String updateStatusURL = context.getString(R.string.www_url_sydavel_update_status);
        try {
            String response = statusFetcher.performGet(updateStatusURL);
            JSONArray rootArray = new JSONArray(response);
            JSONObject jsonObject = rootArray.getJSONObject(0);
            ret = !jsonObject.getBoolean("alive");
        } catch(JSONException|HttpHelper.NetworkException ignored) {}
        return ret;
    }
    /**
     * Allows an APK already on disk to be reused. It must parse as an archive, have versionCode of
     * at least current, and carry this app's package name. An unparseable file makes
     * getPackageArchiveInfo return null, and the caught NullPointerException turns that into
     * false.
     */
    public static boolean isDownloadedApkCurrent(Context context, int current, File downloadedApk) {
        boolean ret = false;
        try {
            if (downloadedApk.exists())
                ret = context.getPackageManager().getPackageArchiveInfo(downloadedApk.getAbsolutePath(), 0).versionCode >= current
                        && context.getPackageName().equals(context.getPackageManager().getPackageArchiveInfo(downloadedApk.getAbsolutePath(), 0).packageName);
        } catch (NullPointerException ignored) {}
        return ret;
    }

    /**
     * A raw AsyncTask, so the Integer result and progress values travel as Object and are cast
     * back in the callbacks.
     */
    final class DownloadTask extends AsyncTask {
        private Notification.Builder progressBuilder;
        /**
         * Filled in by download() on the background thread and read later in onPostExecute to fill
         * the install notification.
         */
        private int versionCode;
        private String versionName, versionChangelog;

        private Integer download() {
            // Result:
            // 1: Download finished
            // 0: Download not finished
            int result = 0;
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            int fileLength;
            HttpHelper statusFetcher = new HttpHelper();

            try {
                // Always the same file name, so each download overwrites the APK from an earlier
                // run.
                File downloadedApk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sydavel.apk");
                // The primary status URL is fetched twice when alive, once to check and once to
                // read. When the primary reports down or fails, the backup URL supplies the
                // version data.
                String serverInformation = (isServerDown(statusFetcher, UpdateService.this)) ?
                        statusFetcher.performGet(getString(R.string.www_url_sydavel_update_status_backup)) :
                        statusFetcher.performGet(getString(R.string.www_url_sydavel_update_status));
                JSONObject statusJSON = new JSONArray(serverInformation).getJSONObject(0);

                versionCode = statusJSON.getInt("version_code");
                versionChangelog = statusJSON.getString("version_changelog");
                versionName = statusJSON.getString("version_name");

                // The result stays 0 unless the server's version_code is strictly above the
                // installed one, so an equal version produces no notification.
                if (versionCode > App.getVersionCode()) {
                    if (!isDownloadedApkCurrent(UpdateService.this, versionCode, downloadedApk)) {
                        try {
                            connection = (HttpURLConnection)new URL(statusJSON.getString("update")).openConnection();
                            connection.setRequestMethod("GET");
                            connection.connect();

                            // this will be useful to display download percentage
                            // might be -1: server did not report the length
                            fileLength = connection.getContentLength();

                            // Removes a stale or outdated APK before the new bytes are written.
                            if (downloadedApk.exists())
                                downloadedApk.delete();

                            output = new FileOutputStream(downloadedApk);

                            input = connection.getInputStream();
                            byte data[] = new byte[1024];
                            int total = 0;
                            int count;
                            while ((count = input.read(data)) != -1) {
                                total += count;
                                output.write(data, 0, count);
                                // publishing the progress....
                                if (fileLength > 0)
                                    publishProgress(new Integer[]{(int) (total * 100L / fileLength)});
                            }
                            // Sent even when no length was reported, so the bar always ends full.
                            publishProgress(new Integer[]{100});
                            result = 1;
                        } catch (ProtocolException | MalformedURLException e) {
                            result = 0;
                        } catch (IOException e) {
                            result = 0;
                        } finally {
                            try {
                                if (input != null)
                                    input.close();
                                if (output != null)
                                    output.close();
                                if (connection != null)
                                    connection.disconnect();
                            } catch (IOException | ArrayIndexOutOfBoundsException ignored) {}
                        }
                    } else {
                        // A matching APK is already on disk, so the install notification is shown
                        // without downloading again.
                        result = 1;
                    }
                }
            } catch(NullPointerException|JSONException ignored) {
            } catch (HttpHelper.NetworkException ignored) {
            }
            return result;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return download();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Removes the progress bar whatever the outcome; only a result of 1 goes on to build a
            // notification.
            notificationManager.cancel(100);
            switch ((int) result) {
                // Download succesful
                case 1:
                    Notification.Builder builder = new Notification.Builder(UpdateService.this);
                    notificationManager.cancel(100);
                    Intent i = new Intent(UpdateService.this, UpdateActivity.class);
                    i.putExtra("version_name", versionName);
                    i.putExtra("version_changelog", versionChangelog);
                    // FLAG_ONE_SHOT lets the notification open UpdateActivity once, with the
                    // version name and changelog passed as extras.
                    PendingIntent _i = PendingIntent.getActivity(UpdateService.this, 0, i, PendingIntent.FLAG_ONE_SHOT);
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                    builder.setSmallIcon(R.drawable.ic_notofication_logo);
                    builder.setContentTitle(getString(R.string.update_service_install_title));
                    builder.setContentText(getString(R.string.update_service_install_summary));
                    builder.setSubText(versionName);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setContentIntent(_i);
                    builder.setAutoCancel(true);
                    builder.setOngoing(true);
                    // Uses id 101, the same id onStartCommand cancels on the next run.
                    notificationManager.notify(101, builder.build());
                    break;
            }
            // Runs for every result, ending the service and so releasing the locks in onDestroy.
            stopSelf();
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            // Every publishProgress call in download() passes an Integer[] holding one percentage
            // from 0 to 100.
            Integer[] progressInfo = (Integer[])values;
            progressBuilder.setProgress(100, progressInfo[0], false);
            notificationManager.notify(100, progressBuilder.build());
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // Built on the main thread before doInBackground starts, so it already exists when the
            // first progress update arrives.
            progressBuilder = new Notification.Builder(UpdateService.this);
            progressBuilder.setWhen(System.currentTimeMillis());
            progressBuilder.setContentTitle(getString(R.string.update_service_download_progress_title));
            progressBuilder.setContentText(getString(R.string.update_service_download_progress_summary));
            progressBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            progressBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            progressBuilder.setOngoing(true);
            progressBuilder.setAutoCancel(true);
        }
    }
}
