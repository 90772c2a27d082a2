package com.sydavel.thumbnails;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;

import java.io.File;
import java.nio.ByteBuffer;

import unnamed.CacheHolder;

/**
 * Runs one thumbnail lookup on a background thread. It tries the cache first and falls back to the
 * native thumbnailer, reporting through the callback. Statuses set: 3 cache hit, 2 extracted and
 * cached, 1 extraction failed or interrupted, 0 init failed or interrupted before init.
 */
public class ThumbnailRunnable implements Runnable {

    private static final String TAG = "com.sydavel.thumbnails.ThumbnailRunnable";
    private final ThumbnailCallback callback;
    private long mNativeThumbnailer;

    public ThumbnailRunnable(ThumbnailCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Get the cacheHolder
            CacheHolder cacheHolder = CacheHolder.getInstance();

            // Add the thread to the callback
            callback.setThread(Thread.currentThread());

            // Set the priority of the current Thread
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            String filePath = callback.getFilePath();
            if (filePath == null) return;
            File sourceFile = new File(filePath);

            if(!sourceFile.exists()) {
                // Thread.interrupted() clears the interrupt flag, so a pending cancel does not
                // carry over to whatever this thread runs next.
                Thread.interrupted();
                return;
            }

            // Try to get the thumbnail from the cache
            Bitmap thumbnail = cacheHolder.getBitmap(Uri.fromFile(sourceFile).toString());
            // Cancellation is read once here. A cancelled task skips a cache hit and falls
            // through, where Thread.interrupted() decides whether to stop.
            boolean cancelled = callback.isCancelled();

            // If the thumbnail was there and we do not want to cancel the thread
            if (thumbnail != null && !cancelled) {
                // Set the bitmap in the callback
                callback.setBitmap(thumbnail);
                // Set the status to complete
                callback.setStatus(3);
            } else {

                // If we have to cancel the process or the thumbnail extractor was not initialized correctly
                if (Thread.interrupted() || nativeInitThumbnailer() < 0) {
                    callback.setStatus(0);
                    // Released even when init failed, so every exit after nativeInitThumbnailer()
                    // frees native state.
                    nativeDeallocThumbnailer();
                    return;
                }

                // If we have to cancel the process or the thumbnail could not be extracted from the media file
                if (Thread.interrupted() || nativeBitmapExtract(filePath) < 0) {
                    // Set the status as error
                    callback.setStatus(1);
                    nativeDeallocThumbnailer();
                    return;
                }

                // Add the thumbnail in the cache
                cacheHolder.putBitmap(Uri.fromFile(sourceFile).toString(), callback.getThumbnailBitmap());

                // Deallocate all data
                nativeDeallocThumbnailer();
                // Set the status as finished
                callback.setStatus(2);
            }

        } catch (java.lang.NoSuchMethodError exc) {
            // No status is set on this path, but the native state is still released.
            nativeDeallocThumbnailer();
        }

    }

    /**
     * Callback methods for bitmap binary, called from native code
     */

    private void bitmapRender() {
        callback.render();
    }

    /**
     * Callback methods for Stream/media info, called from native code
     */

    private ByteBuffer bitmapInit(int size, int width, int height) {
        // Called from native code by name and signature, like the other private bitmap callbacks;
        // renaming one or changing its parameter types breaks the native lookup at run time.
        return callback.allocateBuffer(size, width, height);
    }

    /**
     * The primitive duration from native code is boxed to Long for the callback.
     */
    private void bitmapDuration(long duration) {
        callback.setDuration(duration);
    }

    private void bitmapDescription(String description) {
        callback.setDescription(description);
    }

    private void bitmapLanguage(String language) {
        callback.setLanguage(language);
    }

    /**
     * Native thumbnailer methods
     */

    private native int nativeInitThumbnailer();

    private native int nativeBitmapExtract(String filePath);

    private native void nativeDeallocThumbnailer();

    /**
     * Load native libraries
     */

    static {
        // Loaded once, before any native method can run. Keep the order, since a library's
        // dependencies must already be loaded on older Android versions.
        System.loadLibrary("crypto.m");
        System.loadLibrary("ssl.m");
        System.loadLibrary("rtmp");
        System.loadLibrary("rtmfp");
        System.loadLibrary("xml2");
        System.loadLibrary("ffmpeg");
        System.loadLibrary("application");
    }

    /**
     * Callbacks used during the thumbnail extraction
     */
    public interface ThumbnailCallback {

        ByteBuffer allocateBuffer(int mSize, int mWidth, int mHeight);

        void render();

        /**
         * Despite the parameter name, this is the status code set in run(), from 0 to 3.
         */
        void setStatus(int error);

        void setBitmap(Bitmap mBitmap);

        void setDuration(Long duration);

        void setLanguage(String language);

        void setThread(Thread thread);

        String getFilePath();

        void setDescription(String description);

        Bitmap getThumbnailBitmap();

        boolean isCancelled();
    }
}
