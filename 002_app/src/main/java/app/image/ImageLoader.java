/*
 * Subclasses Volley's ImageLoader without changes, passing the queue and cache straight to it.
 */
package app.image;

import com.android.volley.RequestQueue;

public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

    public ImageLoader(RequestQueue requestQueue, ImageCache imageCache) {
        super(requestQueue, imageCache);
    }

}
