/* Stand-in for the AppLovin ad SDK (not served): no ad is ever filled. */
package com.applovin.sdk;

import android.net.Uri;
import android.widget.ImageView;

public final class AppLovinSdkUtils {

    private AppLovinSdkUtils() {
    }

    public static void safePopulateImageView(ImageView imageView, Uri uri, int maxSize) {
        imageView.setImageURI(uri);
    }
}
