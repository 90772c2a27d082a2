package app.extractor;

import android.content.Context;

/**
 * Resolver for Euronews streams. The item's JSON carries what drives it (url, referer, pattern,
 * eval ...), which is resolved the way M3u8Resolver does.
 */
public class EuronewsResolver extends M3u8Resolver {

    public EuronewsResolver(Context context) {
        super(context);
    }
}
