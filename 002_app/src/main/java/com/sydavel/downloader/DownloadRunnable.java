/*
 * On a worker thread, resolves the callback's DownloadItem info into a media URL, fetches its
 * thumbnail, checks the download directory and starts a native downloader. run() steps through
 * prepareDownload(), checkEnvironment() and initDownloader(), stopping at the first failure and
 * passing a state code to updateState(). When direct resolution yields no "result",
 * prepareDownload() posts the item's category to the list endpoint and resolves the entry with the
 * matching "_id". The resolved URL, header and option strings are stored on the item's url, path
 * and sourceUrl fields, which run() reads back for startDownloader(). Native libraries load once
 * in the static block, and stop() releases the resolver and the native downloader.
 */
package com.sydavel.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.URLUtil;

import app.config.ApiConfig;
import app.download.item.DownloadItem;
import app.extractor.ResolverRouter;
import app.eldabex.ContentPrefs;
import app.image.ImageCacheManager;
import app.net.HttpClient;
import app.net.RequestException;

import com.sydavel.player.FFmpegUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("JniMissingFunction")
public class DownloadRunnable implements Runnable {

    /**
     * Set once by the static block; when true, run() reports -3 and returns before any native
     * call.
     */
    public static boolean librariesUnavailable;

    public final DownloadCallback callback;
    @SuppressWarnings("unused")
    public ResolverRouter resolver;
    // used by native code
    @SuppressWarnings("unused")
    private long mNativeDownloader;

    /**
     * The callback is cast to DownloadItem throughout, so any other DownloadCallback fails with
     * ClassCastException at first use.
     */
    public DownloadRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

    static {
        // Libraries load in this order, and the first UnsatisfiedLinkError skips the rest and
        // leaves the flag true.
        try {
            System.loadLibrary("cryptm");
            System.loadLibrary("ssm");
            System.loadLibrary("rtmfp");
            System.loadLibrary("xml2");
            System.loadLibrary("ffmpeg");
            System.loadLibrary("application");

            librariesUnavailable = false;
        } catch (UnsatisfiedLinkError ulErr) {
            librariesUnavailable = true;
        }
    }

    /********************* Native Interface *********************/

    private native int initDownloader();

    private native int startDownloader(
            Map<String, String> options,
            Map<String, String> metadata,
            String mediaUrl,
            String referer,
            long totalBytes,
            int preferredVideo,
            int preferredAudio);

    private native void stopDownloader();

    private native void deallocDownloader();

    /********************* Callbacks *********************/

    private void downloadStarted() {
        ((DownloadItem) callback).updateState(1);
    }

    private void downloadFinished() {
        ((DownloadItem) callback).updateState(0);
    }

    /**
     * The value is written straight to the item's progress field, with no lock, and then state 7
     * is signalled.
     */
    @SuppressWarnings("unused")
    private void downloadProgress(double downloaded) {
        ((DownloadItem) callback).progress = downloaded;
        ((DownloadItem) callback).updateState(7);
    }

    /********************* Others *********************/

    @Override
    public void run() {
        // A NoSuchMethodError falls through to updateState(-1). The thread reference is then
        // cleared as on every other exit path.
        try {

            // don't start download if native libraries have not been loaded
            if (librariesUnavailable) {
                ((DownloadItem) callback).updateState(-3);
                ((DownloadItem) callback).setThread(null);
                return;
            }

            ((DownloadItem) callback).setThread(Thread.currentThread());

            // Runs at default priority, whereas the cast segmenter drops its thread to background
            // priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

            int ret;

            // Thread.interrupted() also clears the flag; an interrupt that arrives before any work
            // is reported as -1.
            if (Thread.interrupted()) {
                ((DownloadItem) callback).updateState(-1);
                ((DownloadItem) callback).setThread(null);
                return;
            }

            // prepareDownload() returns 4 on success and 5 otherwise, and a failing code is passed
            // to updateState() unchanged.
            if ((ret = prepareDownload()) != 4) {
                ((DownloadItem) callback).updateState(ret);
                ((DownloadItem) callback).setThread(null);
                return;
            }

            // checkEnvironment() returns 4 or 2, so a storage problem is reported as state 2.
            if ((ret = checkEnvironment()) != 4) {
                ((DownloadItem) callback).updateState(ret);
                ((DownloadItem) callback).setThread(null);
                return;
            }

            if (initDownloader() < 0) {
                ((DownloadItem) callback).updateState(-1);
                ((DownloadItem) callback).setThread(null);
                return;
            }

            // url now holds the resolver's "result"; the referer argument is taken from sizeText.
            String mediaUrl = ((DownloadItem) callback).url;
            String referer  = ((DownloadItem) callback).sizeText;
            long totalBytes = ((DownloadItem) callback).totalBytes;

            HashMap<String, String> map = new HashMap<>();

            // path and sourceUrl hold the "headers" and "options" strings that prepareDownload()
            // stored, read here under the names mimeType and userAgent.
            String mimeType = ((DownloadItem) callback).path;
            String userAgent = ((DownloadItem) callback).sourceUrl;

            if (mimeType != null) {
                FFmpegUtils.setHeaders(map, mimeType);
            }

            if (userAgent != null) {
                FFmpegUtils.setOptions(map, userAgent);
            }

            String sPreferredVideo = map.get("vst");
            String sPreferredAudio = map.get("ast");

            // -1 means no preferred stream when FFmpegUtils put no "vst" or "ast" key into the
            // map; a present value must parse as an int.
            int preferredVideo       = sPreferredVideo == null ? -1 : Integer.parseInt(sPreferredVideo);
            int preferredAudio       = sPreferredAudio == null ? -1 : Integer.parseInt(sPreferredAudio);

            HashMap<String, String> metadata = new HashMap<>();
            metadata.put("description", ((DownloadItem) callback).getDescription());
            metadata.put("language", ((DownloadItem) callback).getLanguage());

            ret = startDownloader(map, metadata, mediaUrl, referer, totalBytes, preferredVideo, preferredAudio);

            // Any negative result becomes state 5, the same code an unresolved item gets; on
            // success the thread reference stays set until stop() clears it.
            if (ret < 0) {
                ((DownloadItem) callback).updateState(5);
                ((DownloadItem) callback).setThread(null);
                return;
            }

            return;

        } catch (NoSuchMethodError ignored) {}

        ((DownloadItem) callback).updateState(-1);
        ((DownloadItem) callback).setThread(null);
    }

    /**
     * Returns 4 with url, path, sourceUrl and icon filled in, or 5 when info is null, the fallback
     * list is null, or no "result" is found.
     */
    private int prepareDownload() {
        HashMap<String, String> item = ((DownloadItem) callback).info;

        if (item == null) {
            return 5;
        }

        String img;

        // initialize plugins
        resolver = new ResolverRouter(((DownloadItem) callback).service);
        // img is read from the original item, so the thumbnail comes from it even when a list
        // entry is the one that resolves.
        img = item.get("img");
        HashMap<String, String> info = resolver.resolve(item, false);

        // result could be null if not resolved in previous step
        if (info == null || !info.containsKey("result")) {
            String category = item.get("category");
            String _id = item.get("_id");
            HashMap<String, String> map = new HashMap<>();
            // The client is created before the try, so the catch below covers only the post, parse
            // and resolve steps.
            HttpClient client = HttpClient.createWithToken();
            map.put("data", category);
            // A RequestException or NullPointerException here is swallowed, and a null _id matches
            // nothing; in both cases info keeps its earlier value, which leads to 5.
            try {
                ContentPrefs parser = new ContentPrefs();
                ArrayList<HashMap<String, String>> list = parser.parseList(client.performPost(new String(ApiConfig.listEndpoint), map).body);
                if (list == null) {
                    return 5;
                }
                for (HashMap<String, String> m : list) {
                    String str = m.get("_id");
                    if (str != null && str.equals(_id)) {
                        info = resolver.resolve(m, false);
                        break;
                    }
                }
            } catch (RequestException | NullPointerException ignored) {
            }
        }

        if (info != null && info.get("result") != null) {
            // The thumbnail is fetched before the URL fields are set; requireNonNull throws if the
            // callback is null, and prepareBitmap() may put null into icon.
            Objects.requireNonNull((DownloadItem) callback).icon = prepareBitmap(img);
            ((DownloadItem) callback).url = info.get("result");
            ((DownloadItem) callback).path = info.get("headers");
            ((DownloadItem) callback).sourceUrl = info.get("options");
            return 4;
        }

        return 5;
    }

    /**
     * Returns 2 when external storage is not mounted or the Sydavel/Downloads directory under it
     * cannot be found or made, and 4 otherwise.
     */
    private int checkEnvironment() {
        File dir;
        // checking root storage availability
        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sydavel/Downloads");
        // Only MEDIA_MOUNTED passes. Every other storage state is rejected.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 2;
        }

        // File.mkdirs() also creates any missing parent directories.
        if (!(dir.exists() && dir.isDirectory()) && !dir.mkdirs()) {
            return 2;
        }

        return 4;
    }

    /**
     * Checks the image cache first and opens the URL only on a miss, then stores the decoded image
     * under the same URL. An invalid URL returns null without any network access, and an
     * IOException while opening leaves the result null.
     */
    private Bitmap prepareBitmap(String url) {
        Bitmap bitmap = null;
        InputStream input = null;
        try {
            if (URLUtil.isValidUrl(url) && (bitmap = ImageCacheManager.getInstance().getBitmap(url)) == null) {
                input = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(input);
                ImageCacheManager.getInstance().putBitmap(url, bitmap);
            }
        }
        catch (IOException ioErr) {
            ioErr.toString();
        }
        finally {
            // The stream is closed in finally whether or not decoding succeeded, and a failure to
            // close is ignored.
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ignored) {}
            }
        }

        return bitmap;
    }

    /**
     * Runs without a lock, unlike the segmenter's version; it clears the field after release so a
     * later call does nothing.
     */
    private void stopPlugins() {
        if(resolver != null) {
            resolver.release();
            resolver = null;
        }
    }

    /**
     * Releases the resolver, stops and frees the native downloader, and clears the item's thread
     * reference last.
     */
    public void stop() {
        stopPlugins();
        stopDownloader();
        deallocDownloader();
        ((DownloadItem) callback).setThread(null);
    }

    /**
     * Declares nothing; every use casts the callback to DownloadItem.
     */
    public interface DownloadCallback {

    }
}
