/*
 * Wraps a list's BaseAdapter so that native ads appear at positions chosen by a StreamAdPlacement,
 * and maps each list position either to an ad slot or to an original item. The constructor joins
 * two change sources, the wrapped adapter and the placement, into one DataSetObservable for placed
 * observers. It also turns visibility reports for bound views into a visible range that drives
 * placement updates. loadAd runs a settings loadable on a Loader; on completion, positioning and
 * pool settings go into the placement and its ad source starts loading. Placement state is
 * replaced through buildUpon()/build() rather than changed field by field, and destroy tears all
 * of this down.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.mediation.VisibilityOptions;
import com.belbelix.sdk.mediation.VisibilityTracker;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.StreamNativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.StreamAdSettingsLoadable;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Base implementation of {@link PlacedAdapter} for native ads
 *
 * How to use:
 *
 * 1. Create a <b>Builder</b> and configure ad settings
 * 2. Setup the {@link DataSetObserver} of the adapter by calling <b>registerPlacedDataSetObserver</b>
 * 3. Call <b>setOriginalCount</b> to specify the current size of the original data set
 * 4. Call <b>loadAd</b> to prepare ads for display
 * 5. Call <b>onBindView</b> when the view returned by <b>getPlacedView</b> is bound.
 *
 * <b>destroy</b> must be called when this is no longer required.
 */

public class StreamAdBaseAdapter extends PlacedAdapter implements Loader.Callback {

    /**
     * Printer that discards every line it gets; dump() writes through an instance of it.
     */
    private static final class NoOpPrinter implements Printer {
        @Override
        public final void println(String println) {
            // do nothing
        }
    }

    /**
     * Used only to inflate new ad views in getPlacedView.
     */
    @NonNull
    private final Context context;
    /**
     * Creates ad views; the public constructor compares it by identity with
     * DynamicNativeAdView.BUILDER to set a flag on the placement.
     */
    @NonNull
    private final NativeAdView.Builder viewBuilder;
    /**
     * Applied only to freshly created ad views, never to recycled ones.
     */
    @Nullable
    private final NativeAdView.Attributes attributes;

    /**
     * Receives every view passed to onBindView; its listener, set in the constructor, recomputes
     * the placement's visible range.
     */
    @NonNull
    private final VisibilityTracker visibilityTracker;
    /**
     * Holds the state, visible range, ad source, handler and config that nearly every method here
     * reads or changes.
     */
    @NonNull
    private final StreamAdPlacement placement;

    // ad settings loader
    @NonNull
    private final Loader.Loadable loadable;

    // visible view positions
    @NonNull
    private final WeakHashMap<View, Integer> viewPositions;
    /**
     * Static, so one options object is shared by every adapter instance.
     */
    @NonNull
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(1);
    /**
     * Static checker shared by all instances and passed with each view added to the tracker.
     */
    @NonNull
    private static final StandaloneVisibilityChecker visibilityChecker = new StandaloneVisibilityChecker();
    /**
     * Merges change events from the wrapped adapter and from the placement into the one stream
     * that placed observers subscribe to.
     */
    @NonNull
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    /**
     * Created lazily by loadAd; destroy releases it and sets it to null, so a later loadAd creates
     * a fresh one.
     */
    @Nullable
    private Loader loader;
    /**
     * Told when the settings load fails. The placement gets its own reference at construction, so
     * setStreamNativeAdCallback changes only this field.
     */
    @Nullable
    private StreamNativeAdCallback callback;
    /**
     * Set in the constructor and registered on the wrapped adapter; destroy unregisters it and
     * sets it to null.
     */
    @Nullable
    private DataSetObserver originalObserver;

    /**
     * Creates a new instance of {@link StreamAdBaseAdapter} with explicit dependencies
     */
    @VisibleForTesting
    private StreamAdBaseAdapter(@NonNull Context context,
                                @NonNull BaseAdapter adapter,
                                @NonNull String adUnitId,
                                @NonNull NativeAdView.Builder viewBuilder,
                                @Nullable NativeAdView.Attributes attributes,
                                @NonNull VisibilityTracker visibilityTracker,
                                @NonNull StreamAdPlacement placement,
                                @Nullable StreamNativeAdCallback callback) {
        super(adapter);
        this.context = context;
        this.viewBuilder = viewBuilder;
        this.attributes = attributes;
        this.visibilityTracker = visibilityTracker;
        this.placement = placement;
        this.callback = callback;
        // Weak keys let views the list drops be collected without being removed here by hand.
        viewPositions = new WeakHashMap<>();

        // One storage for this ad unit and the native ad type, shared by the handshake and the
        // settings loadable.
        final AdUnitStorage storage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);
        // The handshake request carries the mediation adapters available when this adapter is
        // built.
        final HandshakeCall handshake = new HandshakeCall(
                adUnitId, NativeMediationAdapterRegistry.getAvailableAdapters(), AdType.NATIVE, storage, new HttpClient());

        // Not run here; loadAd hands it to the Loader.
        loadable = new StreamAdSettingsLoadable(context, storage, handshake);

        // Turns the set of visible bound views into a range of placed positions for the placement.
        visibilityTracker.setListener(new VisibilityTracker.Listener() {
            @Override
            public final void onVisibilityChanged(@NonNull List<View> visibleViews,
                                                  @NonNull List<View> invisibleViews) {
                // Views with no recorded position are skipped. Example: visible views bound at 4,
                // 7 and 5 give min 4 and max 7.
                int minVisiblePosition = Integer.MAX_VALUE;
                int maxVisiblePosition = 0;
                for (View view : visibleViews) {
                    final Integer viewPosition = viewPositions.get(view);
                    if (viewPosition != null) {
                        minVisiblePosition = Math.min(viewPosition, minVisiblePosition);
                        maxVisiblePosition = Math.max(viewPosition, maxVisiblePosition);
                    }
                }

                // Makes end one past the last visible position, so the example above gives the
                // range 4 to 8.
                maxVisiblePosition++;
                final StreamAdPlacement.VisibleRange visibleRange = placement.visibleRange;
                // Keeps start at zero or above.
                visibleRange.start = Math.max(minVisiblePosition, 0);
                // the visible range spans at most 100 positions
                visibleRange.end = Math.min(maxVisiblePosition, visibleRange.start + 100);
                // Lets the placement recompute its ads against the new range.
                placement.updatePlacement();
            }
        });

        // Every placement change reaches the placed observers through the merged observable.
        placement.changeListener = new StreamAdPlacement.PlacementChangeListener() {
            @Override
            public final void onPlacementChanged() {
                dataSetObservable.notifyChanged();
            }
        };

        // Forwards the wrapped adapter's change events to the merged observable; invalidation is
        // ignored.
        originalObserver = new DataSetObserver() {
            @Override
            public final void onChanged() {
                dataSetObservable.notifyChanged();
            }

            @Override
            public final void onInvalidated() {
                // no impl
            }
        };
        originalAdapter.registerDataSetObserver(originalObserver);
        // Seeds the placement state with the wrapped adapter's current size before any settings
        // load.
        setOriginalCount(originalAdapter.getCount());
        registerPlacedDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
            }

            @Override
            public void onChanged() {
            }
        });
    }

    /**
     * Creates a new instance of {@link StreamAdBaseAdapter}
     */
    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    protected StreamAdBaseAdapter(@NonNull Context context,
                                  @NonNull BaseAdapter adapter,
                                  @NonNull String adUnitId,
                                  @NonNull NativeAdView.Builder viewBuilder,
                                  @Nullable NativeAdView.Attributes attributes,
                                  @Nullable StreamNativeAdCallback callback,
                                  @Nullable NativeAdConfig config) {
        // Builds the real visibility tracker and a placement backed by the ad source for this ad
        // unit. The placement's boolean argument is true only when the given view builder is
        // exactly DynamicNativeAdView.BUILDER.
        this(
                context,
                adapter,
                adUnitId,
                viewBuilder,
                attributes,
                VisibilityTracker.build(context),
                new StreamAdPlacement(
                        StreamAdSource.getInstance(context, adUnitId),
                        callback,
                        viewBuilder == DynamicNativeAdView.BUILDER,
                        config
                ),
                callback);
    }

    /**
     * Recursively disables click listeners for every {@link View} on the given hierarchy
     *
     * @param viewGroup The view group to be processed
     */
    private static void disableClicksRecursive(@NonNull ViewGroup viewGroup) {
        // Clears the group itself, then its children from last to first, recursing into nested
        // groups; depth of recursion equals the depth of the hierarchy.
        disableClick(viewGroup);
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            final View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableClicksRecursive((ViewGroup) child);
            } else if (child != null) {
                disableClick(child);
            }
        }
    }

    /**
     * Disables click handling for the given view
     *
     * @param view The view to be processed
     */
    private static void disableClick(@NonNull View view) {
        // The listener is cleared before clickable is set to false, because the platform's
        // setOnClickListener marks a non-clickable view clickable even when passed null; reversing
        // the two lines would leave the view clickable.
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Stops settings loading, visibility tracking and observation of the wrapped adapter. It then
     * deactivates the placement, drops its queued update, clears the ad source, tells each placed
     * ad it is destroyed, and empties the placement maps. No observers are notified of the emptied
     * state.
     */
    @UiThread
    public void destroy() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        visibilityTracker.destroy();
        if (originalObserver != null) {
            originalAdapter.unregisterDataSetObserver(originalObserver);
            originalObserver = null;
        }

        // Clearing both flags and removing the queued updateRunnable keeps a posted update from
        // running against the state emptied below.
        placement.active = false;
        placement.loading = false;
        placement.handler.removeCallbacks(placement.updateRunnable);
        placement.adSource.clear();
        final PlacementState state = placement.state;
        // Walks placed entries from last to first and skips null entries.
        for (int i = state.placedEntries.size() - 1; i >= 0; i--) {
            final PlacementState.Entry entry = state.placedEntries.valueAt(i);
            if (entry != null) {
                entry.ad.onActivityDestroyed();
            }
        }
        state.placedEntries.clear();
        state.positions.clear();
    }

    /**
     * Initializes required resources and displays ads.
     */
    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    public void loadAd() {
        // The loader is created once; later calls reuse it and start the same loadable again with
        // this object as callback.
        if (loader == null) {
            loader = new Loader("AdSdk_StreamAdAdapter_Loader");
        }
        loader.startLoading(loadable, this);
    }

    /**
     * The cast holds because loadAd only ever starts the StreamAdSettingsLoadable built in the
     * constructor. Positioning goes in first so the placement can recompute slots. Pool settings
     * follow, when present, before the ad source starts loading, so that load runs with the new
     * TTL and capacity.
     */
    @Override
    public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
        final StreamAdSettingsLoadable streamAdSettingsLoadable = (StreamAdSettingsLoadable) loadable;
        final StreamAdPositioning streamAdPositioning = streamAdSettingsLoadable.getStreamAdPositioning();
        final PlacementState.Builder stateBuilder = placement.state.buildUpon();
        stateBuilder.positioning = streamAdPositioning;
        // Replaces the whole state object; readers such as getAdjustedCount see the new
        // positioning only after this assignment.
        placement.state = stateBuilder.build();
        placement.updatePlacement();

        final InFeedAdPoolSettings inFeedAdPoolSettings = streamAdSettingsLoadable.getInFeedAdPoolSettings();
        if (inFeedAdPoolSettings != null) {
            placement.adSource.setSettings(
                    inFeedAdPoolSettings.adUnitTtlMillis,
                    inFeedAdPoolSettings.capacity);
        }
        // The placement is passed along with its config, so loaded ads go back to it.
        placement.adSource.loadAd(placement.config, placement);
    }

    /**
     * A canceled load does nothing and does not notify the callback.
     */
    @Override
    public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
    }

    /**
     * A ServerException is logged by message only; any other IOException is logged with its stack
     * trace. Either way the callback, if set, hears of the failure.
     */
    @Override
    public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
        if (e instanceof ServerException) {
            Logger.error(e.getMessage());
        } else {
            Logger.error(e.getMessage(), e);
        }

        if (callback != null) {
            callback.onStreamAdLoadFailed();
        }
    }

    /**
     * Observers join the merged observable, so they hear changes from both the wrapped adapter and
     * the placement.
     */
    @Override
    public void registerPlacedDataSetObserver(@NonNull DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    /**
     * Rebuilds the state with the new item count and recomputes placement; the constructor calls
     * this once with the wrapped adapter's count.
     */
    @Override
    public void setOriginalCount(int count) {
        final PlacementState.Builder stateBuilder = placement.state.buildUpon();
        stateBuilder.originalCount = count;
        placement.state = stateBuilder.build();
        placement.updatePlacement();
    }

    /**
     * The count comes from the current placement state, original items and ad slots together.
     */
    @Override
    public int getAdjustedCount() {
        return placement.state.getAdjustedCount();
    }

    /**
     * Counts ad slots before placedPosition, subtracts them and clamps the result to 0 through
     * originalCount - 1. Example: with ads at 2 and 5, position 6 gives offset 2 and original 4.
     * Ad position 5 gives 5 - 1 = 4, the item after it. When originalCount is 0 the result is 0.
     * The cost grows linearly with the position.
     */
    @Override
    public int getOriginalPosition(int placedPosition) {
        final PlacementState placementState = placement.state;
        final int max = placementState.originalCount - 1;

        int offset = 0;
        for (int i = 0; i < placedPosition; i++) {
            // The loop stops before placedPosition, so the slot at placedPosition itself is never
            // counted.
            if (placementState.isPlacedPosition(i)) offset++;
        }
        return Math.max(0, Math.min(max, placedPosition - offset));
    }

    @Override
    public boolean isPlacedPosition(int position) {
        return placement.state.isPlacedPosition(position);
    }

    @Nullable
    @Override
    public Object getPlacedItem(int position) {
        return placement.getPlacedAd(position);
    }

    /**
     * The id is the negated identity hash of the ad object, or 0 when the position holds no ad;
     * identity hashes can collide, so two ads may share an id.
     */
    @Override
    public long getPlacedItemId(int position) {
        final Object item = getPlacedItem(position);
        return item != null ? -System.identityHashCode(item) : 0;
    }

    /**
     * Returns null when no ad is at the position. A convertView already showing the same ad id is
     * returned untouched. Any other NativeAdView is reused after its clicks are stripped;
     * otherwise a new view is built. The ad is then rendered and its id stamped on the view for
     * the next call.
     */
    @Nullable
    @Override
    public View getPlacedView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
        final PlacedAd placedAd = placement.getPlacedAd(position);
        if (placedAd == null) return null;

        final NativeAdView adView;

        if (convertView instanceof NativeAdView) {
            // using adId to compare the ads
            adView = (NativeAdView) convertView;
            // Ads are matched by id, not by object, so the same ad shown again skips rendering.
            if (placedAd.id.equals(adView.adId)) return adView;
        } else {
            adView = null;
        }

        NativeAdView nativeAdView = adView;
        if (nativeAdView == null) {
            // create new ad view
            nativeAdView = viewBuilder.createAdView(context, parent);
            if (attributes != null) {
                // Attributes are set only here, when the view is new.
                nativeAdView.setAttributes(attributes);
            }
        } else {
            // recycling
            disableClicksRecursive(nativeAdView);
        }
        placedAd.renderAdView(nativeAdView);
        // we already error checked above
        //noinspection ConstantConditions
        nativeAdView.adId = placedAd.id;

        return nativeAdView;
    }

    /**
     * Records the bound position for the visibility listener; binding the same view again
     * overwrites its old position.
     */
    @Override
    public void onBindView(@NonNull View view, int placedPosition) {
        viewPositions.put(view, placedPosition);
        visibilityTracker.addView(view, visibilityChecker, visibilityOptions);
    }

    /**
     * Any NativeAdView counts as reusable, whatever ad it last showed.
     */
    @Override
    public boolean isViewInstantiated(@Nullable View convertView) {
        return convertView instanceof NativeAdView;
    }

    /**
     * A fixed count of ad view types; the values from getPlacedItemViewType come from each ad's
     * viewType.
     */
    @Override
    public int getPlacedViewTypeCount() {
        return 9;
    }

    /**
     * Returns -1 when no ad is placed at the position.
     */
    @Override
    public int getPlacedItemViewType(int position) {
        final PlacedAd placedAd = placement.getPlacedAd(position);
        return placedAd != null ? placedAd.viewType : -1;
    }

    /**
     * Updates {@link StreamNativeAdCallback}
     *
     * @param callback An optional {@link StreamNativeAdCallback} instance to set up
     */
    public void setStreamNativeAdCallback(@Nullable StreamNativeAdCallback callback) {
        // The placement keeps the callback given at construction; only load-failure reports use
        // this new value.
        this.callback = callback;
    }

    /**
     * Dumps the current state of the adapter
     */
    public void dump() {
        // Output goes to a NoOpPrinter, and each nested level adds two spaces of indentation.
        final NoOpPrinter noOpPrinter = new NoOpPrinter();
        final Printer printer = noOpPrinter;

        // Stamps the dump with elapsed realtime, which keeps counting during deep sleep.
        printer.println("  " + this + " @ " + SystemClock.elapsedRealtime());

        visibilityTracker.dump(printer, "  " + "  ");

        final String prefix = "  " + "  ";
        printer.println(prefix + "StreamAdPlacement (" + placement.name + ") {"
                + Integer.toHexString(System.identityHashCode(placement)) + "}");
        final StreamAdPlacement.VisibleRange visibleRange = placement.visibleRange;
        final String rangePrefix = prefix + "  ";
        printer.println(rangePrefix + "VisibleRange (start:" + visibleRange.start + ", end:" + visibleRange.end + ")");
        placement.adSource.dump(printer, prefix + "  ");
        placement.state.dump(printer, prefix + "  ");
    }

    /**
     * Builder for {@link StreamAdBaseAdapter}
     */
    public static class Builder {

        /**
         * Every field may stay null until build(), which checks the required ones.
         */
        @Nullable
        private BaseAdapter adapter;
        @Nullable
        private String adUnitId;
        @Nullable
        private NativeAdView.Builder viewBuilder;
        @Nullable
        private NativeAdView.Attributes attributes;
        @Nullable
        private StreamNativeAdCallback callback;
        @Nullable
        private NativeAdConfig.Builder configBuilder;

        /**
         * Specifies the original adapter of the list
         *
         * @param adapter A non-null adapter instance
         * @return A non-null {@link com.belbelix.sdk.nativead.StreamAdBaseAdapter.Builder} instance
         */
        @NonNull
        public Builder setAdapter(@Nullable BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * Specifies the adUnitID for which this adapter is trying to load ads
         *
         * @param adUnitId The ad unit ID
         * @return A non-null {@link com.belbelix.sdk.nativead.StreamAdBaseAdapter.Builder} instance
         */
        @NonNull
        public Builder setAdUnitId(@Nullable String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * Specifies {@link NativeAdView.Builder} instance
         *
         * @param viewBuilder A non-null {@link NativeAdView.Builder} instance
         * @return A non-null {@link com.belbelix.sdk.nativead.StreamAdBaseAdapter.Builder} instance
         */
        @NonNull
        public Builder setViewBuilder(@Nullable NativeAdView.Builder viewBuilder) {
            this.viewBuilder = viewBuilder;
            return this;
        }

        /**
         * Specifies an {@link NativeAdView.Builder} instance
         * and optional {@link NativeAdView.Attributes}
         *
         * @param builder    A non-null {@link NativeAdView.Builder} instance
         * @param attributes An optional {@link NativeAdView.Attributes} instance
         * @return A non-null {@link com.belbelix.sdk.nativead.StreamAdBaseAdapter.Builder} instance
         */
        @NonNull
        public Builder setAdViewBuilder(@NonNull NativeAdView.Builder builder,
                                        @Nullable NativeAdView.Attributes attributes) {
            this.viewBuilder = builder;
            this.attributes = attributes;
            return this;
        }

        /**
         * Specifies an optional {@link NativeAdView.Attributes} instance
         *
         * @param attributes An optional {@link NativeAdView.Attributes} instance
         * @return A non-null {@link com.belbelix.sdk.nativead.StreamAdBaseAdapter.Builder} instance
         */
        @NonNull
        public Builder setAdViewAttributes(@Nullable NativeAdView.Attributes attributes) {
            this.attributes = attributes;
            return this;
        }

        /**
         * Specifies an {@link StreamNativeAdCallback} instance
         *
         * @param nativeAdCallback A non-null {@link StreamNativeAdCallback} instance
         * @return A non-null {@link com.belbelix.sdk.nativead.StreamAdBaseAdapter.Builder} instance
         */
        @NonNull
        public Builder setStreamNativeAdCallback(@Nullable StreamNativeAdCallback nativeAdCallback) {
            this.callback = nativeAdCallback;
            return this;
        }

        /**
         * Specifies an {@link StreamNativeAdCallback} instance
         *
         * @param nativeAdCallback A non-null {@link StreamNativeAdCallback} instance
         * @return A non-null {@link com.belbelix.sdk.nativead.StreamAdBaseAdapter.Builder} instance
         * @deprecated use {@link #setStreamNativeAdCallback(StreamNativeAdCallback)} instead
         */
        @Deprecated
        @NonNull
        public Builder setNativeAdCallback(@Nullable StreamNativeAdCallback nativeAdCallback) {
            this.callback = nativeAdCallback;
            return this;
        }

        /**
         * Specifies an {@link com.belbelix.sdk.nativead.NativeAdConfig.Builder} instance
         *
         * @param configBuilder A non-null {@link NativeAdConfig.Builder} instance
         * @return A non-null {@link com.belbelix.sdk.nativead.StreamAdBaseAdapter.Builder} instance
         */
        @NonNull
        public Builder setNativeAdConfig(@Nullable NativeAdConfig.Builder configBuilder) {
            this.configBuilder = configBuilder;
            return this;
        }

        /**
         * Generates an instance of {@link StreamAdBaseAdapter} from the given
         * parameters
         *
         * @param context The current context. May be an Activity, Service, Application etc.
         * @return An instance of {@link StreamAdBaseAdapter}
         */
        @NonNull
        @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
        public StreamAdBaseAdapter build(@NonNull Context context) {
            // Fails fast when the adapter is missing, the ad unit id is null or empty, or no view
            // builder is set.
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            }
            if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }
            // The fullscreen view builder is rejected by identity, so it can't be used for in-list
            // ads.
            if (viewBuilder == null || viewBuilder == FullscreenNativeAdView.BUILDER) {
                throw new IllegalArgumentException("adViewBuilder");
            }
            // The config is built here, so later changes to the config builder don't reach this
            // adapter; with no config builder the placement gets null.
            return new StreamAdBaseAdapter(
                    context,
                    adapter,
                    adUnitId,
                    viewBuilder,
                    attributes,
                    callback,
                    configBuilder == null ? null : configBuilder.build());
        }
    }
}
