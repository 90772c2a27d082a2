package app.extractor;

import android.content.Context;

/**
 * Resolver for Filmon streams. The item's JSON carries what drives it (url, referer, pattern,
 * eval ...), which is resolved the way M3u8Resolver does.
 */
public class FilmonResolver extends M3u8Resolver {

    public FilmonResolver(Context context) {
        super(context);
    }
}
