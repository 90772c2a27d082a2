/*
 * Builds one shared image pipeline: a Volley request queue with a disk cache in a "volley" folder
 * of the app cache directory, an in-memory LRU bitmap cache, and an ImageLoader over both.
 * putBitmap stores a bitmap under its URL in memory and, PNG-encoded, on disk. getBitmap tries
 * memory first and then decodes the disk entry. getInstance creates the manager on its first call
 * and returns that same object afterwards.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import com.sydavel.android.App;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageCacheManager {
    public static ImageCacheManager instance = null;
    public RequestQueue requestQueue;
    public ImageLoader imageLoader;
    public BitmapMemoryCache memoryCache;

    public ImageCacheManager() {
        Context appContext = App.getAppContext();
        BasicNetwork network = new BasicNetwork(new HurlStack());
        File cacheDir = new File(appContext.getCacheDir(), "volley");
        DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDir);
        requestQueue = new RequestQueue(diskBasedCache, network);
        // stop any running dispatchers, then start a fresh cache dispatcher and network dispatchers
        requestQueue.start();
        memoryCache = new BitmapMemoryCache();
        imageLoader = new ImageLoader(requestQueue, memoryCache);
    }

    public void putBitmap(String url, Bitmap image) {
        // A null bitmap stores nothing in either cache.
        if (image == null) {
            return;
        }
        Cache.Entry entry = new Cache.Entry();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the encoder ignores the quality value 80.
        image.compress(Bitmap.CompressFormat.PNG, 80, baos);
        entry.data = baos.toByteArray();

        // The cast relies on the constructor having built the queue around a DiskBasedCache.
        DiskBasedCache diskCache = (DiskBasedCache) requestQueue.getCache();
        if (diskCache.get(url) != null) {
            diskCache.remove(url);
        }

        memoryCache.put(url, image);
        diskCache.put(url, entry);
    }

    public Bitmap getBitmap(String url) {
        Bitmap bm = memoryCache.get(url);
        if (bm != null) {
            return bm;
        }
        DiskBasedCache diskCache = (DiskBasedCache) requestQueue.getCache();
        Cache.Entry entry = diskCache.get(url);
        // A disk hit is decoded but not put back into the memory cache; a miss or undecodable
        // bytes return null.
        if (entry != null) {
            try {
                bm = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return bm;
    }

    public static ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }
}
