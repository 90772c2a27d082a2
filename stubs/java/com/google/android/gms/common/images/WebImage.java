/* Stand-in for the Google Cast SDK's image reference (not served); see cast.framework.CastContext. */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url, int width, int height) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
