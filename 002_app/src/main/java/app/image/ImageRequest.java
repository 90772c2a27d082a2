package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import c.a.b.q;
import c.a.b.w.i;

import java.util.HashMap;
import java.util.Map;

public class ImageRequest extends i {

    public ImageRequest(ImageLoader imageLoader, String url, q.b_2<Bitmap> listener,
                        int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, q.a errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    @Override
    public Map<String, String> f() throws c.a.b.a {
        String url = this.c_4;
        Map<String, String> params = new HashMap<>();
        // Only URLs containing one of these fragments get a Referer header; every other URL is
        // sent with an empty header map.
        if (url.contains("proxy.videoapp") || url.contains("cdn.videoapp") || url.contains("img.example")) {
            params.put("Referer", "cdn.videoapp.example");
        }
        return params;
    }

}
