/*
 * Volley image request that sends its own header map in place of the default one: a fixed Referer
 * for URLs containing any of three host fragments, and no headers for the rest.
 */
package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class ImageRequest extends com.android.volley.toolbox.ImageRequest {

    public ImageRequest(ImageLoader imageLoader, String url, Response.Listener<Bitmap> listener,
                        int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        String url = getUrl();
        Map<String, String> params = new HashMap<>();
        // A plain substring check, so a fragment anywhere in the URL, path or query included,
        // matches.
        if (url.contains("proxy.videoapp") || url.contains("cdn.videoapp") || url.contains("img.example")) {
            params.put("Referer", "cdn.videoapp.example");
        }
        return params;
    }

}
