/*
 * Checks a server-provided JSON record for a newer app version in the background, downloads the
 * APK into the public Downloads folder, and reports the outcome through a listener and a
 * notification. startUpdate hands out a shared task instance, and the AsyncTask lifecycle drives
 * the rest in order. onPreExecute prepares the download notification; doInBackground fetches the
 * record, stores ad settings, then downloads and verifies the file while publishing percentages.
 * onProgressUpdate redraws the notification in coarse steps, and onPostExecute either posts an
 * install prompt or removes the notification. The notification builder and manager are shared by
 * these callbacks, so text set in onPreExecute carries into later builds.
 */
package app.update;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.config.ApiConfig;
import app.eldabex.AppUtils;
import app.net.RequestException;
import app.net.ServerListFetcher;
import app.util.ActivityLauncher;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.android.UpdateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress values are download percentages; the result is 1 when a verified or already present
 * newer APK is ready, and 0 otherwise.
 */
public class UpdateDownloader extends AsyncTask<Void, Integer, Integer> {

    public static final String TAG = UpdateDownloader.class.getName();

    /**
     * Shared task reused by startUpdate; callers start it themselves on the returned object, since
     * startUpdate never calls execute.
     */
    public static UpdateDownloader _instance = null;

    public NotificationCompat.Builder notificationBuilder;
    public NotificationManagerCompat notificationManager;
    public final UpdateListener listener;
    public String versionChangelog;
    public String versionName;
    public boolean isTvMode;
    public boolean preferDirect;

    /**
     * Last percentage pushed to the notification; it starts at 0, so the first update only goes
     * out once progress passes 10.
     */
    public int lastProgress;

    /**
     * All three callbacks arrive on the main thread through the AsyncTask hooks: onStart before
     * the background work, onProgress in steps of more than ten points, and onUpdateResult with
     * the 0 or 1 result.
     */
    public interface UpdateListener {
        void onStart();

        void onUpdateResult(int result, String versionName, String versionChangelog);

        void onProgress(int progress);
    }

    /**
     * TV mode is decided once here from the UI mode or App.isTv, and it later picks both the
     * notification style and the target activity.
     */
    public UpdateDownloader(UpdateListener listener, boolean preferDirect) {
        this.listener = listener;
        this.preferDirect = preferDirect;

        Context context = App.getAppContext();
        notificationManager = NotificationManagerCompat.from(context);

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        isTvMode = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) || App.isTv();
        notificationBuilder = new NotificationCompat.Builder(context, "sydavel_notifications_01");
    }

    /**
     * Returns null while an uncancelled task is running, so a second check cannot start. A pending
     * task is returned unchanged, keeping its original listener and preferDirect even if different
     * ones are passed. Finished tasks, and running tasks that were cancelled, are replaced with a
     * fresh pending one, since an AsyncTask can execute only once.
     */
    public static UpdateDownloader startUpdate(UpdateListener listener, boolean preferDirect) {
        if (_instance != null && _instance.getStatus() == Status.RUNNING) {
            if (_instance.isCancelled()) {
                _instance = new UpdateDownloader(listener, preferDirect);
            } else {
                return null;
            }
        }

        if (_instance != null && _instance.getStatus() == Status.PENDING) {
            return _instance;
        }

        if (_instance != null && _instance.getStatus() == Status.FINISHED) {
            _instance = new UpdateDownloader(listener, preferDirect);
        }

        if (_instance == null)
            _instance = new UpdateDownloader(listener, preferDirect);

        return _instance;
    }

    /**
     * With preferDirect set and an updateDirect key present, that URL wins; otherwise update is
     * used, and a missing update key falls back to the configured default URL.
     */
    public final String getDownloadUrl(final JSONObject data) {
        try {
            if (preferDirect && data.has("updateDirect")) {
                return data.getString("updateDirect");
            }
            return data.getString("update");
        } catch (JSONException ignore) {
            return new String(ApiConfig.DEFAULT_UPDATE_URL);
        }
    }

    /**
     * Returns 0 early when storage write permission is missing or no server record arrives. The
     * ads block is saved before the version fields are read, so ad settings still update when no
     * newer version exists. A missing versionCode, versionChangelog or versionName key ends the
     * check with 0 through the outer catch.
     */
    @Override
    public Integer doInBackground(Void... voids) {
        // Return Values
        // 0 - no update
        // 1 - update available
        Integer result = 0;
        final Context context = App.getAppContext();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return result;
        }

        try {
            JSONObject data = ServerListFetcher.fetchAliveServer();
            if (data == null) {
                return result;
            }

            saveAdsSettings(context, data);

            String fileMD5 = null;
            if (data.has("md5")) {
                fileMD5 = data.getString("md5");
            }
            int versionCode = data.getInt("versionCode");
            versionChangelog = data.getString("versionChangelog");
            versionName = data.getString("versionName");

            // Only a strictly higher server version code triggers any work; an equal or lower one
            // keeps the result at 0.
            if (App.getVersionCode() < versionCode) {
                InputStream is = null;
                HttpURLConnection conn = null;
                FileOutputStream fos = null;
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sydavel.apk");
                // If AppUtils judges the APK already in Downloads to be at least this version, the
                // download is skipped and the result becomes 1 directly.
                if (!AppUtils.isArchiveVersionAtLeast(context, versionCode, file)) {
                    try {
                        URL myurl = new URL(getDownloadUrl(data));
                        conn = (HttpURLConnection) myurl.openConnection();
                        // Identity encoding keeps the reported content length equal to the bytes
                        // actually read, which the percentage relies on.
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("version", App.getVersionName());
                        conn.connect();
                        // The status code is read but not checked; an error status surfaces as an
                        // IOException from getInputStream and leaves the result at 0.
                        conn.getResponseCode();
                        long fileLength = conn.getContentLength();
                        if (fileLength < 0) {
                            // Unknown length: use a fixed estimate so progress can still be shown
                            fileLength = (long) 1e6;
                        }
                        is = conn.getInputStream();
                        fos = new FileOutputStream(file);
                        int bufferSize = 1024;
                        byte[] buffer = new byte[bufferSize];
                        int bytesRead = 0;
                        long total = 0;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            total += bytesRead;
                            fos.write(buffer, 0, bytesRead);
                            // Percent of bytes so far: for example, 250000 of 1000000 bytes gives
                            // 25. total is a long, so total*100 does not overflow for large files.
                            publishProgress((int) ((total * 100) / fileLength));
                        }

                        // The file stays on disk either way, but the result is 1 only when
                        // checkMd5 accepts it against the server hash, which is null when the
                        // record had no md5 key.
                        result = ActivityLauncher.checkMd5(fileMD5, file) ? 1 : 0;

                    } catch (ProtocolException ignored) {
                    } catch (MalformedURLException ignored) {
                    } catch (IOException ignored) {
                    } finally {
                        // Each resource is closed only if it was opened, so a failure partway
                        // through, such as before fos exists, still releases what was acquired.
                        try {
                            if (is != null) {
                                is.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        } catch (IOException | ArrayIndexOutOfBoundsException ignored) {
                        }
                    }
                } else {
                    result = 1;
                }
            }

        } catch (NullPointerException | JSONException | RequestException ignored) {
        }

        return result;
    }

    /**
     * Copies the server ad configuration into the default shared preferences. adsFrequency and
     * adsTiming each store their own value and cache value, while any other mode stores only
     * adsFrequency as the mode and leaves the old numbers. A missing key throws before apply, so
     * nothing from this call is written.
     */
    public final void saveAdsSettings(Context context, JSONObject data) {
        try {
            JSONObject ads = data.getJSONObject("ads");
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = mPrefs.edit();
            String adsMode = ads.getString("adsMode");
            switch (adsMode) {
                case "adsFrequency":
                    int frequency = ads.getInt("adsFrequencyValue");
                    int cacheFrequency = ads.getInt("adsFrequencyCacheValue");
                    editor.putString("com.sydavel.android.preferences.ads.mode", "adsFrequency");
                    editor.putInt("com.sydavel.android.preferences.ads.frequency", frequency);
                    editor.putInt("com.sydavel.android.preferences.ads.cache.frequency", cacheFrequency);
                    break;
                case "adsTiming":
                    int timing = ads.getInt("adsTimingValue");
                    int cacheTiming = ads.getInt("adsTimingCacheValue");
                    editor.putString("com.sydavel.android.preferences.ads.mode", "adsTiming");
                    editor.putInt("com.sydavel.android.preferences.ads.timing", timing);
                    editor.putInt("com.sydavel.android.preferences.ads.cache.timing", cacheTiming);
                    break;
                default:
                    editor.putString("com.sydavel.android.preferences.ads.mode", "adsFrequency");
            }
            editor.apply();
        } catch (JSONException ignore) {
        }
    }

    /**
     * The listener hears every result first. The notification reuses id 100 from the progress
     * updates, so a result of 1 replaces the progress bar with an install prompt, and 0 removes
     * it.
     */
    @Override
    public void onPostExecute(Integer result) {
        Context context = App.getAppContext();
        if (listener != null) {
            listener.onUpdateResult(result, versionName, versionChangelog);
        }
        if (context != null) {
            if (result == 1) {
                Intent notificationIntent = new Intent(context, (isTvMode) ? com.sydavel.tv.UpdateActivity.class : UpdateActivity.class);
                if (!isTvMode) {
                    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_launcher);
                    // A zero maximum with indeterminate set to false clears the progress bar left
                    // over from downloading.
                    notificationBuilder.setProgress(0, 0, false);
                    notificationBuilder.setLargeIcon(largeIcon);
                } else {
                    // The recommendation style applies only when isNougatOrLater holds and
                    // isOreoOrLater does not; other TVs get the plain notification.
                    if (!AppUtils.isOreoOrLater() && AppUtils.isNougatOrLater()) {
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.boot);
                        notificationBuilder.setCategory(Notification.CATEGORY_RECOMMENDATION);
                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                        notificationBuilder.setLargeIcon(bitmap);
                        notificationBuilder.setLocalOnly(true);
                    }
                }
                notificationIntent.putExtra("versionName", versionName);
                notificationIntent.putExtra("versionChangelog", versionChangelog);
                // FLAG_ONE_SHOT lets this intent be sent only once, and its extras carry the
                // version name and changelog to the update screen.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder.setSmallIcon(R.drawable.ic_notofication_logo);
                notificationBuilder.setContentTitle(context.getString(R.string.update_service_install_title));
                notificationBuilder.setContentText(context.getString(R.string.update_service_install_summary));
                notificationBuilder.setSubText(versionName);
                notificationBuilder.setWhen(System.currentTimeMillis());
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setOngoing(false);
                Notification notification = notificationBuilder.build();
                notificationManager.notify(100, notification);
            } else {
                notificationManager.cancel(100);
            }
        }
    }

    /**
     * Only configures the shared builder and posts nothing, so the ongoing download notification
     * first appears with the first progress update that gets through.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onStart();
        }

        Context context = App.getAppContext();
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher);
        notificationBuilder.setSound(null);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(context.getString(R.string.update_service_download_progress_title));
        notificationBuilder.setContentText(context.getString(R.string.update_service_download_progress_summary));
        notificationBuilder.setSmallIcon(R.drawable.stat_sys_download);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(true);


    }

    /**
     * Skipped entirely in TV mode, so TV listeners never receive onProgress. Progress is forwarded
     * only when it rises more than 10 points above the last sent value: starting from 0, 11 is
     * sent, then 22 or higher, but not 10.
     */
    @Override
    public void onProgressUpdate(Integer... values) {
        if (!isTvMode) {
            try {
                int progress = values[0];
                if (progress - lastProgress > 10) {
                    lastProgress = progress;
                    Context context = App.getAppContext();
                    if (context != null) {
                        notificationManager = NotificationManagerCompat.from(context);
                        notificationBuilder.setProgress(100, progress, false);
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(100, notification);
                    }
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                }
            } catch (RuntimeException ignore) {
            }
        }
    }
}
