/*
 * Android service that casts a stream through a local HTTP server. An ACTION_START_CASTING intent
 * takes the current cast session and the proxy settings, creates an HlsServer over a local output
 * directory if none exists, and runs a CastStreamer's segmenter on a single-thread executor.
 * CastHandler, on the main looper, receives messages whose obj is that streamer. Codes 3 to 6 pick
 * how the local server exposes the media and pass the resulting LAN URL to loadMedia. Codes 10 to
 * 12 stop casting and return the streamer to idleTasks, and code 8 relays progress. Bound clients
 * register Messengers through IncomingHandler and receive broadcasts; cancelTasks and stopCasting
 * lock the service, and reads of a streamer's worker or state lock its service field.
 */
package com.sydavel.cast;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.mediarouter.media.MediaRouter;

import app.cast.proxy.CastStreamer;
import app.cast.proxy.HlsServer;
import app.cast.proxy.PlaylistHandler;
import app.cast.proxy.PlaylistProxyHandler;
import app.cast.proxy.PngHandler;
import app.cast.proxy.ProxyConfig;
import app.cast.proxy.VideoHandler;
import app.image.ImageCacheManager;
import app.eldabex.AppUtils;
import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CastService extends Service {
    public static final String className = CastService.class.getName();
    /**
     * Unit for the executor's 30-unit keep-alive, so the idle time is 30 seconds.
     */
    public static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    /**
     * Filled and emptied by IncomingHandler; broadcastMessage also removes any entry whose send
     * throws RemoteException.
     */
    public final ArrayList<Messenger> clients = new ArrayList<>();
    public final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * The executor's own work queue; cancelTasks reads it to remove pending segmenter runs before
     * they start.
     */
    public final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Streamers that ended or were stopped are reset and offered here, and the start action polls
     * one before building a new one.
     */
    public final Queue<CastStreamer> idleTasks = new LinkedBlockingQueue<>();
    /**
     * One core thread and one maximum thread, so segmenters run one at a time and later ones wait
     * in taskQueue.
     */
    public final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 30, keepAliveUnit, taskQueue);
    public com.sydavel.cast.CastService.CastHandler handler;
    public CastSession castSession;
    public HlsServer server;
    /**
     * Set together with outputDir only when a new server is built, for example "<external
     * storage>/Sydavel/Muxer/stream.m3u8".
     */
    public String playlistUrl;
    public String outputDir;
    /**
     * Query string from ProxyConfig; loadMedia reads its "name" and "img" keys, and the start
     * action also hands the whole parsed map to the streamer as headers.
     */
    public String castOptions;
    /**
     * Chooses between "video/mpegts" with a live stream type and "video/mp4" with a buffered
     * stream type in loadMedia.
     */
    public boolean useMpegTs;
    public WeakReference<CastStreamer> workerRef;

    public CastService() {
    }

    /**
     * Does nothing when castOptions is null. The title comes from the "name" key. The image is
     * either a valid URL used as is, or a local path looked up in the image cache and served by
     * the local server. The media is then loaded with autoplay on the session's remote client.
     */
    public static void loadMedia(com.sydavel.cast.CastService castService, String mediaUrl) {
        if (castService.castOptions != null) {
            HashMap<String, String> param = AppUtils.parseQuery(castService.castOptions);
            String img = param.get("img");
            String title = param.get("name");
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
            mediaMetadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
            if (URLUtil.isValidUrl(img)) {
                mediaMetadata.addImage(new WebImage(Uri.parse(img), 100, 150));
            } else if (img != null) {
                final Cache.Entry entry = ((DiskBasedCache) ImageCacheManager.getInstance().requestQueue.getCache())
                        .get(Uri.fromFile(new File(img)).toString());
                final byte[] bytes = entry != null ? entry.data : null;
                if (bytes != null) {
                    // The receiver cannot read local files, so the cached image is served by the local server
                    final HlsServer hlsServer = castService.server;
                    // A fresh random id gives each call its own route, so images from earlier
                    // loads keep their paths on the router.
                    final String imageId = Uri.encode(UUID.randomUUID().toString());
                    hlsServer.router.addAction("GET", "/img/" + imageId + ".png", new PngHandler(hlsServer, bytes));
                    img = String.format("http://%s:%s/img/%s.png",
                            AppUtils.getWifiIp(hlsServer.context), hlsServer.port, imageId);
                    mediaMetadata.addImage(new WebImage(Uri.parse(img), 100, 150));
                }
            }

            MediaInfo mediaInfo = (new MediaInfo.Builder(mediaUrl))
                    .setContentType(castService.useMpegTs ? "video/mpegts" : "video/mp4")
                    .setStreamType(castService.useMpegTs ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mediaMetadata)
                    .build();

            // Without a session or a remote client nothing is sent, and any exception from the
            // load is swallowed so the caller's message handling goes on.
            try {
                if (castService.castSession != null) {
                    final RemoteMediaClient mRemoteMediaClient = castService.castSession.getRemoteMediaClient();
                    if (mRemoteMediaClient != null) {
                        mRemoteMediaClient.load(new MediaLoadRequestData.Builder()
                                .setMediaInfo(mediaInfo)
                                .setAutoplay(true)
                                .build());
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Walks backwards so that removing a dead client at the current index does not skip the next
     * one. The Message carries what as its what and value as arg1.
     */
    public static void broadcastMessage(com.sydavel.cast.CastService castService, int what, int value) {
        for (int size = castService.clients.size() - 1; size >= 0; size--) {
            try {
                castService.clients.size();
                castService.clients.get(size).send(Message.obtain(null, what, value, 0, null));
            } catch (RemoteException unused) {
                castService.clients.remove(size);
            }
        }
    }

    /**
     * The queue and the idle pool are copied into arrays before taking the service lock. Every
     * pending runnable is then removed from the executor, and every idle streamer that still has a
     * worker thread has its segmenter stopped.
     */
    public final void cancelTasks() {
        final int queueSize = taskQueue.size();
        int i = 0;
        final Runnable[] runnableArr = new SegmenterRunnable[queueSize];
        final int idleSize = idleTasks.size();
        final CastStreamer[] castStreamerArr = new CastStreamer[idleSize];
        taskQueue.toArray(runnableArr);
        idleTasks.toArray(castStreamerArr);
        synchronized (this) {
            while (i < queueSize) {
                final Runnable runnable = runnableArr[i];
                executor.remove(runnable);
                i++;
            }


            Thread thread;
            for (int j = 0; j < idleSize; j++) {
                final CastStreamer castStreamer = castStreamerArr[j];
                if (castStreamer != null) {
                    // The worker field is read under the streamer's service lock, the same lock
                    // used by stopCasting and the progress message.
                    synchronized (castStreamer.service) {
                        thread = castStreamer.worker;
                    }

                    if (thread != null) {
                        castStreamer.segmenter.stop();
                    }
                }
            }

        }
    }

    /**
     * The router and async server are stopped and the server's locks released, then the field is
     * cleared so the next start action builds a fresh server.
     */
    public final void releaseServer() {
        if (server != null) {
            server.router.stop();
            server.asyncServer.stop();
            server.lockHolder.releaseLocks();
            server = null;
        }
    }

    /**
     * Stops playback on the receiver first, ignoring IllegalStateException so local cleanup still
     * happens. It then cancels queued and idle work and stops the current worker's segmenter if
     * that worker has a running thread.
     */
    public final void stopCasting() {
        try {
            if (castSession != null && castSession.isConnected()) {
                final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.stop();
                }
            }
        } catch (IllegalStateException ex) {
        }

        cancelTasks();
        synchronized (this) {
            // The weak reference may already be cleared, so its value is checked before the
            // streamer is used.
            if (workerRef != null && workerRef.get() != null) {

                CastStreamer castStreamer = workerRef.get();
                Thread worker;
                synchronized (castStreamer.service) {
                    worker = castStreamer.worker;
                }
                if (worker != null) {
                    workerRef.get().segmenter.stop();
                }
            }
        }
    }

    /**
     * Each handled action returns START_STICKY. A null intent or an intent without an action falls
     * through to a full shutdown and returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                // Stops playback and streaming but keeps the server, the route and the service
                // alive.
                case "com.sydavel.cast.ACTION_CANCEL_CASTING":
                    stopCasting();
                    break;
                case "com.sydavel.cast.ACTION_PAUSE_CASTING":
                    try {
                        if (castSession != null && castSession.isConnected()) {
                            final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                            if (remoteMediaClient != null) {
                                MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                                // A null media status counts as state 0. State 2 pauses, and
                                // states 1 and 3 fall through to play(); any other value does
                                // nothing.
                                int status = mediaStatus != null ? mediaStatus.getPlayerState() : 0;
                                if (status != 1) {
                                    if (status == 2) {
                                        remoteMediaClient.pause();
                                        break;
                                    } else if (status != 3) {
                                        break;
                                    }
                                }

                                remoteMediaClient.play();
                            }
                        }
                        break;
                    } catch (IllegalStateException unused) {
                        break;
                    }
                // Besides stopping, this selects the default route to leave the cast device, frees
                // the server and ends the service.
                case "com.sydavel.cast.ACTION_STOP_CASTING":
                    stopCasting();
                    final MediaRouter instance = MediaRouter.getInstance(this);
                    instance.selectRoute(instance.getDefaultRoute());
                    releaseServer();
                    stopSelf();
                    break;
                case "com.sydavel.cast.ACTION_START_CASTING":
                    // The session and proxy settings are read fresh on each start, and any running
                    // cast is stopped before the new one is queued.
                    castSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
                    castOptions = ProxyConfig.getInstance().headerText;
                    useMpegTs = ProxyConfig.getInstance().enabled;
                    stopCasting();
                    // The server is built only when absent, so outputDir and playlistUrl stay
                    // fixed for the life of one server.
                    if (server == null) {
                        outputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sydavel/Muxer";
                        playlistUrl = outputDir + "/stream.m3u8";
                        server = new HlsServer(this, outputDir);
                    }

                    // Reuses a streamer that was reset by CastHandler when one is idle, and
                    // creates one otherwise.
                    CastStreamer castStreamer = idleTasks.poll();
                    if (castStreamer == null) {
                        castStreamer = new CastStreamer(this);
                    }

                    HashMap<String, String> param = AppUtils.parseQuery(castOptions);
                    String localPlaylist = playlistUrl;
                    castStreamer.headers = param;
                    castStreamer.referer = localPlaylist;
                    // The new segmenter waits behind any segmenter still running on the single
                    // executor thread.
                    executor.execute(castStreamer.segmenter);
                    break;
                default:
                    // nu ar trebui sa ajunga pana aici
                    break;
            }
            return Service.START_STICKY;
        }

        stopCasting();
        final MediaRouter instance = MediaRouter.getInstance(this);
        instance.selectRoute(instance.getDefaultRoute());
        releaseServer();
        stopSelf();

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger, using message codes 1 and 2
        // handled by IncomingHandler.
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so route setup and remote media client calls from CastHandler
        // run on the main thread.
        handler = new CastHandler(this, Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // Frees the server, then cancels work. shutdown() lets an already running task go on but
        // accepts no new ones.
        super.onDestroy();
        releaseServer();
        cancelTasks();
        executor.shutdown();
    }

    /**
     * Holds the service only weakly, so queued client messages do not keep a destroyed service
     * alive; the no-argument Handler constructor binds it to the looper of the thread that builds
     * the service.
     */
    public static class IncomingHandler extends Handler {
        public final WeakReference<CastService> serviceRef;

        public IncomingHandler(CastService castService) {
            serviceRef = new WeakReference<>(castService);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            CastService service = serviceRef.get();
            if (service == null) {
                super.handleMessage(message);
                return;
            }
            switch (message.what) {
                // Code 1 appends replyTo even when it is already present, and code 2 removes one
                // occurrence, so duplicate registrations need matching removals.
                case 1:
                    service.clients.add(message.replyTo);
                    return;
                case 2:
                    service.clients.remove(message.replyTo);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Every media case first passes the streamer's mimeType to server.parseHeaders. If the server
     * has already been released, the message is dropped.
     */
    public static final class CastHandler extends Handler {
        public final WeakReference<CastService> serviceRef;

        public CastHandler(CastService castService, Looper looper) {
            super(looper);
            serviceRef = new WeakReference<>(castService);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            CastService service = serviceRef.get();
            if (service == null) {
                super.handleMessage(message);
                return;
            }
            switch (message.what) {
                case 3:
                    CastStreamer castStreamer = (CastStreamer) message.obj;
                    if (service.server != null) {
                        service.server.parseHeaders(castStreamer.mimeType);
                        String localPlaylist = service.playlistUrl;
                        String playlistId = Uri.encode(UUID.randomUUID().toString());
                        service.server.router.addAction("GET", "/hls/" + playlistId + ".m3u8",
                                new PlaylistHandler(service.server, localPlaylist));
                        String playlistLink = String.format("http://%s:%s/hls/%s.m3u8",
                                AppUtils.getWifiIp(service.server.context), service.server.port, playlistId);
                        CastService.loadMedia(service, playlistLink);
                        return;
                    }
                    return;
                // No route is added here; the server's makeHlsUrl turns the streamer's source URL
                // into the URL the receiver loads.
                case 4:
                    if (service.server != null) {
                        service.server.parseHeaders(((CastStreamer) message.obj).mimeType);
                        String makeHlsUrl = service.server.makeHlsUrl(((CastStreamer) message.obj).mediaUrl);
                        CastService.loadMedia(service, makeHlsUrl);
                        return;
                    }
                    return;
                // The VideoHandler route proxies the MP4 source under a random id, so the receiver
                // fetches it from the phone instead of from the source.
                case 5:
                    if (service.server != null) {
                        service.server.parseHeaders(((CastStreamer) message.obj).mimeType);
                        String mp4Source = ((CastStreamer) message.obj).mediaUrl;
                        String mp4Id = Uri.encode(UUID.randomUUID().toString());
                        service.server.router.addAction("GET", "/mp4/" + mp4Id + ".mp4",
                                new VideoHandler(service.server, mp4Source));
                        String mp4Url = String.format("http://%s:%s/mp4/%s.mp4",
                                AppUtils.getWifiIp(service.server.context), service.server.port, mp4Id);
                        CastService.loadMedia(service, mp4Url);
                        return;
                    }
                    return;
                // The DASH manifest is proxied by PlaylistProxyHandler, which gets both the source
                // string and its parsed Uri.
                case 6:
                    if (service.server != null) {
                        service.server.parseHeaders(((CastStreamer) message.obj).mimeType);
                        String dashSource = ((CastStreamer) message.obj).mediaUrl;
                        Uri dashUri = Uri.parse(dashSource);
                        String dashId = Uri.encode(UUID.randomUUID().toString());
                        service.server.router.addAction("GET", "/dash/" + dashId + ".mpd",
                                new PlaylistProxyHandler(service.server, dashSource, dashUri));
                        String dashUrl = String.format("http://%s:%s/dash/%s.mpd",
                                AppUtils.getWifiIp(service.server.context), service.server.port, dashId);
                        CastService.loadMedia(service, dashUrl);
                        return;
                    }
                    return;
                // Ends the cast, clears the streamer's headers, mimeType and state and returns it
                // to the idle pool, then broadcasts the code to clients with value 0.
                case 11:
                case 12:
                    CastStreamer endedStreamer = (CastStreamer) message.obj;
                    service.stopCasting();
                    if (endedStreamer != null) {
                        endedStreamer.headers = null;
                        endedStreamer.mimeType = null;
                        endedStreamer.state = 0;
                        service.idleTasks.offer(endedStreamer);
                    }
                    CastService.broadcastMessage(service, message.what, 0);
                    return;
                case 8:
                    CastStreamer progressStreamer = (CastStreamer) message.obj;
                    int progress = 0;
                    // State is read under the streamer's service lock and sent to clients as arg1
                    // of a message carrying code 8.
                    synchronized (progressStreamer.service) {
                        int currentProgress = progressStreamer.state;
                        progress = currentProgress;
                    }

                    CastService.broadcastMessage(service, message.what, progress);
                    return;
                // Recycles the streamer like codes 11 and 12 but sends nothing to clients.
                case 10:
                    CastStreamer stoppedStreamer = (CastStreamer) message.obj;
                    service.stopCasting();
                    if (stoppedStreamer != null) {
                        stoppedStreamer.headers = null;
                        stoppedStreamer.mimeType = null;
                        stoppedStreamer.state = 0;
                        service.idleTasks.offer(stoppedStreamer);
                    }
                    return;
                default:
                    super.handleMessage(message);
            }
        }
    }
}
