package unnamed;

import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Holder of a native ad before it gets rendered in a given View.
 */
public final class NativeAdHolder {

    /**
     * Underlying native ad. Null until the ad is ready.
     */
    public NativeAd ad = null;

    /**
     * Set once {@link #destroy()} has been called.
     */
    public boolean destroyed = false;

    /**
     * When set, the ad accessors return null once this holder is destroyed.
     */
    public boolean keepAfterDestroy = false;

    /**
     * Not read or changed by any code in this class.
     */
    int counter = 0;

    private ViewGroup pendingContainer = null;

    public Set<NativeAdListener> listeners = new HashSet<>();

    private AdCallback adCallback = new AdCallback() {
        @Override
        public void onAdChanged() {
            CollectionUtils.forEach(listeners, new Consumer() {
                @Override
                public void accept(Object listener) {

                }
            });
        }
    };

    public interface NativeAdListener {
        void onAdReady(NativeAdHolder holder);
        void onAdError(NativeAdHolder holder, String message);
    }

    /**
     * Only the first ad is taken: once an ad is held, later calls are ignored. The ad callback is
     * attached before the destroyed check, unless the ad already reports itself destroyed.
     */
    final void setAd(NativeAd ad) {
        if (this.ad == null) {
            this.ad = ad;

            if (ad instanceof CallbackAd) {
                CallbackAd callbackAd = (CallbackAd) ad;
                if (!callbackAd.destroyed) {
                    callbackAd.callback = this.adCallback;
                }
            }

            // The holder was destroyed before the ad arrived, so the ad is destroyed right away.
            if (this.destroyed) {
                AdManager.getInstance().destroyAd(this.ad);
                return;
            }

            // If there was a request to render the ad while not available,
            // perform the pending request.
            if (this.pendingContainer != null) {
                // The pending container is taken and cleared before rendering, so the request is
                // carried out exactly once.
                ViewGroup container = this.pendingContainer;
                this.pendingContainer = null;
                this.renderTo(container);
            }

            // Listeners hear onAdReady only after any pending render has been done.
            CollectionUtils.forEach(this.listeners, new Consumer() {
                @Override
                public void accept(Object listener) {
                    ((NativeAdListener) listener).onAdReady(NativeAdHolder.this);
                }
            });
        }
    }

    /**
     * Does nothing after destroy. While no ad is set, only the latest container is kept, and it
     * replaces any earlier pending one.
     */
    public final void renderTo(ViewGroup container) {
        if (this.destroyed) {
            return;
        }

        // If the ad is not ready yet, store the container for rendering as soon
        // as the ad is ready.
        if (this.ad == null) {
            this.pendingContainer = container;
            return;
        }

        AdManager.getInstance().registerView(container, this.ad);
    }

    /**
     * A second call returns early, so the ad is handed to destroyAd at most once from here.
     */
    public final void destroy() {
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        this.pendingContainer = null;
        // Listeners are dropped, so a destroyed holder never reports onAdReady afterwards.
        synchronized(this.listeners) {
            this.listeners.clear();
        }

        AdManager.getInstance().destroyAd(this.ad);
    }

    NativeAdHolder() {

    }

    /**
     * These accessors return null while no ad is set.
     */
    public final String getDescription() {
        if (this.keepAfterDestroy && this.destroyed) {
            return null;
        }
        if (this.ad == null) {
            return null;
        }
        return this.ad.getDescription();
    }

    public final Float getRating() {
        if (this.keepAfterDestroy && this.destroyed) {
            return null;
        }
        if (this.ad == null) {
            return null;
        }
        return this.ad.getRating();
    }

    public final NativeAd.AdImage getCoverImage() {
        if (this.keepAfterDestroy && this.destroyed) {
            return null;
        }
        if (this.ad == null) {
            return null;
        }
        return this.ad.getCoverImage();
    }
}
