/*
 * Keeps an ImageLoader and a cache key in final fields, both set once by the constructor, and
 * implements q.b_2 for Bitmap.
 */
package app.image;

import android.graphics.Bitmap;

import c.a.b.q;

public class BitmapResponseListener implements q.b_2<Bitmap> {
    public final ImageLoader imageLoader;
    public final String cacheKey;

    public BitmapResponseListener(ImageLoader imageLoader, String cacheKey) {
        this.imageLoader = imageLoader;
        this.cacheKey = cacheKey;
    }

}
