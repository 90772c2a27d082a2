package app.extractor;

import android.content.Context;

/**
 * Resolver for Facebook streams. The item's JSON carries what drives it (url, referer, pattern,
 * eval ...), which is resolved the way M3u8Resolver does.
 */
public class FacebookResolver extends M3u8Resolver {

    public FacebookResolver(Context context) {
        super(context);
    }
}
