/*
 * Runs a one-shot update check in the background. Each start command replaces the state tracker,
 * clears the two update notifications and, when a network is present, launches UpdateTask. The
 * task fetches version metadata from the server and, if the server's versionCode is higher than
 * the installed one, reuses or downloads an APK into the public Downloads folder, showing progress
 * as notification 100. On success it posts notification 101, which opens a TV or phone update
 * screen, and on either outcome the service stops itself.
 */
package com.sydavel.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.tv.UpdateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiConstants;
import unnamed.NetworkErrors;
import unnamed.Md5Utils;
import unnamed.ServiceStateTracker;

public class StatusService extends Service {

    private static final String TAG = StatusService.class.getName();

    private ServiceStateTracker updater;
    /**
     * Shared with UpdateTask's callbacks, which post and cancel notification ids 100 (download
     * progress) and 101 (install prompt) through it.
     */
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updater.stop();
    }

    /**
     * Reads the boolean "alive" from the first object of the JSON array at the STATUS URL, so a
     * response of [{"alive":false}] gives false. Any parse or request failure yields true, which
     * makes runUpdate query the UPDATE endpoint.
     */
    public static boolean isAlive(NetworkErrors errors) {
        boolean isAlive = false;
        String statusUrl = ApiConstants.getUrl(ApiConstants.STATUS);

        try {
            String response = errors.request(statusUrl);
            JSONArray arr = new JSONArray(response);
            JSONObject status = arr.getJSONObject(0);

            isAlive = status.getBoolean("alive");
        } catch (JSONException e) {
            // Return true to be sure
            isAlive = true;
        }  catch (NetworkErrors.RequestException e) {
            // Return true to be sure
            isAlive = true;
        }

        return isAlive;
    }

    /**
     * True only when the file exists, parses as an archive, has versionCode at least minVersion
     * and carries this app's package name. getPackageArchiveInfo returns null for an unparsable
     * file, and the resulting NullPointerException is caught as false.
     */
    public static boolean isApkAtLeastVersion(Context context, int minVersion, File apk) {
        try {
            // Does apk exists?
            if(!apk.exists()) {
                return false;
            }

            // Checking version and that it is this app's own package
            PackageManager mPM = context.getPackageManager();
            PackageInfo mPI = mPM.getPackageArchiveInfo(apk.getAbsolutePath(), 0);

            // Example: with minVersion 42, an archive with versionCode 41 fails even if the
            // package matches.
            return (mPI.versionCode >= minVersion) && context.getPackageName().equals(mPI.packageName);
        } catch(NullPointerException npe) {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stops the tracker from an earlier start so that repeated starts do not leave two
        // trackers running.
        if(updater != null)
            updater.stop();
        updater = new ServiceStateTracker();
        updater.start(StatusService.this);

        if(intent != null)
            intent.setAction(null);

        // Clearing status bar
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the progress and install notifications left by a previous run before a new check
        // begins.
        if(nm != null) {
            nm.cancel(101);
            nm.cancel(100);
        }

        // Checking for connection
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // The service stops only when ConnectivityManager exists and reports no active network. If
        // the manager is null, the task still runs.
        if(cm != null && cm.getActiveNetworkInfo() == null) {
            stopSelf();
        } else {
            new UpdateTask(StatusService.this).execute();
        }

        // The system will not restart the service after killing it, so a check interrupted this
        // way is not retried until the next start.
        return START_NOT_STICKY;
    }

    /**
     * Produces 1 when a verified APK is ready in Downloads and 0 otherwise. onPostExecute turns
     * that value into a notification.
     */
    static final class UpdateTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Held weakly so that a running task does not keep a destroyed service alive. Each
         * callback re-reads the reference and does nothing if it is gone.
         */
        private WeakReference<StatusService> ref;

        /**
         * Written on the worker thread in runUpdate and read in onPostExecute, which AsyncTask
         * runs only after doInBackground has returned.
         */
        private String md5;
        private String versionName;
        private String versionChangelog;
        private int versionCode;

        /**
         * Decoded once on the UI thread and reused for every progress notification. It stays null
         * if the service was already gone.
         */
        private Bitmap largeIcon;

        UpdateTask(StatusService service) {
            ref = new WeakReference<>(service);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            final StatusService service = ref.get();
            if(service == null) return;

            largeIcon = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher);
        }

        private Integer runUpdate() {
            final NetworkErrors errors = new NetworkErrors();
            final StatusService service = this.ref.get();

            if(service == null) return 0;

            try {
                boolean isAlive = isAlive(errors);
                JSONObject mServerUpdate;

                // When the server is not alive, the STATUS response itself is read as update
                // metadata, so it must also carry versionCode, versionChangelog and versionName.
                if(isAlive) {
                    String updateUrl = ApiConstants.getUrl(ApiConstants.UPDATE);
                    String response = errors.request(updateUrl);
                    JSONArray array = new JSONArray(response);

                    mServerUpdate = array.getJSONObject(0);
                } else {
                    String updateUrl = ApiConstants.getUrl(ApiConstants.STATUS);
                    String response = errors.request(updateUrl);
                    JSONArray array = new JSONArray(response);

                    mServerUpdate = array.getJSONObject(0);
                }

                // md5 is optional
                md5 = (mServerUpdate.has("md5") ? mServerUpdate.getString("md5") : null);

                // A missing key throws JSONException, which the outer catch turns into a result of
                // 0.
                versionCode = mServerUpdate.getInt("versionCode");
                versionChangelog = mServerUpdate.getString("versionChangelog");
                versionName = mServerUpdate.getString("versionName");

                if (versionCode > App.getVersionCode()) {
                    // The file name is fixed, so each newer download replaces the previous one.
                    File mSydavelApk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sydavel.apk");

                    // Is apk already downloaded and matching the expected md5?
                    if (isApkAtLeastVersion(service, versionCode, mSydavelApk) && Md5Utils.verify(md5, mSydavelApk)) {
                        // Skips the download when a suitable, checksum-matching APK is already on
                        // disk.
                        return 1;
                    }

                    // Create a stream to download the file
                    InputStream in = null;
                    FileOutputStream out = null;
                    HttpURLConnection mConnection = null;

                    try {
                        // Download URL of the new APK
                        String downloadUrl = mServerUpdate.getString("update");
                        // Open connection
                        URL u = new URL(downloadUrl);
                        mConnection = (HttpURLConnection) u.openConnection();
                        // Asks for an uncompressed body so that the reported content length
                        // matches the bytes counted for progress.
                        mConnection.setRequestProperty("Accept-Encoding", "identity");
                        mConnection.setRequestMethod("GET");
                        mConnection.connect();

                        // Download the file
                        long downloaded = 0;
                        // getContentLength gives -1 when the length is unknown, and 1000000 is
                        // then used as the divisor. For example, 500,000 bytes read gives 50.
                        long total = mConnection.getContentLength();
                        // Dont let total be < 0
                        total = (total < 0) ? 1000000 : total;

                        // Removing old APK if exists; a failed delete is ignored
                        if (mSydavelApk.exists() && !mSydavelApk.delete()) {
                        }

                        // Opening the stream creates the file or truncates an existing one.
                        out = new FileOutputStream(mSydavelApk);
                        in = mConnection.getInputStream();

                        // Faire patienter l'utilisateur
                        byte data[] = new byte[1024];
                        int count;
                        // Counts reads so that progress is published every 25 reads rather than
                        // every chunk. It is reset to 0 each time, so the byte stays far below its
                        // 127 limit.
                        byte compt = 0;
                        while ((count = in.read(data)) != -1) {
                            downloaded += count;
                            // write to file
                            out.write(data, 0, count);
                            compt++;
                            // Update publish progress
                            if (compt >= 25) {
                                // Example: 512,000 of 2,048,000 bytes gives (512,000 × 100) /
                                // 2,048,000 = 25. The product is computed in long, so large files
                                // do not overflow.
                                this.publishProgress((int) ((downloaded * 100) / total));
                                compt = 0;
                            }
                        }

                        // Check md5 of apk
                        return (Md5Utils.verify(md5, mSydavelApk)) ? 1 : 0;
                    } catch (ProtocolException e) {
                        // Download failed, no update is offered
                    } catch (MalformedURLException e) {
                        // Download failed, no update is offered
                    } catch (IOException e) {
                        // Download failed, no update is offered
                    } finally {
                        // Ferme le stream du fichier
                        try {
                            // Runs after the return above as well as after a caught exception. An
                            // IOException from one close skips the closes that follow it.
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                            if (mConnection != null) {
                                mConnection.disconnect();
                            }
                        } catch (IOException | ArrayIndexOutOfBoundsException e) {
                            // Closing failed, nothing else to release
                        }
                    }
                }

            } catch (NullPointerException | JSONException e) {
                // Malformed server answer, no update is offered
            } catch (NetworkErrors.RequestException e) {
                // Status/update could not be fetched
            }

            // Reached when the server's version is not newer, or after any caught failure.
            return 0;
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            // Runs off the UI thread, so network and file work happen here while the UI-thread
            // callbacks handle notifications.
            return runUpdate();
        }

        @Override
        @SuppressLint("NewApi")
        protected final void onPostExecute(Integer success) {
            final StatusService service = this.ref.get();

            if(service != null) {
                // Unboxing is safe because runUpdate only ever returns 0 or 1.
                if (success == 1) {
                    Notification.Builder builder = new Notification.Builder(service);
                    // Removes the download progress notification before the install prompt
                    // replaces it.
                    service.notificationManager.cancel(100);

                    // Television devices get the TV update screen
                    UiModeManager uiModeManager = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
                    // A device counts as a television either through the UI mode or through
                    // App.isTelevision(). That choice picks between the two UpdateActivity
                    // classes.
                    Intent intent = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ||
                            (App.isTelevision()) ? new Intent(service, UpdateActivity.class) : new Intent(service, com.sydavel.android.UpdateActivity.class);

                    intent.putExtra("versionName", versionName);
                    intent.putExtra("versionChangelog", versionChangelog);

                    // FLAG_ONE_SHOT lets the pending intent be sent only once.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            service,
                            0,
                            intent,
                            PendingIntent.FLAG_ONE_SHOT
                    );

                    builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher));
                    builder.setSmallIcon(R.drawable.ic_notofication_logo);
                    builder.setContentTitle(service.getString(R.string.update_service_install_title));
                    builder.setContentText(service.getString(R.string.update_service_install_summary));
                    builder.setSubText(versionName);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setContentIntent(pendingIntent);
                    builder.setAutoCancel(true);
                    // Being ongoing means a swipe cannot dismiss it, while auto-cancel removes it
                    // when tapped. It is also cleared on the next onStartCommand.
                    builder.setOngoing(true);
                    // Zero maximum with determinate mode hides the progress bar.
                    builder.setProgress(0, 0, false);

                    service.notificationManager.notify(101, builder.build());
                } else {
                    // Any failure or "no update" result removes the progress notification and
                    // posts nothing else.
                    service.notificationManager.cancel(100);
                }

                // Stops the service on both paths, which triggers onDestroy and stops the tracker.
                service.stopSelf();
            }
        }

        @Override
        @SuppressLint("NewApi")
        protected final void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread. Each call builds a fresh notification under id 100, which
            // replaces the previous one.
            final StatusService service = this.ref.get();

            if(service != null) {
                try {
                    Notification.Builder builder = new Notification.Builder(service);

                    builder.setWhen(System.currentTimeMillis());
                    builder.setContentTitle(service.getString(R.string.update_service_download_progress_title));
                    builder.setContentText(service.getString(R.string.update_service_download_progress_summary));
                    builder.setSmallIcon(android.R.drawable.stat_sys_download);
                    builder.setLargeIcon(largeIcon);
                    builder.setOngoing(true);
                    builder.setAutoCancel(true);
                    // The maximum is 100 because runUpdate publishes a percentage.
                    builder.setProgress(100, progress[0], false);

                    // A RuntimeException while building or posting only drops this one update. The
                    // download keeps going.
                    service.notificationManager.notify(100, builder.build());
                } catch (RuntimeException e) {
                    // Progress notification is skipped
                }

            }
        }
    }

}
