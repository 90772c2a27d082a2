package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import c.a.b.j;
import c.a.b.p;
import c.a.b.w.g_2;

import com.sydavel.android.App;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Created once, it owns the request queue, the disk cache under the app cache dir and the bitmap
 * memory cache.
 */
public class ImageCacheManager {
    public static ImageCacheManager instance = null;
    public p requestQueue;
    public ImageLoader imageLoader;
    public BitmapMemoryCache memoryCache;

    public ImageCacheManager() {
        Context appContext = App.getAppContext();
        c.a.b.w.b_2 network = new c.a.b.w.b_2(new g_2());
        File cacheDir = new File(appContext.getCacheDir(), "volley");
        c.a.b.w.d_2 diskBasedCache = new c.a.b.w.d_2(cacheDir);
        requestQueue = new p(diskBasedCache, network);
        // stop any running dispatchers, then start a fresh cache dispatcher and network dispatchers
        c.a.b.d_2 cacheDispatcher = requestQueue.i;
        if (cacheDispatcher != null) {
            cacheDispatcher.e = true;
            cacheDispatcher.interrupt();
        }
        for (j dispatcher : requestQueue.h) {
            if (dispatcher != null) {
                dispatcher.e = true;
                dispatcher.interrupt();
            }
        }
        requestQueue.i = new c.a.b.d_2(requestQueue.c, requestQueue.d, requestQueue.e, requestQueue.g);
        requestQueue.i.start();
        // One worker is created and started for each slot of requestQueue.h, so that array's
        // length sets how many run.
        for (int index = 0; index < requestQueue.h.length; index++) {
            j dispatcher = new j(requestQueue.d, requestQueue.f, requestQueue.e, requestQueue.g);
            requestQueue.h[index] = dispatcher;
            dispatcher.start();
        }
        memoryCache = new BitmapMemoryCache();
        imageLoader = new ImageLoader(requestQueue, memoryCache);
    }

    /**
     * A null bitmap is ignored and neither cache is touched.
     */
    public void putBitmap(String url, Bitmap image) {
        if (image == null) {
            return;
        }
        c.a.b.b_2.a entry = new c.a.b.b_2.a();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 80 has no effect on the stored bytes.
        image.compress(Bitmap.CompressFormat.PNG, 80, baos);
        entry.a = baos.toByteArray();

        c.a.b.w.d_2 diskCache = (c.a.b.w.d_2) requestQueue.e;
        // Any disk entry already stored for this URL is removed before the new one is written.
        if (diskCache.a(url) != null) {
            diskCache.k(url);
        }

        // Memory keeps the bitmap object itself, while disk keeps only the compressed PNG bytes.
        memoryCache.put(url, image);
        diskCache.e(url, entry);
    }

    /**
     * Checks memory first, then disk. A disk hit is decoded but not put back into memory, and null
     * is returned on a miss in both.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bm = memoryCache.get(url);
        if (bm != null) {
            return bm;
        }
        c.a.b.w.d_2 diskCache = (c.a.b.w.d_2) requestQueue.e;
        c.a.b.b_2.a entry = diskCache.a(url);
        if (entry != null) {
            // If decoding throws, bm stays null and the caller sees a miss.
            try {
                bm = BitmapFactory.decodeByteArray(entry.a, 0, entry.a.length);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return bm;
    }

    /**
     * Built on the first call and reused after that.
     */
    public static ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }
}
