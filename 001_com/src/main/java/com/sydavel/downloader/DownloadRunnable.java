/*
 * Runs one download on a pool thread. It resolves the item's stream URL through plugins or,
 * failing that, through a category-streams request, checks external storage, then passes headers,
 * options, URL, snapshot and seek offset to a native downloader. Status codes flow back through
 * Callback: prepareDownload and checkEnvironment each return 4 to continue, and any other value
 * becomes the reported state. The native libraries are loaded once per class, and a failed load
 * turns every run into state -3. cancel releases plugins and native state in a fixed order, and
 * downloadFinished reuses it.
 */
package com.sydavel.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.sydavel.player.FFmpegUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.ApiClient;
import unnamed.ApiConstants;
import unnamed.AuthManager;
import unnamed.CacheHolder;
import unnamed.NetworkErrors;
import unnamed.PluginLoader;

public class DownloadRunnable implements Runnable {
    static private boolean nativeUnavailable;
    final Callback callback;
    private long mNativeDownloader;
    private PluginLoader plugins;

    static {
        boolean ok = false;
        try {
            // Loading stops at the first library that throws, so ok stays false and the remaining
            // libraries are skipped.
            System.loadLibrary("crypto.m");
            System.loadLibrary("ssl.m");
            System.loadLibrary("rtmp");
            System.loadLibrary("rtmfp");
            System.loadLibrary("xml2");
            System.loadLibrary("ffmpeg");
            System.loadLibrary("application");
            ok = true;
        } catch (UnsatisfiedLinkError error) {
            // run() reports the missing native libraries as a failed download
        }
        nativeUnavailable = !ok;
    }

    // Supplies the data of one download and receives its results
    public interface Callback {
        Context getContext();

        String getSourceUrl();

        String getImageUrl();

        void setImageUrl(String value);

        String getHeaders();

        void setHeaders(String value);

        String getOptions();

        void setOptions(String value);

        HashMap<String, String> getItemData();

        Map<String, String> getHeaderMap();

        long getStartOffset();

        void setProgress(double progress);

        void setState(int state);

        void setUrl(String value);

        int getTaskId();

        void setThumbnail(Bitmap thumbnail);

        void setThread(Thread thread);
    }


    public DownloadRunnable(Callback callback) {
        this.callback = callback;
    }


    @Override
    public void run() {
        // A missing native method ends the download with an error
        try {
            // The native libraries could not be loaded
            if (nativeUnavailable) {
                callback.setState(-3);
                callback.setThread(null);
                return;
            }

            callback.setThread(Thread.currentThread());

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            /*
             * Before continuing, checks to see that the Thread was not interrupted.
             * If it was, report an error and exit.
             */
            if (Thread.interrupted()) {
                // Thread.interrupted() has also cleared the flag, so this state is the only record
                // of the interruption.
                callback.setState(-1);
                callback.setThread(null);
                return;
            }

            int status = prepareDownload();

            // Both checks must return 4 before the download starts; for example, a resolved item
            // on unmounted storage reaches the shared exit below with state 2.
            if (status == 4) {
                status = checkEnvironment();
                if (status == 4) {
                    int result = initDownloader();
                    // A negative result means the native downloader could not be set up;
                    // deallocDownloader still runs after the plugins are stopped.
                    if (result < 0) {
                        callback.setState(-1);
                        callback.setThread(null);
                        stopPlugins();
                        deallocDownloader();
                        return;
                    }

                    String sourceUrl = callback.getSourceUrl();
                    String snapshot = callback.getImageUrl();
                    long seek = callback.getStartOffset();
                    // A hash map to store all the options for the downloader
                    HashMap<String, String> opMap = new HashMap<>();
                    String headers = callback.getHeaders();
                    String options = callback.getOptions();
                    // A null headers or options string simply leaves those entries out of opMap.
                    if (headers != null)
                        FFmpegUtils.setHeaders(opMap, headers);
                    if (options != null)
                        FFmpegUtils.setOptions(opMap, options);
                    Map<String, String> headerMap = callback.getHeaderMap();
                    boolean ret = false;
                    // A null or empty URL skips the native call, leaving ret false and the state
                    // 5.
                    if (!TextUtils.isEmpty(sourceUrl))
                        ret = startDownloader(opMap, headerMap, sourceUrl, snapshot, seek) >= 0;
                    if (!ret) {
                        callback.setState(5);
                        callback.setThread(null);
                        stopPlugins();
                        deallocDownloader();
                    }
                    // After a successful start nothing is released here; plugins and native state
                    // stay until cancel runs, and downloadStarted reports state 1.
                    return;
                }
            }

            // Here status is 5 from prepareDownload or 2 from checkEnvironment; initDownloader has
            // not run, so nothing native is freed.
            callback.setState(status);
            callback.setThread(null);

            stopPlugins();
        } catch (NoSuchMethodError e) {
            callback.setState(-1);
            callback.setThread(null);
            stopPlugins();
            deallocDownloader();
        }
    }


    /**
     * @return the bitmap at the given URL, or null
     */
    private Bitmap prepareBitmap(String url) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            // An invalid URL skips both cache and network and returns null.
            if (URLUtil.isValidUrl(url)) {
                bitmap = CacheHolder.getInstance().getBitmap(url);

                // Only a cache miss opens a connection; the decoded bitmap, which is null if the
                // stream is not an image, is cached under the URL.
                if (bitmap == null) {
                    is = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    CacheHolder.getInstance().putBitmap(url, bitmap);
                }
            }
        } catch (IOException e) {
            // A failed connection is ignored and the method returns null.
            e.toString();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }


    private int prepareDownload() {
        int retValue;

        try {
            HashMap<String, String> item = callback.getItemData();

            // Without item data there is nothing to resolve, so state 5 is reported.
            if (item == null)
                return 5;

            // Kept in a field so stopPlugins can stop it from run, cancel or the error paths.
            plugins = new PluginLoader(callback.getContext());
            String image = item.get("img");
            // Call plugins to return result
            HashMap<String, String> result = plugins.resolve(item);

            // Without a result from the plugins, fetch the category's streams
            // and resolve the one with the same id.
            if (result == null || !result.containsKey("result")) {
                String category = item.get("category");
                String id = item.get("_id");
                HashMap<String, String> params = new HashMap<>();
                params.put("data", category);
                params.put("token", AuthManager.getInstance().getToken(callback.getContext()));
                ArrayList<HashMap<String, String>> response = new ApiClient(callback.getContext()).fetchList(
                        ApiConstants.getUrl(ApiConstants.CATEGORY_STREAMS), params);
                if (response == null)
                    return 5;
                for (HashMap<String, String> stream : response) {
                    if (stream != null) {
                        String streamId = stream.get("_id");
                        // Only the first stream whose _id equals the item's is resolved; a null
                        // item id matches none.
                        if (streamId != null && streamId.equals(id)) {
                            // Call plugins to return result
                            result = plugins.resolve(stream);
                            break;
                        }
                    }
                }

                if (result == null)
                    return 5;
            }

            callback.setImageUrl(image);
            // The thumbnail is fetched here on the download thread, so a slow image delays the
            // download start.
            callback.setThumbnail(prepareBitmap(image));
            callback.setUrl(result.get("result")); // Set download URL
            callback.setHeaders(result.get("headers"));
            callback.setOptions(result.get("options"));

            // 4 tells run() to go on to the storage check.
            retValue = 4;
        } catch (IOException | NetworkErrors.RequestException e) {
            // Network and request failures become state 5, like an unresolved item.
            retValue = 5;
        }

        return retValue;
    }


    /**
     * Returns 2 when external storage is unmounted or the download folder cannot be created;
     * otherwise returns 4.
     */
    private int checkEnvironment() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sydavel/Downloads";
        String state = Environment.getExternalStorageState();
        // Only MEDIA_UNMOUNTED is rejected; other states fall through to the directory check.
        if (state.equals(Environment.MEDIA_UNMOUNTED))
            return 2;
        File file = new File(path);
        // A plain file at the path is not a directory and mkdirs fails on it, giving 2.
        if ((!file.exists() || !file.isDirectory()) && !file.mkdirs())
            return 2;
        return 4;
    }


    private void stopPlugins() {
        // Clearing the field makes repeated calls from cancel and the error paths no-ops.
        if (plugins != null) {
            plugins.stop();
            plugins = null;
        }
    }


    public final void cancel() {
        // Plugins stop first, then the native download; the thread is cleared before
        // deallocDownloader frees the native state.
        stopPlugins();
        stopDownloader();
        callback.setThread(null);
        deallocDownloader();
    }


    // Methods called from JNI
    private void downloadProgress(double progress) {
        callback.setProgress(progress);
    }


    private void downloadStarted() {
        callback.setState(1);
    }


    private void downloadFinished() {
        callback.setState(0);
        // State 0 is set before cancel, which then stops and frees everything for the finished
        // download.
        cancel();
    }


    // Native Methods
    private native int initDownloader();

    private native void deallocDownloader();

    private native int startDownloader(Map<String, String> op, Map<String, String> headerMap, String url, String sshot, long seek);

    private native void stopDownloader();
}
