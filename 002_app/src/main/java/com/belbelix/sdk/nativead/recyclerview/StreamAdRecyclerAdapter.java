package com.belbelix.sdk.nativead.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.FullscreenNativeAdView;
import com.belbelix.sdk.nativead.NativeAd;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.PlacedAd;
import com.belbelix.sdk.nativead.StreamAdSource;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.StreamNativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.StreamAdSettingsLoadable;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.utils.ViewUtils;

import java.io.IOException;
import java.util.List;

/**
 * <p>A {@link RecyclerView.Adapter} that is able to show Stream/InFeed ads within a list.</p>
 */
@Keep
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
public class StreamAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Loader.Callback {

  // Ad view types are viewTypeIndex + BASE_AD_TYPE, for example index 2 gives -97.
  // onCreateViewHolder treats -99 to -90 as ads, so the wrapped adapter must not use view types in
  // that range, and viewTypeIndex must stay within 0 to 9.
  private static final int BASE_AD_TYPE = -99;

  private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

  @Nullable private Loader loader;

  @NonNull private final RecyclerView.Adapter wrappedAdapter;
  @NonNull private final StreamAdSource adSource;
  @NonNull private final PlacedAds placedAds;
  @NonNull private final DataObserver updateDispatcher;
  @NonNull private final ViewPositionTracker viewPositionTracker;

  @Nullable private final NativeAdView.Attributes adViewAttributes;
  @NonNull private final NativeAdView.Builder adViewBuilder;
  @Nullable private StreamNativeAdCallback adEventCallback;

  private final Loader.Loadable loadable;

  /**
   * Creates an adapter that wraps another adapter to assist in integrating {@link NativeAd}'s.
   *
   * @param context           the application's {@link Context}.
   * @param adapter           the wrapped adapter to serve normal {@link RecyclerView.ViewHolder}'s.
   * @param adUnitId          the ad unit id.
   * @param adViewBuilder     the builder used to create the ad views.
   * @param adViewAttributes  optional {@link NativeAdView.Attributes} to augment the views used by the adapter.
   * @param adEventCallback   listener to listen for load events.
   * @param nativeAdConfig    optional parameters to customize a {@link NativeAd}.
   */
  @UiThread
  @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
  public StreamAdRecyclerAdapter(@NonNull Context context,
                                 @NonNull RecyclerView.Adapter adapter,
                                 @NonNull String adUnitId,
                                 @NonNull NativeAdView.Builder adViewBuilder,
                                 @Nullable NativeAdView.Attributes adViewAttributes,
                                 @Nullable StreamNativeAdCallback adEventCallback,
                                 @Nullable NativeAdConfig nativeAdConfig) {
    // This builds the same collaborators as Builder.build, but without its argument checks.
    this(adapter,
        new AdPoolSource(AdUnitStorage.getInstance(adUnitId, AdType.NATIVE)),
        StreamAdSource.getInstance(context, adUnitId),
        new StreamAdSettingsLoadable(context,
            AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
            new HandshakeCall(adUnitId,
                NativeMediationAdapterRegistry.getAvailableAdapters(),
                AdType.NATIVE,
                AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                new HttpClient())
        ),
        adViewBuilder,
        adViewAttributes,
        adEventCallback,
        nativeAdConfig
    );
  }

  @UiThread
  @VisibleForTesting
  StreamAdRecyclerAdapter(@NonNull RecyclerView.Adapter adapter,
                          @NonNull AdPoolSource adPoolSource,
                          @NonNull StreamAdSource adSource,
                          @NonNull Loader.Loadable loadable,
                          @NonNull NativeAdView.Builder adViewBuilder,
                          @Nullable NativeAdView.Attributes adViewAttributes,
                          @Nullable StreamNativeAdCallback adEventCallback,
                          @Nullable NativeAdConfig nativeAdConfig) {
    this.wrappedAdapter = adapter;
    // This is a reference comparison, so only the shared DynamicNativeAdView.BUILDER instance
    // turns on the dynamic template.
    adSource.setDynamicTemplate(adViewBuilder == DynamicNativeAdView.BUILDER);
    adSource.setNativeAdConfig(nativeAdConfig);
    this.adSource = adSource;
    this.placedAds = new PlacedAds(adSource, adPoolSource);
    this.updateDispatcher = new DataObserver();
    this.viewPositionTracker = new ViewPositionTracker(updateDispatcher);

    this.adViewAttributes = adViewAttributes;
    this.adViewBuilder = adViewBuilder;
    this.adEventCallback = adEventCallback;
    this.loadable = loadable;

    // From here on, changes in the wrapped adapter reach DataObserver. originalItemCount is seeded
    // because placedAds derives the item count from it.
    wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
    setHasStableIdsInternal(wrappedAdapter.hasStableIds());
    placedAds.originalItemCount = wrappedAdapter.getItemCount();
  }

  /**
   * Recursively clears the onClick listeners of all views
   * of the inflated views of the ad.
   *
   * @param viewGroup the viewgroup whose onClick listeners will be removed
   */
  private static void clearClickListeners(@NonNull ViewGroup viewGroup) {
    // A recycled ad view may still carry listeners from the ad rendered into it before, so every
    // view in the tree is reset before the next render.
    clearClickListener(viewGroup);

    for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
      View view = viewGroup.getChildAt(i);

      if (view instanceof ViewGroup) {
        clearClickListeners((ViewGroup) view);
      } else if (view != null) {
        clearClickListener(view);
      }
    }
  }

  private static void clearClickListener(@NonNull View view) {
    //noinspection AndroidLintClickableViewAccessibility
    view.setOnClickListener(null);
    // setOnClickListener marks a view clickable even when given null, so the flag has to be reset
    // afterwards.
    view.setClickable(false);
  }

  /**
   * Initiates the first ad load.
   */
  @UiThread
  @RequiresPermission("android.permission.INTERNET")
  public void loadAd() {
    getLoader().startLoading(loadable, StreamAdRecyclerAdapter.this);
  }

  /**
   * Destroys any ads placed in this adapter.
   */
  @UiThread
  public void destroy() {
    // The loader is released and dropped. A later loadAd creates a fresh one through getLoader.
    if (loader != null) {
      loader.release();
      loader = null;
    }

    // Once unregistered, changes in the wrapped adapter no longer reach this adapter. Every placed
    // ad is destroyed, null entries are skipped, and both maps are emptied.
    wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
    PlacedAds placedAds = this.placedAds;
    for (int i = placedAds.ads.size() - 1; i >= 0; --i) {
      NativeAd ad = placedAds.ads.valueAt(i);
      if (ad != null) {
        ad.destroy();
      }
    }
    placedAds.ads.clear();
    placedAds.adPositions.clear();
  }

  /**
   * Dumps {@link StreamAdRecyclerAdapter} internal state.
   * <b>For development and debug purposes ONLY</b>
   */
  public void dump() {
    // This prints through NoOpPrinter with a two-space indent.
    dump(new NoOpPrinter(), "  ");
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    ViewPositionTracker viewPositionTracker = this.viewPositionTracker;
    viewPositionTracker.recyclerView = recyclerView;
    ScrollListeners scrollListeners;
    // When nested scrolling is off and no NestedScrollView encloses the list, no scroll listener
    // is added and the viewport is not updated on scroll.
    if (!recyclerView.isNestedScrollingEnabled()) {
      // Without nested scrolling, scrolling is tracked through an enclosing NestedScrollView, if any.
      NestedScrollView ancestor = ViewUtils.getAncestor(recyclerView, NestedScrollView.class);
      if (ancestor != null) {
        ScrollListeners.ParentScrollListener parentScrollListener =
            new ScrollListeners.ParentScrollListener(viewPositionTracker, ancestor);
        recyclerView.getViewTreeObserver().addOnScrollChangedListener(parentScrollListener);
        scrollListeners = new ScrollListeners(parentScrollListener);
      } else {
        scrollListeners = null;
      }
    } else {
      ScrollListeners.RecyclerScrollListener recyclerScrollListener =
          new ScrollListeners.RecyclerScrollListener(viewPositionTracker);
      recyclerView.addOnScrollListener(recyclerScrollListener);
      scrollListeners = new ScrollListeners(recyclerScrollListener);
    }
    viewPositionTracker.scrollListeners = scrollListeners;
    wrappedAdapter.onAttachedToRecyclerView(recyclerView);
  }

  @Override
  public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    ViewPositionTracker viewPositionTracker = this.viewPositionTracker;
    if (viewPositionTracker.recyclerView != null && viewPositionTracker.scrollListeners != null) {
      ScrollListeners scrollListeners = viewPositionTracker.scrollListeners;
      RecyclerView trackedView = viewPositionTracker.recyclerView;
      // The removal path follows isNestedScrollingEnabled at detach time, so it only matches the
      // listener added on attach while that flag is unchanged.
      if (!trackedView.isNestedScrollingEnabled()) {
        if (scrollListeners.scrollChangedListener != null) {
          trackedView.getViewTreeObserver().removeOnScrollChangedListener(scrollListeners.scrollChangedListener);
        }
      } else if (scrollListeners.scrollListener != null) {
        trackedView.removeOnScrollListener(scrollListeners.scrollListener);
      }
      scrollListeners.scrollChangedListener = null;
      scrollListeners.scrollListener = null;
    }
    viewPositionTracker.recyclerView = null;
    wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
  }

  @Override
  public int getItemCount() {
    return placedAds.getItemCount();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Ad view types occupy the range BASE_AD_TYPE .. BASE_AD_TYPE + 9.
    if (viewType >= BASE_AD_TYPE && viewType <= BASE_AD_TYPE + 9) {
      NativeAdView adView = adViewBuilder.createAdView(parent.getContext(), parent);
      if (adViewAttributes != null) {
        adView.setAttributes(adViewAttributes);
      }
      return new AdViewHolder(adView);
    } else {
      return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    NativeAd ad = placedAds.getAd(position);
    if (ad != null) {
      // The view is a NativeAdView because getItemViewType returned an ad type for this position,
      // which made onCreateViewHolder build an AdViewHolder.
      NativeAdView adView = (NativeAdView) holder.itemView;
      clearClickListeners(adView);
      ad.renderAdView(adView);
    } else {
      // The wrapped adapter only ever sees its own positions, with ads skipped.
      wrappedAdapter.onBindViewHolder(holder, placedAds.getOriginalPosition(position));
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                               int position,
                               @NonNull List<Object> payloads) {
    // Payloads are ignored for ad positions, so an ad is always fully rebound.
    if (placedAds.isAd(position)) {
      this.onBindViewHolder(holder, position);
    } else {
      wrappedAdapter.onBindViewHolder(holder, placedAds.getOriginalPosition(position), payloads);
    }
  }

  @Override
  public int getItemViewType(int position) {
    PlacedAd placedAd = placedAds.getAd(position);
    return placedAd != null
        ? placedAd.viewTypeIndex + BASE_AD_TYPE
        : wrappedAdapter.getItemViewType(placedAds.getOriginalPosition(position));
  }

  @Override
  public void setHasStableIds(boolean hasStableIds) {
    // RecyclerView.Adapter.setHasStableIds throws while the adapter has registered observers, so
    // our own observer is taken off the wrapped adapter around the call. Any other observer on the
    // wrapped adapter still makes it throw. The super call likewise throws if this adapter is
    // already attached.
    setHasStableIdsInternal(hasStableIds);
    wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
    wrappedAdapter.setHasStableIds(hasStableIds);
    wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
  }

  @Override
  public long getItemId(int position) {
    // Stable ids follow the wrapped adapter's flag. When it has none, every item, ads included,
    // gets NO_ID.
    if (!wrappedAdapter.hasStableIds()) {
      return RecyclerView.NO_ID;
    }

    PlacedAd placedAd = placedAds.getAd(position);
    // Ad ids are the negated identity hash of the PlacedAd, so they stay the same while the same
    // object is at that slot. They are kept at or below zero, apart from non-negative ids of the
    // wrapped adapter.
    return placedAd != null
        ? -System.identityHashCode(placedAd)
        : wrappedAdapter.getItemId(placedAds.getOriginalPosition(position));
  }

  @Override
  public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
    // Ad holders get the default handling, and all other holders go to the wrapped adapter.
    return holder instanceof AdViewHolder
        ? super.onFailedToRecycleView(holder)
        : wrappedAdapter.onFailedToRecycleView(holder);
  }

  @Override
  public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
    if (holder instanceof AdViewHolder) {
      super.onViewAttachedToWindow(holder);
    } else {
      wrappedAdapter.onViewAttachedToWindow(holder);
    }
  }

  @Override
  public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
    if (holder instanceof AdViewHolder) {
      super.onViewDetachedFromWindow(holder);
    } else {
      wrappedAdapter.onViewDetachedFromWindow(holder);
    }
  }

  @Override
  public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
    if (holder instanceof AdViewHolder) {
      super.onViewRecycled(holder);
    } else {
      wrappedAdapter.onViewRecycled(holder);
    }
  }

  @Override
  public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
    // The cast only holds when the loadable is a StreamAdSettingsLoadable. The test constructor
    // accepts any Loadable, and any other type throws ClassCastException here.
    StreamAdSettingsLoadable settingsLoadable = (StreamAdSettingsLoadable) loadable;
    InFeedAdPoolSettings inFeedAdPoolSettings = settingsLoadable.getInFeedAdPoolSettings();
    // Without pool settings, the ad source keeps its previous TTL and capacity, but the ad load
    // still starts.
    if (inFeedAdPoolSettings != null) {
      adSource.setSettings(inFeedAdPoolSettings.adUnitTtlMillis, inFeedAdPoolSettings.capacity);
    }

    // updateDispatcher is passed as the availability listener, so new ads lead to onAdsAvailable.
    adSource.loadAd(adEventCallback, updateDispatcher);
  }

  @Override
  public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
    // Empty on purpose
  }

  @Override
  public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
    // A ServerException is logged by its message only, and other IO errors are logged with their
    // stack trace.
    if (exception instanceof ServerException) {
      Logger.error(exception.getMessage());
    } else {
      Logger.error(exception.getMessage(), exception);
    }

    if (adEventCallback != null) {
      adEventCallback.onStreamAdLoadFailed();
    }
  }

  /**
   * Sets a callback to be notified of ad load results.
   * Can be used to set the callback after this object has been built.
   *
   * @param adEventCallback a {@link StreamNativeAdCallback}
   */
  public void setStreamNativeAdCallback(@Nullable StreamNativeAdCallback adEventCallback) {
    this.adEventCallback = adEventCallback;
  }

  /**
   * <p>Given a position, in an adapter which contains Ads,
   * this method returns the original position of that item in the original adapter
   * before the Ads were added.</p>
   *
   * @param position in the adapter containing Ads
   * @return the original position in the original adapter
   */
  public int getOriginalPosition(int position) {
    return placedAds.getOriginalPosition(position);
  }

  // The public setHasStableIds is overridden and also touches the wrapped adapter. The constructor
  // only needs this adapter's own flag to be set.
  private void setHasStableIdsInternal(boolean hasStableIds) {
    super.setHasStableIds(hasStableIds);
  }

  @NonNull
  private Loader getLoader() {
    if (loader == null) {
      // The loader is created lazily, on first load and again after destroy.
      loader = new Loader("Belbelix_RecyclerAdAdapter_Loader");
    }
    return loader;
  }

  private void dump(@NonNull Printer printer, @NonNull String indent) {
    printer.println(indent + this + " @ " + SystemClock.elapsedRealtime());
    ViewPositionTracker viewPositionTracker = this.viewPositionTracker;
    String childIndent = indent + "  ";
    printer.println(childIndent + "ViewPositionTracker {"
        + Integer.toHexString(System.identityHashCode(viewPositionTracker)) + "}");
    adSource.dump(printer, indent + "  ");
    placedAds.dump(printer, indent + "  ");
  }

  static final class NoOpPrinter implements Printer {

    @Override
    public void println(String s) {
      // no op
    }
  }

  // A single object takes three roles: it observes the wrapped adapter, the ad source and the view
  // position tracker. Every path ends by placing ads for the current viewport.
  final class DataObserver extends RecyclerView.AdapterDataObserver implements
      StreamAdSource.AvailabilityListener, ViewPositionTracker.ViewPositionListener {

    /**
     * Called when the contents of the wrapped adapter change. The ads are placed again for the
     * current view position and all data is reported as changed.
     */
    @Override
    public final void onChanged() {
      // After a full change the count is refreshed and ads past the new end are trimmed. Ads are
      // re-placed only if a view position is known, and then everything is reported as changed.
      placedAds.originalItemCount = wrappedAdapter.getItemCount();
      placedAds.trimAds();

      ViewPosition viewPosition = viewPositionTracker.getViewPosition();
      if (viewPosition != null) {
        placedAds.placeAds(viewPosition);
      }

      notifyDataSetChanged();
    }

    /**
     * Called when items of the wrapped adapter change. The changed range is mapped to the
     * positions of this adapter, including any ads inside it.
     */
    @Override
    public final void onItemRangeChanged(final int positionStart, final int currentItemCount) {
      if (currentItemCount <= 0) {
        return;
      }
      placedAds.originalItemCount = wrappedAdapter.getItemCount();

      // This maps the wrapped range to this adapter's positions. For a start of 3, a count of 4,
      // one ad before 3 and two ads before 6: startAdjust is 1 and endAdjust is 2, so 5 items from
      // position 4 are reported, the 4 originals plus the ad between them.
      int endAdjust = placedAds.getAdCountBefore(positionStart + currentItemCount - 1);
      int startAdjust = placedAds.getAdCountBefore(positionStart);

      notifyItemRangeChanged(positionStart + startAdjust, currentItemCount + endAdjust - startAdjust);
      notifyAdsAtPosition(viewPositionTracker.getViewPosition());
    }

    /**
     * Called when items are inserted into the wrapped adapter.
     */
    @Override
    public final void onItemRangeInserted(final int insertPositionStart, final int insertItemCount) {
      if (insertItemCount <= 0) {
        return;
      }

      placedAds.originalItemCount = wrappedAdapter.getItemCount();
      // This shifts the insert point past the ads before it, for example an insert at 5 with 2 ads
      // before it lands at 7.
      int updatedInsertPosition = insertPositionStart + placedAds.getAdCountBefore(insertPositionStart);

      // Add the new items and update the position of everything afterwards.
      notifyItemRangeInserted(updatedInsertPosition, insertItemCount);
      // Ads after the insert point now sit at shifted positions, so everything from there on is
      // reported as changed.
      notifyItemRangeChanged(updatedInsertPosition, placedAds.getItemCount());
      notifyAdsAtPosition(viewPositionTracker.getViewPosition());
    }

    /**
     * Called when items are removed from the wrapped adapter. Ads dropped along with them are
     * removed too, and anything after the removed range is moved to an earlier position.
     */
    @Override
    public final void onItemRangeRemoved(final int positionStart, final int itemCount) {
      if (itemCount <= 0) {
        return;
      }

      placedAds.originalItemCount = wrappedAdapter.getItemCount();
      // The mapped position is computed before trimAds so that it counts the ads as they were laid
      // out before the removal.
      int updatedPosition = positionStart + placedAds.getAdCountBefore(positionStart);
      // trimAds returns how many ads were dropped, and they are removed together with the original
      // items.
      int adsMoved = placedAds.trimAds();

      // Remove the old items together with the dropped ads, and update everything afterwards.
      notifyItemRangeRemoved(updatedPosition, itemCount + adsMoved);
      notifyItemRangeChanged(updatedPosition, placedAds.getItemCount());
      notifyAdsAtPosition(viewPositionTracker.getViewPosition());
    }

    /**
     * Called when items of the wrapped adapter are moved.
     */
    @Override
    public final void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
      notifyAdsAtPosition(viewPositionTracker.getViewPosition());
      if (fromPosition == toPosition) {
        return;
      }

      if (itemCount == 1) {
        // Only a single item has been moved, so nothing else moves in the list.
        notifyItemMoved(fromPosition + placedAds.getAdCountBefore(fromPosition),
            toPosition + placedAds.getAdCountBefore(toPosition));
      } else {
        // Moves of several items are not tracked one by one, so they fall back to a full refresh.
        notifyDataSetChanged();
      }
    }

    /**
     * Called by the ad source when new ads are available for use.
     */
    @Override
    public final void onAdsAvailable() {
      ViewPosition viewPosition = viewPositionTracker.getViewPosition();
      notifyAdsAtPosition(viewPosition);
    }

    /**
     * Called by the view position tracker when the visible positions have changed.
     *
     * @param viewPosition positions of first visible and last visible view in the associated RecyclerView.
     */
    @Override
    public final void onViewportChanged(@NonNull ViewPosition viewPosition) {
      notifyAdsAtPosition(viewPosition);
    }

    private void notifyAdsAtPosition(@Nullable final ViewPosition viewPosition) {
      if (viewPosition == null) {
        // No view position is known, so there is nothing to place.
        return;
      }

      // Placement is posted to the main looper, so it runs after the current observer or scroll
      // callback returns. It uses the ad state at the time it runs, not at the time of posting.
      UI_HANDLER.post(new Runnable() {
        @Override
        public void run() {
          // Place ads for the current view position and let the adapter know about each of them.
          for (PendingAd pendingAd : placedAds.placeAds(viewPosition)) {
            pendingAd.notifyAdapter(StreamAdRecyclerAdapter.this);
          }
        }
      });
    }
  }

  /**
   * <p>Builder class for creating {@link StreamAdRecyclerAdapter} instance.</p>
   */
  @Keep
  public static class Builder {

    @Nullable private String adUnitId;
    @Nullable private NativeAdView.Attributes adViewAttributes;
    @Nullable private NativeAdView.Builder adViewBuilder;
    @Nullable private RecyclerView.Adapter adapter;
    @Nullable private StreamNativeAdCallback callback;
    @Nullable private NativeAdConfig.Builder nativeAdConfig;

    /**
     * Sets the wrapped adapter.
     *
     * @param adapter the wrapped adapter
     * @return this builder
     */
    @NonNull
    public Builder setAdapter(@Nullable RecyclerView.Adapter adapter) {
      this.adapter = adapter;
      return this;
    }

    /**
     * Sets the ad unit id.
     *
     * @param adUnitId the ad unit id
     * @return this builder
     */
    @NonNull
    public Builder setAdUnitId(@Nullable String adUnitId) {
      this.adUnitId = adUnitId;
      return this;
    }

    /**
     * Sets the view builder of the adView.
     *
     * @param adViewBuilder the view builder of the adView
     * @return this builder
     */
    @NonNull
    public Builder setViewBuilder(@Nullable NativeAdView.Builder adViewBuilder) {
      this.adViewBuilder = adViewBuilder;
      return this;
    }

    /**
     * Sets the view builder of the adView.
     *
     * @param adViewBuilder     the view builder of the adView
     * @param adViewAttributes  the attributes of the ad view. Can be null.
     * @return this builder
     */
    @NonNull
    public Builder setAdViewBuilder(@NonNull NativeAdView.Builder adViewBuilder,
                                    @Nullable NativeAdView.Attributes adViewAttributes) {
      this.adViewBuilder = adViewBuilder;
      this.adViewAttributes = adViewAttributes;
      return this;
    }

    /**
     * Sets the callback to be notified of ad load results.
     *
     * @param callback a {@link StreamNativeAdCallback}
     * @return this builder
     */
    @NonNull
    public Builder setStreamNativeAdCallback(@Nullable StreamNativeAdCallback callback) {
      this.callback = callback;
      return this;
    }

    /**
     * Sets the callback to be notified of ad load results.
     *
     * @param callback a {@link StreamNativeAdCallback}
     * @return this builder
     * @deprecated please use {@link Builder#setStreamNativeAdCallback(StreamNativeAdCallback)} instead.
     */
    @Deprecated
    @NonNull
    public Builder setEventCallback(@Nullable StreamNativeAdCallback callback) {
      this.callback = callback;
      return this;
    }

    /**
     * Sets the optional native ad configuration parameters.
     *
     * @param nativeAdConfig optional native ad configuration parameters
     * @return this builder
     */
    @NonNull
    public Builder setNativeAdConfig(@Nullable NativeAdConfig.Builder nativeAdConfig) {
      this.nativeAdConfig = nativeAdConfig;
      return this;
    }

    /**
     * Builds a {@link StreamAdRecyclerAdapter} with the currently configured properties.
     *
     * @param context the application's {@link Context}.
     * @return an {@link StreamAdRecyclerAdapter} instance
     */
    @NonNull
    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    public StreamAdRecyclerAdapter build(@NonNull Context context) {
      if (adapter == null) {
        throw new IllegalArgumentException("adapter");
      }

      // A null or empty ad unit id is rejected.
      if (TextUtils.isEmpty(adUnitId)) {
        throw new IllegalArgumentException("adUnitId");
      }

      // The fullscreen builder is rejected, as it is not usable for in-list ads.
      if (adViewBuilder == null || adViewBuilder == FullscreenNativeAdView.BUILDER) {
        throw new IllegalArgumentException("adViewBuilder");
      }

      AdUnitStorage storage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);
      return new StreamAdRecyclerAdapter(adapter,
          new AdPoolSource(storage),
          StreamAdSource.getInstance(context, adUnitId),
          new StreamAdSettingsLoadable(context,
              storage,
              new HandshakeCall(adUnitId,
                  NativeMediationAdapterRegistry.getAvailableAdapters(),
                  AdType.NATIVE,
                  AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                  new HttpClient())
          ),
          adViewBuilder,
          adViewAttributes,
          callback,
          nativeAdConfig == null
              ? null
              : nativeAdConfig.build());
    }
  }

  // This is the marker type that lifecycle callbacks test with instanceof to tell ad holders from
  // the wrapped adapter's holders.
  @VisibleForTesting
  static final class AdViewHolder extends RecyclerView.ViewHolder {

    @VisibleForTesting
    AdViewHolder(@NonNull View itemView) {
      super(itemView);
    }
  }
}
