package app.image;

import c.a.b.p;
import c.a.b.w.h;

/**
 * Adds nothing; the queue and memory cache pass straight to the parent constructor.
 */
public class ImageLoader extends h {

    public ImageLoader(p requestQueue, h.c_2 imageCache) {
        super(requestQueue, imageCache);
    }

}
