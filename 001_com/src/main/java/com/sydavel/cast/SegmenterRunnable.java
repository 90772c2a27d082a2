/*
 * Resolves a playable URL for a media item and drives a native segmenter with it, talking to its
 * owner only through SegmenterCallbacks. The static block loads the native libraries once per
 * class; run then resolves the item through PluginLoader, with an API category query as fallback,
 * and initializes and starts the native segmenter. Failure paths in run set status 6, and the
 * public stop tears the same state down.
 */
package com.sydavel.cast;

import android.content.Context;
import android.text.TextUtils;

import com.sydavel.player.FFmpegUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.ApiClient;
import unnamed.ApiConstants;
import unnamed.AuthManager;
import unnamed.NetworkErrors;
import unnamed.PluginLoader;

public class SegmenterRunnable implements Runnable {
	private final SegmenterCallbacks callbacks;
	private PluginLoader plugins;
	private long mNativeSegmenter;
	/**
	 * Set once by the static block; a failed load skips the remaining libraries and makes every
	 * run end at once with status 6.
	 */
	private static boolean libraryLoadFailed;
	
	static {
		try {
			System.loadLibrary("crypto.m");
			System.loadLibrary("ssl.m");
			System.loadLibrary("rtmp");
			System.loadLibrary("rtmfp");
			System.loadLibrary("xml2");
			System.loadLibrary("ffmpeg");
			System.loadLibrary("application");
			libraryLoadFailed = false;
		} catch (UnsatisfiedLinkError e) {
			libraryLoadFailed = true;
		}
	}
	
	/**
	 * The runnable reads context and media info here, writes the resolved url, headers and options
	 * back, then reads them again before starting, so implementations must keep those values.
	 */
	public interface SegmenterCallbacks {
		Context getContext();
		HashMap<String, String> getMediaInfo();
		
		void setUrl(String url);
		String getUrl();
		String getReferer();
		String getHeaders();
		void setHeaders(String headers);
		String getOptions();
		void setOptions(String options);
		
		void setStatus(int status);
		void setThread(Thread thread);
		
		void updateProgress(int progress);
	}
	
	public SegmenterRunnable(SegmenterCallbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	@Override
	public void run() {
		try {
			// status 6 signals an error
			if (libraryLoadFailed) {
				this.callbacks.setStatus(6);
				this.callbacks.setThread(null);
				return;
			}
			// Records the running thread through the callbacks; failure paths reset it to null,
			// while a successful start leaves it set.
			this.callbacks.setThread(Thread.currentThread());
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			
			// Prepare Segmenter (8 means prepared)
			if (!Thread.interrupted() && this.prepareSegmenter() == 8) {
				// Initialize Segmenter
				int segmenterCode = this.initSegmenter();
				// Reached only if the thread was not interrupted and prepareSegmenter returned 8;
				// Thread.interrupted also clears the interrupt flag. A negative native init code
				// is a failure.
				if (segmenterCode < 0) {
					this.callbacks.setStatus(6);
					this.callbacks.setThread(null);
					// stop PluginLoader
					this.stopPlugins();
					// stop Segmenter (if necessary)
					this.deallocSegmenter();
					return;
				}
				// Start Segmenter
				String url = this.callbacks.getUrl();
				String referer = this.callbacks.getReferer();
				String headers = this.callbacks.getHeaders();
				String options = this.callbacks.getOptions();
				// FFmpegUtils parses the header and option strings into this one map, which
				// startSegmenter receives as its options.
				HashMap<String, String> data = new HashMap<>();
				if (headers != null) {
					FFmpegUtils.setHeaders(data, headers);
				}
				if (options != null) {
					FFmpegUtils.setOptions(data, options);
				}
				if (!TextUtils.isEmpty(url)) {
					int startCode = this.startSegmenter(data, url, referer);
					if (startCode < 0) {
						this.callbacks.setStatus(6);
						this.callbacks.setThread(null);
						// stop PluginLoader
						this.stopPlugins();
						// stop Segmenter (if necessary)
						this.deallocSegmenter();
						return;
					}
				} else {
					// A null or empty resolved url, which prepareSegmenter can pass on, ends in
					// the same failure cleanup.
					this.callbacks.setStatus(6);
					this.callbacks.setThread(null);
					// stop PluginLoader
					this.stopPlugins();
					// stop Segmenter (if necessary)
					this.deallocSegmenter();
				}
				return;
			}
			// Interrupted or unprepared: the native segmenter was never initialized, so only the
			// plugins are stopped.
			this.callbacks.setStatus(6);
			this.callbacks.setThread(null);
			// stop PluginLoader
			this.stopPlugins();
		} catch (NoSuchMethodError e) {
			this.callbacks.setStatus(6);
			this.callbacks.setThread(null);
			// stop PluginLoader
			this.stopPlugins();
			// stop Segmenter (if necessary)
			this.deallocSegmenter();
		}
	}
	
	/**
	 * Tears down in order: plugins, native run, recorded thread, then native memory.
	 */
	public final void stop() {
		// stop PluginLoader
		this.stopPlugins();
		// stop Segmenter
		this.stopSegmenter();
		this.callbacks.setThread(null);
		// stop (Deallocate) Segmenter
		this.deallocSegmenter();
	}
	
	private void stopPlugins() {
		if (this.plugins != null) {
			this.plugins.stop();
			this.plugins = null;
		}
	}
	
	/**
	 * Creates a fresh PluginLoader and returns 8 after writing a url, headers and options, else 9.
	 * If the item's own resolve lacks a result key, the category list is fetched and the item with
	 * the same _id is resolved instead; if none matches, the first result stays, so a non-null map
	 * without result yields a null url. A null list or an item with no _id throws
	 * NullPointerException, caught as 9.
	 */
	private int prepareSegmenter() {
		// initialize PluginLoader instance
		this.plugins = new PluginLoader(this.callbacks.getContext());
		// 9 means error, 8 means prepared
		int returnCode = 9;
		try {
			// check to see if plugins can extract the media file
			final HashMap<String, String> mediaInfo = this.callbacks.getMediaInfo();
			if (mediaInfo == null) return 9;
			final String name = mediaInfo.get("name");
			HashMap<String, String> result = this.plugins.resolve(mediaInfo);
			// check results
			if (result == null || !result.containsKey("result")) {
				// fetch content using the API
				final String _id = mediaInfo.get("_id");
				String category = mediaInfo.get("category");
				// query content data
				HashMap<String, String> query = new HashMap<>();
				query.put("data", category);
				query.put("token", AuthManager.getInstance().getToken(this.callbacks.getContext()));
				ApiClient apiClient = new ApiClient(this.callbacks.getContext());
				String url = ApiConstants.buildUrl(ApiConstants.CATEGORY_ENDPOINT);
				@SuppressWarnings("unchecked") ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) apiClient.request(url, query);
				// parse content data
				for (HashMap<String, String> item : list) {
					if (item == null) continue;
					String key = item.get("_id");
					if (!key.equals(_id)) continue;
					final String parsedName = item.get("name");
					// check plugins with the matching item
					result = plugins.resolve(item);
					break;
				}
				// if we still don't have a result, then abort
				if (result == null) {
					return 9;
				}
			}
			// pass the resolved url, headers and options on
			this.callbacks.setUrl(result.get("result"));
			this.callbacks.setHeaders(result.get("headers"));
			this.callbacks.setOptions(result.get("options"));
			returnCode = 8;
		} catch (IOException | NullPointerException | NetworkErrors.RequestException e) {
			// keeps the error code
		}
		return returnCode;
	}
	
	private void segmenterStarted() {
		this.callbacks.setStatus(0);
	}
	
	/**
	 * Progress is stored before status 5 is set.
	 */
	private void segmenterUpdateProgress(int percent) {
		this.callbacks.updateProgress(percent);
		this.callbacks.setStatus(5);
	}
	
	private void segmenterReady(int code) {
		this.callbacks.setStatus(code);
	}
	
	private native int initSegmenter();
	private native int startSegmenter(Map<String, String> options, String url, String referer);
	private native void stopSegmenter();
	private native void deallocSegmenter();
}
