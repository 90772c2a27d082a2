/*
 * On failure, removes the entry stored under cacheKey in imageLoader.c_4, puts the error in that
 * entry's c field and hands key and entry to imageLoader.a.
 */
package app.image;

import c.a.b.q;
import c.a.b.u;
import c.a.b.w.h;

public class BitmapErrorListener implements q.a {
    public final ImageLoader imageLoader;
    public final String cacheKey;

    public BitmapErrorListener(ImageLoader imageLoader, String cacheKey) {
        this.imageLoader = imageLoader;
        this.cacheKey = cacheKey;
    }

    @Override
    public void a(u error) {
        h.b_2 imgResponse = imageLoader.c_4.remove(cacheKey);
        // If the key has no entry, the error is dropped.
        if (imgResponse != null) {
            imgResponse.c = error;
            imageLoader.a(cacheKey, imgResponse);
        }
    }
}
