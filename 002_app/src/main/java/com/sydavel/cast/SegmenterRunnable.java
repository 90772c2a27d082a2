/*
 * Loads a chain of native libraries once when the class is first used, then, on a worker thread,
 * turns the callback's media item into a stream URL and starts a native segmenter on it. run()
 * calls prepareSegmenter(), which resolves the item through a ResolverRouter and, if that yields
 * no "result", posts the item's category to the list endpoint and resolves the entry whose "_id"
 * matches. The resolved URL, header and option strings are written back onto the callback, read
 * again by run(), and passed to startSegmenter(). Every step casts the callback to CastStreamer,
 * and the plugins field is swapped only under this object's lock, shared by prepareSegmenter() and
 * stopPlugins().
 */
package com.sydavel.cast;

import app.config.ApiConfig;
import app.cast.proxy.CastStreamer;
import app.extractor.ResolverRouter;
import app.eldabex.ContentPrefs;
import app.net.HttpClient;
import app.net.RequestException;

import com.sydavel.player.FFmpegUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("JniMissingFunction")
public class SegmenterRunnable implements Runnable {

    /**
     * Set once by the static block; when true, run() reports state 8 and returns before any native
     * call.
     */
    public static boolean librariesUnavailable;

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

    public final SegmenterCallback callback;
    @SuppressWarnings("unused")
    public ResolverRouter plugins;
    // used by native code
    @SuppressWarnings("unused")
    private long mNativeSegmenter;

    /**
     * Whatever is passed here is cast to CastStreamer in run() and in each callback method, so any
     * other SegmenterCallback fails with ClassCastException at first use.
     */
    public SegmenterRunnable(SegmenterCallback callback) {
        this.callback = callback;
    }

    /********************* Native Interface *********************/

    private native int initSegmenter();

    private native int startSegmenter(
            Map<String, String> options,
            String mediaUrl,
            String imageUrl,
            int preferredVideo,
            int preferredAudio);

    private native void stopSegmenter();

    private native void deallocSegmenter();

    /********************* Callbacks *********************/

    private void segmenterStarted() {
        ((CastStreamer) callback).onStateChanged(0);
    }

    private void segmenterError() {
        ((CastStreamer) callback).onStateChanged(9);
    }

    /**
     * The port number itself is passed as the state value instead of a fixed code.
     */
    @SuppressWarnings("unused")
    private void segmenterReady(int port) {
        ((CastStreamer) callback).onStateChanged(port);
    }

    /**
     * The count is stored in the streamer's state field under the lock of its service object, and
     * only then is state 7 signalled.
     */
    @SuppressWarnings("unused")
    private void segmenterUpdateProgress(int downloaded) {
        synchronized (((CastStreamer) callback).service) {
            ((CastStreamer) callback).state = downloaded;
        }
        ((CastStreamer) callback).onStateChanged(7);
    }

    /********************* Others *********************/

    @Override
    public void run() {
        // Each failure path reports 8 (or -1 below), clears the worker and releases what was set
        // up so far; on success the worker stays set and the native segmenter is left for stop()
        // to end.
        try {

            // don't start segmenter if native libraries have not been loaded
            if (librariesUnavailable) {
                ((CastStreamer) callback).onStateChanged(8);
                ((CastStreamer) callback).setWorker(null);
                return;
            }

            ((CastStreamer) callback).setWorker(Thread.currentThread());

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            int ret;

            // Thread.interrupted() also clears the interrupt flag, and when it is set
            // prepareSegmenter() never runs; any result other than 11, including 12 for an
            // unresolved item, counts as failure.
            if (Thread.interrupted() || (ret = prepareSegmenter()) != 11) {
                ((CastStreamer) callback).onStateChanged(8);
                ((CastStreamer) callback).setWorker(null);
                stopPlugins();
                return;
            }

            // From here on, failure paths also call deallocSegmenter() after initSegmenter() has
            // run.
            if (initSegmenter() < 0) {
                ((CastStreamer) callback).onStateChanged(8);
                ((CastStreamer) callback).setWorker(null);
                stopPlugins();
                deallocSegmenter();
                return;
            }

            // These fields hold what prepareSegmenter() wrote: mediaUrl the resolver's "result",
            // mimeType its "headers", userAgent its "options"; imageUrl is taken from referer.
            String mediaUrl = ((CastStreamer) callback).mediaUrl;
            String imageUrl = ((CastStreamer) callback).referer;

            String mimeType = ((CastStreamer) callback).mimeType;
            String userAgent = ((CastStreamer) callback).userAgent;

            HashMap<String, String> map = new HashMap<>();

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

            ret = startSegmenter(map, mediaUrl, imageUrl, preferredVideo, preferredAudio);

            if (ret < 0) {
                // A native result of exactly -1 is passed on as state -1; any other negative value
                // becomes 8.
                if (ret == -1) {
                    ((CastStreamer) callback).onStateChanged(-1);
                }
                else {
                    ((CastStreamer) callback).onStateChanged(8);
                }
                ((CastStreamer) callback).setWorker(null);
                stopPlugins();
                deallocSegmenter();
                return;
            }

            return;

        } catch (NoSuchMethodError ignored) {}

        ((CastStreamer) callback).onStateChanged(8);
        ((CastStreamer) callback).setWorker(null);

        stopPlugins();
        deallocSegmenter();
    }

    /**
     * Returns 11 once the callback holds a resolved URL, and 12 when there are no headers to
     * resolve, the fallback list is null, or nothing yields a "result".
     */
    private int prepareSegmenter() {
        ResolverRouter router = new ResolverRouter(((CastStreamer) callback).service);
        // Storing the router under the lock lets stopPlugins() find and release it.
        synchronized (this) {
            plugins = router;
        }
        HashMap<String, String> item = ((CastStreamer) callback).headers;

        if (item == null) {
            return 12;
        }

        HashMap<String, String> info = router.resolve(item, true);

        // result could be null if not resolved in previous step
        if (info == null || !info.containsKey("result")) {
            // If _id is null no entry matches, and a RequestException is swallowed, so in both
            // cases info keeps its earlier value and the method returns 12.
            String _id = item.get("_id");
            String category = item.get("category");
            HashMap<String, String> map = new HashMap<>();
            map.put("data", category);
            try {
                HttpClient client = HttpClient.createWithToken();
                ContentPrefs parser = new ContentPrefs();
                ArrayList<HashMap<String, String>> list = parser.parseList(client.performPost(new String(ApiConfig.listEndpoint), map).body);
                if (list == null) {
                    return 12;
                }
                for (HashMap<String, String> m : list) {
                    String str = m.get("_id");
                    if (str != null && str.equals(_id)) {
                        info = router.resolve(m, true);
                        break;
                    }
                }
            } catch (RequestException ignored) {
            }
        }

        // info may still lack "result" when no _id matched. That case returns 12.
        if (info != null && info.get("result") != null) {
            ((CastStreamer) callback).mediaUrl = info.get("result");
            ((CastStreamer) callback).mimeType = info.get("headers");
            ((CastStreamer) callback).userAgent = info.get("options");
            return 11;
        }

        return 12;
    }

    /**
     * The field is read and nulled under the lock and released outside it, so when run() and
     * stop() both call this only the first call releases the router.
     */
    private void stopPlugins() {
        ResolverRouter router;
        synchronized (this) {
            router = plugins;
            plugins = null;
        }
        if(router != null) {
            router.release();
        }
    }

    /**
     * Releases the resolver first, then stops the native segmenter, clears the worker, and frees
     * native state last.
     */
    public void stop() {
        stopPlugins();
        stopSegmenter();
        ((CastStreamer) callback).setWorker(null);
        deallocSegmenter();
    }

    /**
     * Declares nothing; this class reaches the callback only by casting it to CastStreamer.
     */
    public interface SegmenterCallback {

    }
}
