/*
 * Extracts a thumbnail frame and metadata from a local media file through native code and stores
 * them on a ThumbnailTask. run first looks up the file's bitmap in ImageCacheManager. If there is
 * none, or the task has no positive duration, run initializes the native thumbnailer and extracts
 * a frame. During extraction, native code calls bitmapInit, bitmapRender and the metadata
 * callbacks, which write into the task. The outcome is reported through notifyState, and a freshly
 * extracted bitmap is cached under the file's URI.
 */
package com.sydavel.thumbnails;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;

import app.image.ImageCacheManager;
import app.thumbnail.ThumbnailTask;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Runnable that extracts a thumbnail from a media file.
 */
public class ThumbnailRunnable implements Runnable {

    static {
        // Loaded when the class is initialized, so the native methods are bound before any
        // instance runs.
        System.loadLibrary("cryptm");
        System.loadLibrary("ssm");
        System.loadLibrary("rtmfp");
        System.loadLibrary("xml2");
        System.loadLibrary("ffmpeg");
        System.loadLibrary("application");
    }

    public static final String TAG = ThumbnailRunnable.class.getName();
    /**
     * Although typed as the interface, it is cast to ThumbnailTask in run and in every native
     * callback, so any other implementation fails with ClassCastException.
     */
    public final ThumbnailTarget target;
    private long mNativeThumbnailer;

    /**
     * Target that receives the extracted thumbnail.
     */
    public interface ThumbnailTarget {
        void notifyState(int state);
    }

    /**
     * Initializes the Runnable
     *
     * @param target The target to which the ThumbnailRunnable will move the Thumbnail
     */
    public ThumbnailRunnable(ThumbnailTarget target) {
        this.target = target;
    }

    /**
     * Native method to init frame grabber.
     */
    private native int nativeInitThumbnailer();

    /**
     * Native method to deallocate frame grabber.
     */
    private native void nativeDeallocThumbnailer();

    /**
     * Native method to extract a frame into the thumbnail.
     */
    private native int nativeBitmapExtract(String fName);

    /**
     * Native callback.
     */
    private ByteBuffer bitmapInit(int size, int width, int height) {
        ThumbnailTask task = (ThumbnailTask) target;
        // Returns a direct buffer of the native-given size for native code to fill. bitmapRender
        // later copies that buffer into this ARGB_8888 bitmap, so the size must cover width *
        // height * 4 bytes.
        task.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        task.pixelBuffer = ByteBuffer.allocateDirect(size);
        return task.pixelBuffer;
    }

    /**
     * Native callback.
     */
    private void bitmapRender() {
        ThumbnailTask task = (ThumbnailTask) target;

        // Does nothing unless bitmapInit has already run for this task.
        if ((task.bitmap != null) && (task.pixelBuffer != null)) {
            task.bitmap.copyPixelsFromBuffer(task.pixelBuffer);
        }
    }

    /**
     * Native callback.
     */
    private void bitmapDuration(long duration) {
        ThumbnailTask task = (ThumbnailTask) target;
        task.durationMillis = duration;
    }

    /**
     * Native callback.
     */
    private void bitmapDescription(String m_description) {
        ThumbnailTask task = (ThumbnailTask) target;
        task.title = m_description;
    }

    /**
     * Native callback.
     */
    private void bitmapLanguage(String m_language) {
        ThumbnailTask task = (ThumbnailTask) target;
        task.language = m_language;
    }

    /**
     * This is where the bitmap is produced.
     */
    @Override
    public void run() {
        try {
            ImageCacheManager imageCache = ImageCacheManager.getInstance();
            Thread.currentThread();
            // wait while another thread holds the task lock
            synchronized (ThumbnailTask.LOCK) {
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            String mFilePath = ((ThumbnailTask) target).path;
            if (mFilePath != null) {
                File mFile = new File(mFilePath);
                if (mFile.exists()) {
                    Bitmap cacheBitmap =
                            imageCache.getBitmap(Uri.fromFile(mFile).toString());
                    // A cached bitmap is still re-extracted when the task's duration is zero or
                    // negative, so the duration and other fields set by the native callbacks get
                    // filled.
                    boolean cacheEmpty = ((ThumbnailTask) target).durationMillis <= 0;
                    // Reported states: 2 after a successful extraction and caching, 1 when
                    // extraction fails or the thread is interrupted before it, 0 when init fails
                    // or the thread was interrupted first, and 3 when the cached bitmap is used.
                    if ((cacheBitmap == null) || cacheEmpty) {
                        // Thread.interrupted also clears the interrupt flag, so a cancelled task
                        // stops before any native work begins.
                        if (!Thread.interrupted() && nativeInitThumbnailer() >= 0) {
                            if (!Thread.interrupted()
                                    && nativeBitmapExtract(mFilePath) >= 0) {
                                Bitmap mBitmap = ((ThumbnailTask) target).bitmap;
                                imageCache.putBitmap(
                                        Uri.fromFile(mFile).toString(), mBitmap);
                                nativeDeallocThumbnailer();
                                ((ThumbnailTask) target).notifyState(2);
                                return;
                            }
                            ((ThumbnailTask) target).notifyState(1);
                            nativeDeallocThumbnailer();
                        } else {
                            ((ThumbnailTask) target).notifyState(0);
                            nativeDeallocThumbnailer();
                        }
                    } else {
                        ((ThumbnailTask) target).bitmap = cacheBitmap;
                        ((ThumbnailTask) target).notifyState(3);
                    }
                } else {
                    // A missing file reports no state; this call only clears any pending interrupt
                    // flag.
                    Thread.interrupted();
                }
            }
        } catch (NoSuchMethodError ex) {
            // If a NoSuchMethodError escapes, the native thumbnailer is released here.
            nativeDeallocThumbnailer();
        }
    }
}
