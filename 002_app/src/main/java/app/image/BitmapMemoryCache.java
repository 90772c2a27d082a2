/*
 * LRU bitmap cache keyed by URL for Volley's ImageLoader, with the budget and each entry's size
 * both counted in kilobytes.
 */
package app.image;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapMemoryCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public BitmapMemoryCache() {
        // The budget is one eighth of the heap limit, e.g. a 256 MB limit gives 262144 KB / 8 =
        // 32768 KB.
        super((int) (Runtime.getRuntime().maxMemory() / 1024)/8);
    }

    @Override
    public int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
