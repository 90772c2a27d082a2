package com.belbelix.sdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Printer;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.belbelix.sdk.base.InFeedCapacity;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.MediationAdapter;
import com.belbelix.sdk.utils.ConnectionPolicy;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;

/**
 * Keeps a pool of loaded native ads for one ad unit.
 * Note that one StreamAdSource is mapped to one Adunit
 */
@Keep
public class StreamAdSource implements NativeAdCallback, MediationAdapter.VideoCheckListener {

    private static final HashMap<String, StreamAdSource> INSTANCES = new HashMap<String, StreamAdSource>();
    @NonNull
    private static final EntryComparator COMPARATOR = new EntryComparator();

    @NonNull
    private final CallbackDispatcher adCallbacks = new CallbackDispatcher();
    @NonNull
    private final LinkedList<WeakReference<AvailabilityListener>> listenerRefs = new LinkedList<WeakReference<AvailabilityListener>>();

    @NonNull
    private final Handler handler;
    @NonNull
    private final Runnable loadAdRunnable;

    @NonNull
    private final String adUnitId;

    @Nullable
    @VisibleForTesting
    WeakReference<Context> weekContext;

    @NonNull
    @VisibleForTesting
    List<Entry> entries;
    @NonNull
    @VisibleForTesting
    StreamSettings settings;
    @NonNull
    @VisibleForTesting
    private final Deque<PlacedAd> loadingNativeAds;
    @VisibleForTesting
    private int threadCount;

    private boolean dynamicTemplate;
    @Nullable
    private NativeAdConfig nativeAdConfig;

    /**
     * Creates a new StreamAdSource instance
     *
     * @param adUnitId the supplied adunit ID
     */
    @UiThread
    private StreamAdSource(@NonNull final String adUnitId) {
        this(adUnitId, new StreamSettings.SettingsBuilder().build(), new ArrayDeque<PlacedAd>(), new Handler());
    }

    /**
     * Creates a new StreamAdSource which configures it with the given settings
     *
     * @param adUnitId                the ad unit id associate with this StreamAdSource
     * @param settings                the supplied settings
     * @param loadingNativeAds        the list of pre-loading ads
     * @param handler                 the handler which is responsible to dispatch the load ad tasks
     */
    @UiThread
    @VisibleForTesting
    StreamAdSource(@NonNull final String adUnitId, @NonNull final StreamSettings settings,
                   @NonNull final Deque<PlacedAd> loadingNativeAds,
                   @NonNull final Handler handler) {
        this.handler = handler;
        this.adUnitId = adUnitId;
        // The list is sized for maxCount, but it can grow past that when nothing is evicted.
        this.entries = new ArrayList<Entry>(settings.capacity.maxCount);
        this.settings = settings;
        this.loadingNativeAds = loadingNativeAds;
        this.loadAdRunnable = new Runnable() {
            @Override
            public final void run() {
                performLoadAd();
            }
        };
    }

    /**
     * @param context   the supplied context
     * @param adUnitId the supplied adUnitId
     * @return the stream ad source of the given ad unit, created if needed
     */
    @NonNull
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public static synchronized StreamAdSource getInstance(@NonNull final Context context, @NonNull final String adUnitId) {
        // There is one instance per ad unit id. It stays in the map until removeInstance.
        StreamAdSource streamAdSource = INSTANCES.get(adUnitId);

        if (null == streamAdSource) {
            streamAdSource = new StreamAdSource(adUnitId);
            INSTANCES.put(adUnitId, streamAdSource);
        }
        // Each call replaces the context and recomputes threadCount for it.
        streamAdSource.setContext(context);

        return streamAdSource;
    }

    @Keep
    @NonNull
    static synchronized StreamAdSource removeInstance(@NonNull final String adUnitId) {
        return INSTANCES.remove(adUnitId);
    }

    /**
     * Called when the ad was loaded.
     *
     * @param ad the loaded ad.
     */
    @Override
    public synchronized void onAdLoaded(@NonNull final NativeAd ad) {
        // Only ads this source started are handled. An ad whose id is no longer in
        // loadingNativeAds is ignored.
        final PlacedAd loaded = findLoadingAd((PlacedAd) ad);

        if (null == loaded) {
            return;
        }

        // An ad that is not ready is destroyed instead of pooled, but it is still removed from
        // loadingNativeAds below.
        if (loaded.isReady()) {
            if (!entries.isEmpty()) {
                // The comparator ranks opened entries highest, then expired ones, then the most
                // dequeued, so max returns the candidate to drop.
                final Entry worst = Collections.max(entries, COMPARATOR);
                // Only an opened or expired entry is dropped. If the worst entry is still valid
                // and unopened, nothing is removed and the list grows by one.
                if (worst.opened || worst.isExpired()) {
                    worst.ad.cached = false;
                    entries.remove(worst);
                }
            }
            loaded.cached = true;
            entries.add(new Entry(loaded, settings.ttl));
        } else {
            loaded.destroy();
        }

        // Removing the ad lets the next performLoadAd pass its empty-queue check and start another
        // batch.
        loadingNativeAds.remove(loaded);

        tryLoadAd();

        // Listeners are told of availability only once the pool reaches minCount, which is 1 by
        // default.
        if (entries.size() >= settings.capacity.minCount) {
            notifyAdsAvailable();
        }
        adCallbacks.onAdLoaded(ad);
    }

    /**
     * Called when the ad failed to load.
     *
     * @param ad        the failed ad.
     * @param rs the error.
     */
    @Override
    public synchronized void onAdFailed(@NonNull NativeAd ad, @NonNull final ResponseStatus rs) {
        final PlacedAd failed = findLoadingAd((PlacedAd) ad);

        if (null == failed) {
            return;
        }

        // The failed ad is released and dropped. No load is posted here, so the next batch waits
        // for another loadAd, dequeueAd, load or open.
        failed.onActivityDestroyed();

        loadingNativeAds.remove(failed);

        adCallbacks.onAdFailed(ad, rs);
    }

    /**
     * Called when the ad was opened
     *
     * @param ad the opened ad.
     */
    @Override
    public synchronized void onAdOpened(@NonNull final NativeAd ad) {
        final String nativeAdId = ((PlacedAd) ad).id;

        for (Entry e : entries) {
            if (nativeAdId.equals(e.ad.id)) {
                e.opened = true;

                // An opened ad becomes replaceable, so a load is posted to refill the pool.
                tryLoadAd();
                break;
            }
        }

        adCallbacks.onAdOpened(ad);
    }

    @Override
    public synchronized void onAdClicked(@NonNull final NativeAd ad) {
        final String nativeAdId = ((PlacedAd) ad).id;

        for (Entry e : entries) {
            // A click on an entry not yet opened counts as opening it, so the refill and the
            // onAdOpened callbacks run for it. An entry already opened is not opened again.
            if (nativeAdId.equals(e.ad.id) && !e.opened) {
                onAdOpened(ad);
                break;
            }
        }

        adCallbacks.onAdClicked(ad);
    }

    /**
     * Called when the ad was closed.
     *
     * @param ad the closed ad.
     */
    @Override
    public synchronized void onAdClosed(@NonNull final NativeAd ad) {
        adCallbacks.onAdClosed(ad);
    }

    /**
     * Call when a video ad was completed
     *
     * @param ad the ad.
     */
    @Override
    public synchronized void onAdCompleted(@NonNull NativeAd ad) {
        adCallbacks.onAdCompleted(ad);
    }

    /**
     * Sets the supplied context
     *
     * @param context the supplied context
     */
    @RequiresPermission(ACCESS_NETWORK_STATE)
    @VisibleForTesting
    synchronized void setContext(@NonNull final Context context) {
        weekContext = new WeakReference<Context>(context);
        // threadCount bounds how many ads one batch may start. ConnectionPolicy derives it from
        // maxCount and this context.
        threadCount = ConnectionPolicy.adjustCount(context, settings.capacity.maxCount);
    }

    /**
     * Clean items
     */
    void clear() {
        // With the context cleared, later performLoadAd runs return at once. The entries
        // themselves stay in the list.
        if (null != weekContext) {
            weekContext.clear();
        }

        for (Entry e : entries) {
            e.ad.onActivityDestroyed();
        }
    }

    /**
     * Triggers the LoadAd operation
     */
    public synchronized void loadAd(@Nullable final NativeAdCallback callback, @Nullable final AvailabilityListener availabilityListener) {
        // Listeners and callbacks are held weakly. Cleared references are skipped when notifying
        // but stay in the lists.
        // A listener that is already registered is not added again.
        boolean listenerRegistered = false;
        for (WeakReference<AvailabilityListener> r : listenerRefs) {
            if (r.get() == availabilityListener) {
                listenerRegistered = true;
                break;
            }
        }
        if (!listenerRegistered) {
            listenerRefs.add(new WeakReference<AvailabilityListener>(availabilityListener));
        }

        adCallbacks.addCallback(callback);

        // Any pooled entry triggers a notification here, even below minCount.
        if (!entries.isEmpty()) {
            notifyAdsAvailable();
        }
        tryLoadAd();
    }

    /**
     * Sets a new {@link StreamSettings} instance.
     *
     * @param ttlMillis time until the loaded ads should be cached
     * @param capacity  the supplied ad capacity
     */
    @RequiresPermission(ACCESS_NETWORK_STATE)
    public synchronized void setSettings(@Nullable final Long ttlMillis, @Nullable final InFeedCapacity capacity) {
        final StreamSettings.SettingsBuilder builder = new StreamSettings.SettingsBuilder();
        // A null ttl or capacity falls back to the builder defaults.
        builder.ttl = ttlMillis;
        builder.capacityBuilder = capacity == null ? null : new StreamSettings.Capacity.CapacityBuilder(capacity);
        this.settings = builder.build();

        // Without a live context, threadCount keeps its previous value. Existing entries keep the
        // expiry they got from the old ttl.
        final Context context = null != weekContext ? weekContext.get() : null;
        if (null != context) {
            this.threadCount = ConnectionPolicy.adjustCount(context, settings.capacity.maxCount);
        }
    }

    /**
     * Returns an ad from the pool of loaded ads
     */
    @Nullable
    public synchronized PlacedAd dequeueAd() {
        tryLoadAd();

        if (!entries.isEmpty()) {
            // The head entry moves to the tail. With entries A, B, C, three calls return A, B, C
            // and the fourth returns A again.
            final Entry poll = entries.remove(0);

            // An expired head is not put back. This call then returns null and the entry leaves
            // the pool, even if later entries are still valid.
            if (null == poll || poll.isExpired()) {
                return null;
            }

            poll.dequeueCount++;
            entries.add(poll);

            return poll.ad;
        }

        return null;
    }

    /**
     * Sends a signal to tries to load rnative ad
     */
    private void tryLoadAd() {
        // Loading runs later on the handler's thread, not inside the caller's synchronized method.
        // Extra posts are absorbed by the loading check in performLoadAd.
        handler.post(loadAdRunnable);
    }

    /**
     * Performs the loadAd operation
     */
    private synchronized void performLoadAd() {
        final Context context = null == weekContext ? null : weekContext.get();
        if (null == context) {
            return;
        }

        // Only one batch runs at a time. While any ad is loading, repeated posts of loadAdRunnable
        // do nothing, and the next batch starts from the tryLoadAd in onAdLoaded.
        if (!loadingNativeAds.isEmpty()) {
            return;
        }

        // Loads fill the free slots up to maxCount. With the default maxCount of 3 and two
        // entries, this is 3 - 2 = 1 new ad.
        int adCount = settings.capacity.maxCount - entries.size();

        // When the pool is full, each opened or expired entry counts as one replacement, because
        // onAdLoaded evicts one such entry for every new ad.
        if (adCount <= 0) {
            adCount = 0;
            for (Entry e : entries) {
                if (e.opened || e.isExpired()) {
                    adCount++;
                }
            }
        }

        // Caps the batch by threadCount. loadingNativeAds is always empty at this point, so with
        // maxCount 3, no entries and a threadCount of 2, only 2 ads start now.
        adCount = Math.min(adCount, threadCount - loadingNativeAds.size());

        if (adCount > 0) {
            for (int i = 0; i < adCount; i++) {
                final PlacedAd nativeAd = new PlacedAd(context.getApplicationContext(),
                        adUnitId, null, null, new StandaloneVisibilityChecker(), this, nativeAdConfig, dynamicTemplate);
                nativeAd.setCallback(this);
                if (loadingNativeAds.add(nativeAd)) {
                    nativeAd.loadMediation();
                }
            }
        }
    }

    public synchronized void setDynamicTemplate(boolean dynamicTemplate) {
        this.dynamicTemplate = dynamicTemplate;
    }

    public synchronized void setNativeAdConfig(@Nullable NativeAdConfig nativeAdConfig) {
        this.nativeAdConfig = nativeAdConfig;
    }

    /**
     * Returns {@code true} if this {@link StreamAdSource} has the given {@link NativeAd}.
     *
     * @param ad the ad which should be checked.
     */
    public synchronized boolean hasAd(@NonNull final PlacedAd ad) {
        // Matching is by id, so a different PlacedAd object with the same id counts as present.
        for (Entry e : entries) {
            if (ad.id.equals(e.ad.id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Find native ad, which current in loading process
     * @param ad to find the ad in loading state
     * @return the native ad in loading state
     */
    @Nullable
    private PlacedAd findLoadingAd(@NonNull PlacedAd ad) {
        for (PlacedAd e : loadingNativeAds) {
            // Matching is by id, not by reference.
            if (ad.id.equals(e.id)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Notifies all {@link AvailabilityListener}s which register to this {@link StreamAdSource}.
     */
    private synchronized void notifyAdsAvailable() {
        for (WeakReference<AvailabilityListener> r : listenerRefs) {
            final AvailabilityListener listener = r.get();

            if (null != listener) {
                listener.onAdsAvailable();
            }
        }
    }

    /**
     * @param p      the printer instance
     * @param prefix the supplied prefix
     */
    public void dump(@NonNull final Printer p, @NonNull final String prefix) {
        p.println(prefix + "StreamAdSource (adUnitId:" + adUnitId + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");

        p.println(prefix + "  loadingNativeAds:");
        for (PlacedAd nat : loadingNativeAds) {
            nat.dump(p, prefix + "    ");
        }

        p.println(prefix + "  entries:");
        for (Entry e : entries) {
            e.ad.dump(p, prefix + "    ");
        }
    }

    @Override
    public synchronized void onResourcesLoaded(@NonNull final MediationAdapter mediationAdapter) {
        if (!mediationAdapter.isReady()) {
            mediationAdapter.release();
            return;
        }
        // Counts video ads among unopened entries other than this adapter. Below maxVideoCount (2
        // by default), the adapter is asked whether it has video.
        if (getAvailableVideosCount(mediationAdapter) < settings.capacity.maxVideoCount) {
            mediationAdapter.checkVideo(this);
        } else {
            // The video limit is reached, so video is not required and the adapter is released
            // without a check.
            mediationAdapter.setVideoRequired(false);
            mediationAdapter.release();
        }
    }

    @Override
    public synchronized void onVideoChecked(final boolean hasVideo, @NonNull final MediationAdapter mediationAdapter) {
        // Video is required only when the adapter has it and the limit still has room. The count
        // is taken again because entries can change between onResourcesLoaded and this call.
        mediationAdapter.setVideoRequired(hasVideo && getAvailableVideosCount(mediationAdapter) < settings.capacity.maxVideoCount);
        mediationAdapter.release();
    }

    private synchronized int getAvailableVideosCount(@NonNull final MediationAdapter mediationAdapter) {
        int counter = 0;
        for (Entry e : entries) {
            // Opened entries no longer count towards the video limit.
            if (!e.opened && e.ad.adapter instanceof MediationAdapter) {
                final MediationAdapter existingMediationAdapter = (MediationAdapter) e.ad.adapter;
                if (existingMediationAdapter != mediationAdapter && existingMediationAdapter.hasVideo()) {
                    counter++;
                }
            }
        }
        return counter;
    }

    /**
     * Interface definition for callbacks to be invoked when native add was loaded and we are ready to send under native positions.
     */
    public interface AvailabilityListener {

        /**
         * Called when an ad is loaded and we are ready to serve it under native position.
         */
        void onAdsAvailable();

    }

    /**
     * This class is a collection of {@link NativeAdCallback}s. Any {@code onXXX} callback
     * gets delegated to all the the registered callbacks.
     */
    static final class CallbackDispatcher implements NativeAdCallback {

        @NonNull
        private final LinkedList<WeakReference<NativeAdCallback>> callbacks =
                new LinkedList<WeakReference<NativeAdCallback>>();

        /**
         * Adds a {@link NativeAdCallback} to the collection of callbacks.
         *
         * @param callback the {@link NativeAdCallback} that will be added.
         */
        final synchronized void addCallback(@Nullable final NativeAdCallback callback) {
            // A callback that is already present is not added again. A null callback reads as
            // null and is skipped on dispatch.
            for (WeakReference<NativeAdCallback> r : callbacks) {
                if (r.get() == callback) {
                    return;
                }
            }
            callbacks.add(new WeakReference<NativeAdCallback>(callback));
        }

        @Override
        public final synchronized void onAdLoaded(@NonNull final NativeAd ad) {
            for (WeakReference<NativeAdCallback> r : callbacks) {
                final NativeAdCallback callback = r.get();

                if (null != callback) {
                    callback.onAdLoaded(ad);
                }
            }
        }

        @Override
        public final synchronized void onAdFailed(@NonNull final NativeAd ad, @NonNull final ResponseStatus rs) {
            for (WeakReference<NativeAdCallback> r : callbacks) {
                final NativeAdCallback callback = r.get();

                if (null != callback) {
                    callback.onAdFailed(ad, rs);
                }
            }
        }

        @Override
        public final synchronized void onAdOpened(@NonNull final NativeAd ad) {
            for (WeakReference<NativeAdCallback> r : callbacks) {
                final NativeAdCallback callback = r.get();

                if (null != callback) {
                    callback.onAdOpened(ad);
                }
            }
        }

        @Override
        public final synchronized void onAdClicked(@NonNull final NativeAd ad) {
            for (WeakReference<NativeAdCallback> r : callbacks) {
                final NativeAdCallback callback = r.get();

                if (null != callback) {
                    callback.onAdClicked(ad);
                }
            }
        }

        @Override
        public final synchronized void onAdClosed(@NonNull final NativeAd ad) {
            for (WeakReference<NativeAdCallback> r : callbacks) {
                final NativeAdCallback callback = r.get();

                if (null != callback) {
                    callback.onAdClosed(ad);
                }
            }
        }

        @Override
        public final synchronized void onAdCompleted(@NonNull NativeAd ad) {
            for (WeakReference<NativeAdCallback> r : callbacks) {
                final NativeAdCallback callback = r.get();

                if (null != callback) {
                    callback.onAdCompleted(ad);
                }
            }
        }
    }

    /**
     * A cached ad together with its opened state, its dequeue count and its expiry time.
     */
    @VisibleForTesting
    static final class Entry {

        @NonNull
        final PlacedAd ad;
        boolean opened;
        int dequeueCount;
        long expiresAt;

        Entry(@NonNull final PlacedAd ad, final long ttl) {
            this.ad = ad;
            this.opened = false;
            this.dequeueCount = 0;
            // elapsedRealtime keeps counting during deep sleep and ignores wall clock changes, so
            // expiry follows real elapsed time.
            this.expiresAt = SystemClock.elapsedRealtime() + ttl;
        }

        final boolean isExpired() {
            // An entry with a ttl of 0 is expired at once because the check uses <=.
            return expiresAt <= SystemClock.elapsedRealtime();
        }
    }

    /**
     * Orders {@link Entry} instances: opened entries are greater than unopened ones, then
     * expired entries are greater than valid ones, then the entry dequeued more often is greater.
     */
    static final class EntryComparator implements Comparator<Entry> {
        /**
         * Compares the two supplied {@link Entry} instances.
         *
         * @param o1 the first {@link Entry}
         * @param o2 the second {@link Entry}
         * @return {@code 1} if {@code o1} is greater than {@code o2}, {@code -1} if {@code o1} is
         * less than {@code o2} or {@code 0} if they are equal
         */
        @Override
        public final int compare(final Entry o1, final Entry o2) {

            // Opened outranks expired, and expired outranks dequeue count, so an opened entry is
            // always chosen first for eviction.
            if (o1.opened && !o2.opened) {
                return 1;
            }

            if (!o1.opened && o2.opened) {
                return -1;
            }

            if (o1.isExpired() && !o2.isExpired()) {
                return 1;
            }

            if (!o1.isExpired() && o2.isExpired()) {
                return -1;
            }

            if (o1.dequeueCount < o2.dequeueCount) {
                return -1;
            } else if (o1.dequeueCount > o2.dequeueCount) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * This class represents the {@link StreamSettings}
     */
    @VisibleForTesting
    static final class StreamSettings {

        @NonNull
        final Capacity capacity;
        final long ttl;

        private StreamSettings(@NonNull final Capacity capacity, final long ttl) {
            this.capacity = capacity;
            this.ttl = ttl;
        }

        /**
         * This class represents the {@link Capacity}
         */
        @VisibleForTesting
        static final class Capacity {

            final int minCount;
            final int maxCount;
            final int maxVideoCount;

            private Capacity(final int min, final int max, final int videoCount) {
                this.minCount = min;
                this.maxCount = max;
                this.maxVideoCount = videoCount;
            }

            @VisibleForTesting
            static final class CapacityBuilder {

                @Nullable
                private Integer min;
                @Nullable
                private Integer max;
                @Nullable
                private Integer maxVideo;

                CapacityBuilder() {
                }

                CapacityBuilder(@NonNull final InFeedCapacity inFeedCapacity) {
                    this.min = inFeedCapacity.min;
                    this.max = inFeedCapacity.max;
                    this.maxVideo = inFeedCapacity.maxVideo;
                }

                @NonNull
                public final Capacity build() {
                    // The defaults are min 1, max 3 and maxVideo 2. Values from InFeedCapacity are
                    // taken as they are, without range checks.
                    if (null == min) {
                        min = 1;
                    }

                    if (null == max) {
                        max = 3;
                    }

                    if (null == maxVideo) {
                        maxVideo = 2;
                    }

                    return new Capacity(min, max, maxVideo);
                }
            }
        }

        static final class SettingsBuilder {

            @Nullable
            Capacity.CapacityBuilder capacityBuilder;

            @Nullable
            Long ttl;

            @NonNull
            public final StreamSettings build() {
                if (null == capacityBuilder) {
                    capacityBuilder = new Capacity.CapacityBuilder();
                }

                if (null == ttl) {
                    // The default ttl is 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
                    ttl = 30 * 60 * 1000L;
                }

                return new StreamSettings(capacityBuilder.build(), ttl);
            }
        }
    }
}
