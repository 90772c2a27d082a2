/*
 * Shows the AdChoices icon for a native ad and passes taps on it to the ad's network. The icon
 * comes either from the network as a drawable or, once the resource cache reports a file ready, as
 * a bitmap decoded from that file. The caller sets the public `ad` and `cache` fields, and both
 * the cache callback and the click handler do nothing while `ad` is null or destroyed. Every entry
 * point catches `Throwable`, then logs and reports it instead of letting it reach the UI thread.
 */
package com.bribetra.sdk.nativead.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import unnamed.ErrorCategory;
import unnamed.ErrorReporter;
import unnamed.EventTracker2;
import unnamed.CachedResource;
import unnamed.Log;
import unnamed.NativeAd;
import unnamed.AdNetwork;
import unnamed.ResourceCache;

@SuppressLint("AppCompatCustomView")
public final class AdChoicesImageView extends ImageView implements View.OnClickListener, CachedResource.CachedResourceListener {

    /**
     * Must be assigned by the caller; while it is null, clicks and cache callbacks are ignored.
     */
    public NativeAd ad = null;

    public CachedResource cachedResource = null;
    private EventTracker2 tracker = null;
    public ResourceCache cache = null;

    public AdChoicesImageView(Context context) {
        super(context);
        try {
            // A failure anywhere in this block is logged and reported rather than thrown, so the
            // view is still created, possibly without its click listener or scaling settings.
            this.cache = ResourceCache.getInstance();
            this.tracker = EventTracker2.getInstance();
            this.setOnClickListener(this);

            /* Configuration */
            this.setScaleType(ScaleType.FIT_CENTER);
            // Combined with FIT_CENTER, the whole icon is scaled to fit, and the view's bounds
            // follow the icon's aspect ratio.
            this.setAdjustViewBounds(true);
        } catch (Throwable e) {
            Log.error("NativeAdAdChoicesView.init", e);
            ErrorReporter.report("NativeAdAdChoicesView.init", ErrorCategory.NATIVE, e);
        }
    }

    /**
     * Asks the network for its icon and returns null when the network throws; the network's name
     * is used only to label the log and error report.
     */
    public final Drawable getAdChoicesDrawable(AdNetwork network) {
        Drawable icon = null;
        try {
            icon = network.getAdChoicesIcon(this.getContext());
        } catch (Throwable t) {
            final String networkName = network.getNetworkInfo().getName();
            Log.error("Cannot retrieve ad choices icon for network '%s'. ", networkName, t);
            ErrorReporter.report("AdChoicesImageView.getAdChoicesDrawable", networkName, ErrorCategory.NATIVE, t);
        }
        return icon;
    }

    @Override
    public final void onResourceCached(CachedResource resource) {
        try {
            if (this.ad == null)
                return;

            if (this.ad.destroyed)
                return;

            // The cache hold is released before decoding. `decodeFile` returns null for an
            // unreadable file, which clears the image.
            this.cache.release(resource);
            Bitmap bitmap = BitmapFactory.decodeFile(resource.file.getAbsolutePath());
            this.setImageBitmap(bitmap);
        } catch (Throwable e) {
            Log.error("AdChoicesImageView.onResourceCached", e);
            ErrorReporter.report("AdChoicesImageView.onResourceCached", e);
        }
    }

    @Override
    public final void onResourceCachingFailed(CachedResource resource) {
        // nothing to do
    }

    @Override
    public final void onClick(View v) {
        try {
            final Context context = this.getContext();
            // The field is read once into a local, so the null, destroyed and network checks and
            // the click all use the same ad.
            final NativeAd ad = this.ad;
            if (ad == null)
                return;

            if (ad.destroyed)
                return;

            final AdNetwork network = ad.network;
            if (network == null)
                return;

            // Network failures are caught here, logged as a warning and tagged with the network
            // name; anything else falls to the outer catch as an error.
            try {
                network.onAdChoicesClick(context, ad);
            } catch (Throwable t) {
                final String networkName = network.getNetworkInfo().getName();
                Log.warn("Error caught while performing click on ad choices icon for network '%s'.", networkName, t);
                ErrorReporter.report("AdChoicesImageView.performClick", networkName, ErrorCategory.NATIVE, t);
            }
        } catch (Throwable e) {
            Log.error("NativeAdAdChoicesView.onClick", e);
            ErrorReporter.report("NativeAdAdChoicesView.onClick", ErrorCategory.NATIVE, e);
        }
    }

}
