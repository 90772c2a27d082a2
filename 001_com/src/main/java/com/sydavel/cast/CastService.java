package com.sydavel.cast;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.zzaf;
import com.google.android.gms.cast.framework.media.zzy;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.zzbp;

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

import unnamed.AppUtils;
import unnamed.BaseCache;
import unnamed.CacheHolder;
import unnamed.CacheStore;
import unnamed.CastConfig;
import unnamed.CastTask;
import unnamed.ProxyHlsHandler;
import unnamed.ProxyImageHandler;
import unnamed.ProxyMp4Handler;
import unnamed.ProxyServer;

/**
 * Clients bind through a Messenger, and intent actions start, pause, cancel or stop casting.
 * Segmenter work runs on a one-thread executor. Results come back through MainThreadHandler, which
 * registers a proxy route and loads that URL on the receiver.
 */
public class CastService extends Service {
	@SuppressWarnings("unused") private static final String TAG = CastService.class.getName();
	
	/** The registered client Messengers interacting with this service instance. */
	private final ArrayList<Messenger> clients = new ArrayList<>();
	/** The Messenger instance for pushing messages from clients to this Service. */
	private final Messenger messenger = new Messenger(new MessengerHandler(this));
	/** The Handler used to push messages back to the main thread (i.e., UI thread). */
	public MainThreadHandler handler;
	
	// Casting
	/** The ProxyServer instance used to proxy requests. */
	private ProxyServer proxyServer;
	/** The media session instance. */
	private CastSession session;
	
	/** The media data (from the CastConfig instance) */
	private String mediaData;
	/** The flag indicating whether the media is playable as an HLS stream. */
	private boolean hls;
	
	/** The path to the playable .m3u8 file */
	private String playlistPath;
	/** The output directory for classes helping to proxy media on the fly. */
	private String outputDir;
	/** The thumbnail. */
	private Bitmap thumbnail;
	/** The artwork. */
	private Bitmap artwork;
	
	// Runnable thread pool
	/** The thread's keep alive time, in seconds */
	private static final long keepAliveSeconds = 30;
	/** The stored unit for keepAliveSeconds (seconds). */
	private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
	/** A queue of Runnables for segmenter work. */
	private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/** A queue of CastTask objects. Tasks are recycled to reduce the number of object creations. */
	private final Queue<CastTask> runnablePool = new LinkedBlockingQueue<CastTask>();
	/** The thread pool used for background segmenter work. */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, keepAliveSeconds, keepAliveUnit, workQueue);
	/** A reference to the current Task being executed. */
	public WeakReference<CastTask> segmenterRef;
	
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action, as on a sticky restart, shuts down and asks not to be
		// restarted.
		if (intent == null || intent.getAction() == null) {
			shutdown();
			return Service.START_NOT_STICKY;
		}
		final String action = intent.getAction();
		switch (action) {
			case "com.sydavel.cast.ACTION_START_CASTING": {
				// initialize session
				session = CastContext.a(this).b().b();
				// - get media data
				mediaData = CastConfig.getInstance().mediaData;
				hls = CastConfig.getInstance().hls;
				// stop and reset other casting-related objects
				cancelCasting();
				// initialize proxy server if necessary
				if (proxyServer == null) {
					// output directory and paths
					initPaths();
					// stopProxy leaves proxyServer null, so a later start rebuilds it with fresh
					// paths.
					proxyServer = new ProxyServer(CastService.this, outputDir);
				}
				// The previous cast was cancelled above, so its task is already back in the pool.
				// A new CastTask is created only when the pool is empty.
				CastTask task = runnablePool.poll();
				if (task == null) {
					task = new CastTask(CastService.this);
				}
				final HashMap<String, String> map = AppUtils.toMap(mediaData);
				task.mediaInfo = map;
				task.playlistPath = playlistPath;
				// One core thread and an unbounded queue, so segmenter tasks run strictly one at a
				// time in submission order.
				executor.execute(task.segmenter);
				break;
			}
			case "com.sydavel.cast.ACTION_CANCEL_CASTING":
				cancelCasting();
				break;
			
			case "com.sydavel.cast.ACTION_PAUSE_CASTING":
				try {
					if (session != null && session.f()) {
						final RemoteMediaClient remoteMediaClient = session.a();
						if (remoteMediaClient == null) {
							return Service.START_STICKY;
						}
						// determine how to handle the pause action from the player state
						switch (remoteMediaClient.i() != null ? remoteMediaClient.i().e : 0) {
							case 1:
								remoteMediaClient.c();
								break;
							case 2:
								remoteMediaClient.b();
								break;
							case 3:
								remoteMediaClient.c();
								break;
							default:
								break;
						}
					}
				} catch (IllegalStateException ise) {
					// its okay if the session is not started
				}
				break;
			
			case "com.sydavel.cast.ACTION_STOP_CASTING":
				shutdown();
				break;
		}
		
		// Unknown actions are ignored and still return START_STICKY.
		return Service.START_STICKY;
	}
	
	@Override
	public void onCreate() {
		// The handler uses the main looper so results posted from the worker thread reach
		// loadMedia on the main thread.
		super.onCreate();
		
		// init handler
		handler = new MainThreadHandler(this, Looper.getMainLooper());
		// initialize output paths
		initPaths();
		// init Proxy
		proxyServer = new ProxyServer(CastService.this, outputDir);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopProxy();
		cancelQueued();
		executor.shutdown();
	}
	
	/**
	 * Initialize local paths.
	 */
	private void initPaths() {
		// For example <external root>/Sydavel/Muxer, with the playlist at <external
		// root>/Sydavel/Muxer/stream.m3u8.
		outputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sydavel/Muxer";
		playlistPath = outputDir + "/stream.m3u8";
	}
	
	/**
	 * Cancel remote and local casting, and stop running threads.
	 */
	private void cancelCasting() {
		// IllegalStateException from the session is caught here so the local cleanup below always
		// runs.
		try {
			if (session != null && session.f()) {
				final RemoteMediaClient remoteMediaClient = session.a();
				if (remoteMediaClient != null) {
					// stop remote media playback
					zzbp.b("Must be called from the main thread.");
					remoteMediaClient.u();
					remoteMediaClient.a(new zzaf(remoteMediaClient, remoteMediaClient.a));
				}
			}
		} catch (IllegalStateException ise) {
			// nothing to do if session has not started
		}
		// cancel queued runnables
		cancelQueued();
		// interrupt executing thread
		synchronized (this) {
			// Shares the lock with cancelQueued. Only a task that reports a thread, which run sets
			// before working, gets its segmenter stopped.
			if (segmenterRef != null && segmenterRef.get() != null && segmenterRef.get().getThread() != null) segmenterRef.get().segmenter.stop();
		}
		// return CastTask to pool
		if (segmenterRef != null) {
			// The weak reference may already be cleared, in which case nothing is pooled.
			// Otherwise the task's fields are reset so the next start can reuse it.
			final CastTask castTask = segmenterRef.get();
			if (castTask != null) {
				castTask.mediaInfo = null;
				castTask.headers = null;
				castTask.status = 0;
				runnablePool.offer(castTask);
			}
		}
	}
	
	/**
	 * Remove queued casting runnables
	 */
	private void cancelQueued() {
		// cancel queued runnables
		final SegmenterRunnable[] workQueueArray = new SegmenterRunnable[workQueue.size()];
		// The work queue copy is typed SegmenterRunnable, so toArray throws ArrayStoreException if
		// anything else is queued. The copies keep the loops below off the live queues.
		final CastTask[] taskArray = new CastTask[runnablePool.size()];
		workQueue.toArray(workQueueArray);
		runnablePool.toArray(taskArray);
		// iterate through the list of queued Tasks and cancel them
		synchronized (this) {
			// Removing from the executor drops work not yet started. Pooled tasks that still
			// report a thread get their segmenter stopped.
			for (SegmenterRunnable segmenter : workQueueArray) executor.remove(segmenter);
			for (CastTask task : taskArray) {
				if (task != null && task.getThread() != null) task.segmenter.stop();
			}
		}
	}
	
	/**
	 * Stops the proxy server, if running.
	 */
	private void stopProxy() {
		// proxyServer is nulled at the end, so repeated calls do nothing.
		if (proxyServer != null) {
			final ProxyServer proxy = proxyServer;
			proxy.httpServer.stop();
			proxy.fileServer.stop();
			proxy.connectionManager.shutdown();
			proxy.headers = null;
			proxyServer = null;
		}
	}
	
	/**
	 * Shuts down (finishes) this service.
	 */
	private void shutdown() {
		// cancel any tasks which haven't finished, if any
		cancelCasting();
		// remove cached thumbnails and artwork, if any
		if (thumbnail != null) {
			// Recycled before dropping the reference, so the pixel memory is released now rather
			// than at collection.
			thumbnail.recycle();
			thumbnail = null;
		}
		if (artwork != null) {
			artwork.recycle();
			artwork = null;
		}
		// reset selected route
		final MediaRouter mediaRouter = MediaRouter.getInstance(this);
		// Selecting the default route moves the app off the cast route.
		mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
		// stop proxy and stop service
		stopProxy();
		// The proxy is already null here, so the stopProxy in onDestroy skips it.
		stopSelf();
	}
	
	/**
	 * Builds the media information for the given url and loads it on the remote device.
	 */
	private void loadMedia(String url) {
		// Without media data there is no title or poster, so nothing is loaded.
		if (mediaData == null) return;
		final HashMap<String, String> data = AppUtils.toMap(mediaData);
		final String poster = data.get("img");
		final String title = data.get("name");
		// build a movie's metadata
		final MediaMetadata movieMetadata = new MediaMetadata(0);
		MediaMetadata.c("com.google.android.gms.cast.metadata.TITLE");
		movieMetadata.b.putString("com.google.android.gms.cast.metadata.TITLE", title);
		// Starts at 1 and becomes 2 for HLS. Values outside -1..2 are rejected below.
		int streamType = 1;
		// check if we have a valid image url
		if (URLUtil.isValidUrl(poster)) {
			movieMetadata.a(new WebImage(Uri.parse(poster), 100, 150));
		} else if (poster != null) {
			// from cache
			final String id = Uri.fromFile(new File(poster)).toString();
			final BaseCache.CacheResult res = ((CacheStore) CacheHolder.getInstance().queue.cache).get(id);
			byte[] imageData;
			if (res != null) {
				imageData = res.data;
			} else {
				imageData = null;
			}
			if (imageData != null) {
				final ProxyServer proxy = proxyServer;
				final String imageId = Uri.encode(UUID.randomUUID().toString());
				proxy.httpServer.register("/img/" + imageId + ".png", new ProxyImageHandler(proxy, imageData));
				final Object[] args = {AppUtils.getIpAddress(proxy.context), proxy.port, imageId};
				new StringBuilder("server IMG: ").append(String.format("http://%s:%s/img/%s.png", args));
				final String imageUri = String.format("http://%s:%s/img/%s.png", args);
				// add image
				movieMetadata.a(new WebImage(Uri.parse(imageUri), 100, 150));
			}
		}
		// build media information
		final MediaInfo.Builder builder = new MediaInfo.Builder(url);
		// Always one of two non-empty literals, so the emptiness check below cannot throw.
		final String mimeType = hls ? "application/x-mpegurl" : "video/mp4";
		final MediaInfo contentInfo = builder.a;
		if (TextUtils.isEmpty(mimeType)) {
			throw new IllegalArgumentException("content type cannot be null or empty");
		}
		contentInfo.b = mimeType;
		if (hls) {
			streamType = 2;
		}
		final MediaInfo streamInfo = builder.a;
		if (streamType < -1 || streamType > 2) {
			throw new IllegalArgumentException("invalid stream type");
		}
		streamInfo.a = streamType;
		builder.a.c = movieMetadata;
		MediaInfo.a(builder.a);
		final MediaInfo mediaInfo = builder.a;
		try {
			// Without a session or remote client the built MediaInfo is dropped without notice.
			if (session == null) return;
			final RemoteMediaClient remoteMediaClient = session.a();
			if (remoteMediaClient == null) return;
			// stream new file
			zzbp.b("Must be called from the main thread.");
			remoteMediaClient.u();
			remoteMediaClient.a(new zzy(remoteMediaClient, remoteMediaClient.a, mediaInfo));
		} catch (IllegalStateException ise) {
			// left blank (nothing more to do here)
		} catch (Exception ignored) {
			return;
		}
	}
	
	/**
	 * Notifies the registered clients of the service shutdown.
	 */
	private void notifyClients() {
		// Iterates backwards so removing a client whose send failed does not skip the next one.
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				final Message response = Message.obtain(null, 8, 0, 0);
				clients.get(i).send(response);
			} catch (RemoteException e) {
				clients.remove(i);
			}
		}
	}
	
	/**
	 * Holds the service weakly so queued messages do not keep it alive. Registering the same
	 * Messenger twice adds it twice, and each unregister removes one entry.
	 */
	static final class MessengerHandler extends Handler {
		/** The owning CastService instance. */
		private final WeakReference<CastService> serviceRef;
		
		MessengerHandler(CastService service) {
			super();
			serviceRef = new WeakReference<>(service);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			final CastService castService = serviceRef.get();
			if (castService == null) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
				case 1:
					// register client
					castService.clients.add(msg.replyTo);
					break;
				
				case 2:
					// unregister client
					castService.clients.remove(msg.replyTo);
					break;
			}
		}
	}
	
	/**
	 * Runs on the main looper. For codes 3 to 5, msg.obj must be a CastTask. Each load registers a
	 * new route under a random UUID, so earlier routes stay registered.
	 */
	public static final class MainThreadHandler extends Handler {
		
		private final WeakReference<CastService> serviceRef;
		
		@SuppressWarnings("SameParameterValue")
		MainThreadHandler(CastService service, Looper looper) {
			super(looper);
			serviceRef = new WeakReference<>(service);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			final CastService service = serviceRef.get();
			if (service == null) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
				case 3:
					// proxy the .m3u8 playlist file
					if (service.proxyServer != null) {
						// The task's headers go to the proxy before the route is registered and
						// the media loaded.
						service.proxyServer.setHeaders(((CastTask) msg.obj).headers);
						final ProxyServer proxy = service.proxyServer;
						final String path = service.playlistPath;
						final String playlistId = Uri.encode(UUID.randomUUID().toString());
						new StringBuilder("proxyingFile: ").append(path).append(": ").append(playlistId);
						proxy.httpServer.register("/hls/" + playlistId + ".m3u8", new ProxyHlsHandler(proxy, path));
						final Object[] args = {AppUtils.getIpAddress(proxy.context), proxy.port, playlistId};
						new StringBuilder("server M3U8: ").append(String.format("http://%s:%s/hls/%s.m3u8", args));
						service.loadMedia(String.format("http://%s:%s/hls/%s.m3u8", args));
						return;
					}
					// Reached only when the proxy is gone, so the message is dropped.
					break;
				
				case 4:
					// proxy the media url
					if (service.proxyServer != null) {
						service.proxyServer.setHeaders(((CastTask) msg.obj).headers);
						service.loadMedia(service.proxyServer.proxyUrl(((CastTask) msg.obj).url));
						return;
					}
					break;
				
				case 5:
					// proxy the .mp4 file
					if (service.proxyServer != null) {
						service.proxyServer.setHeaders(((CastTask) msg.obj).headers);
						final ProxyServer proxy = service.proxyServer;
						final String url = ((CastTask) msg.obj).url;
						final String mp4Id = Uri.encode(UUID.randomUUID().toString());
						new StringBuilder("proxying mp4: ").append(url).append(": ").append(mp4Id);
						proxy.httpServer.register("/mp4/" + mp4Id + ".mp4", new ProxyMp4Handler(proxy, url));
						final Object[] args = {AppUtils.getIpAddress(proxy.context), proxy.port, mp4Id};
						new StringBuilder("server MP4: ").append(String.format("http://%s:%s/mp4/%s.mp4", args));
						service.loadMedia(String.format("http://%s:%s/mp4/%s.mp4", args));
						return;
					}
					break;
				
				case 7:
					service.cancelCasting();
					return;
				
				case 8:
					// stop casting, and notify clients of service shutdown
					service.cancelCasting();
					// Clients are notified only after local casting has been cancelled.
					service.notifyClients();
					return;
				
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}
}
