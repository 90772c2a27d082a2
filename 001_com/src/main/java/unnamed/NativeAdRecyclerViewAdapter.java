/*
 * Wraps a client RecyclerView adapter and shows native ad rows between its items. Each adapter
 * position passes through mapping.contentPositionFor and then the schedule. Ad slots get view type
 * -42000042, a NativeAdViewHolder inflated from the template and a NativeAdHolder from the
 * mapping; every other position is translated to the wrapped adapter's index and delegated.
 * Observers registered here also receive the wrapped adapter's change events through
 * PositionAdjustingObserver. Every typed or bound position is passed to positionTracker, and
 * release destroys the mapping's ad holders once.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetra.sdk.AdChoicesView;
import com.bribetra.sdk.NativeAdMediaView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NativeAdRecyclerViewAdapter<T extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context = null;

    private RecyclerView recyclerView = null;

    private PositionTracker<T> positionTracker = null;
    private RecyclerViewAttachment<T> attachment = null;

    private NativeAdTemplate template = null;

    /**
     * Owns the ad holders and converts adapter positions to schedule indices; the tracker, the
     * attachment and the observers all share this instance.
     */
    public AdPositionMapping mapping = null;
    public AdPositionSchedule schedule;
    private RecyclerView.Adapter<T> wrappedAdapter;

    /**
     * Holds one PositionAdjustingObserver per observer registered on this adapter, so
     * unregistering can find the matching wrapper and detach it from the wrapped adapter.
     */
    private Map<RecyclerView.AdapterDataObserver, PositionAdjustingObserver> observers = new HashMap<>();

    /**
     * Relays change events from the wrapped adapter to an observer of this adapter. Only appends
     * keep a range, with positions shifted by the ad rows; every other event becomes a full
     * onChanged.
     */
    final static class PositionAdjustingObserver<T extends RecyclerView.ViewHolder>
        extends RecyclerView.AdapterDataObserver {
        private AdPositionSchedule schedule = null;
        private AdPositionMapping mapping = null;
        private RecyclerView.Adapter<T> adapter = null;
        private RecyclerView.AdapterDataObserver delegate = null;

        /**
         *
         * @param observer submitted by the client, to inform when content has changed.
         */
        public PositionAdjustingObserver(
            AdPositionSchedule schedule,
            AdPositionMapping mapping,
            RecyclerView.Adapter<T> adapter,
            RecyclerView.AdapterDataObserver observer
        ) {
            super();
            this.schedule = schedule;
            this.mapping = mapping;
            this.adapter = adapter;
            this.delegate = observer;
        }

        @Override
        public final void onChanged() {
            this.delegate.onChanged();
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount) {
            this.delegate.onChanged();
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            this.delegate.onChanged();
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            // The wrapped adapter already counts the new items here, so subtracting itemCount
            // gives its size before the insertion.
            int previousItemCount = this.adapter.getItemCount() - itemCount;

            // If the insertion is not at the end of the list, redraw it all to be on the safe side
            if (positionStart < previousItemCount) {
                this.delegate.onChanged();
                return;
            }

            // Otherwise translate both positionStart and itemCount to the adapter position
            int previousOffset = this.mapping.toAdapterPosition(previousItemCount);
            // mapping.toAdapterPosition(n) is what getItemCount adds to n as ad rows, so
            // previousOffset counts the ads before the old end and positionOffset counts the ads
            // among the new items. Example: if it gives 2 for 10 and 3 for 15, appending 5 items
            // at 10 is passed on as 6 items inserted at 12.
            int positionOffset = this.mapping.toAdapterPosition(previousItemCount + itemCount) - previousOffset;
            this.delegate.onItemRangeInserted(positionStart + previousOffset, itemCount + positionOffset);
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            this.delegate.onChanged();
        }

        @Override
        public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            this.delegate.onChanged();
        }
    }

    /**
     * Called by the mapping when an ad is added. Only a position inside the current item count is
     * announced as an insertion.
     */
    private AdPositionMapping.MappingListener mappingListener = new AdPositionMapping.MappingListener() {
        @Override
        public void onItemInserted(int adIndex) {
            int adapterPosition = mapping.insertedAdapterPosition(adIndex);
            if (adapterPosition < 0 || adapterPosition >= getItemCount()) {
                return;
            }
            notifyItemInserted(adapterPosition);
        }
    };

    /**
     * Converts an adapter position to the wrapped adapter's index in two steps, first through the
     * mapping and then through the schedule; an ad row yields -1 from the schedule.
     */
    public int toContentPosition(int position) {
        int adapterIndex = this.mapping.contentPositionFor(position);
        int contentIndex = this.schedule.toContentPosition(adapterIndex);
        return contentIndex;
    }

    /**
     * Locks the adapter and then mapping.holders. The released flag limits holder destruction to
     * the first call, and any throwable is swallowed.
     */
    public synchronized void release() {
        try {
            recyclerView = null;
            AdPositionMapping mapping = this.mapping;
            synchronized (mapping.holders) {
                if (!mapping.released) {
                    mapping.released = true;
                    for (NativeAdHolder holder : mapping.holders.values()) {
                        holder.destroy();
                    }
                }
            }
        } catch(Throwable error) {

        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -42000042 is the view type that getItemViewType gives ad rows; a wrapped adapter using
        // the same value would have its rows built as ads.
        if (viewType != -42000042) {
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }

        NativeAdViews views = new NativeAdViews(this.template);
        // Inflated against parent without attaching, as RecyclerView requires, so the root gets
        // the parent's layout params.
        View view = LayoutInflater.from(this.context)
                .inflate(views.template.layoutId, parent, false);
        // The root must be a ViewGroup because it becomes views.root, the container passed to
        // renderTo and unregisterView.
        if (!(view instanceof ViewGroup)) {
            throw new InvalidLayoutRootException(views.template.layoutId);
        }

        views.root = (ViewGroup)view;
        // title and callToAction are required and throw if missing or of the wrong class. The
        // remaining views are optional and stay null when their template id is 0.
        views.title = (TextView)NativeAdViews.findRequiredView(
            view,
            "title",
            views.template.titleId,
            TextView.class
        );
        views.callToAction = (TextView)NativeAdViews.findRequiredView(
            view,
            "callToAction",
            views.template.callToActionId,
            TextView.class
        );
        views.description = (TextView)NativeAdViews.findOptionalView(
            view,
            "description",
            views.template.descriptionId,
            TextView.class
        );
        views.rating = (TextView)NativeAdViews.findOptionalView(
            view,
            "rating",
            views.template.ratingId,
            TextView.class
        );
        views.icon = (ImageView)NativeAdViews.findOptionalView(
            view,
            "icon",
            views.template.iconId,
            ImageView.class
        );
        views.cover = (ImageView)NativeAdViews.findOptionalView(
            view,
            "cover",
            views.template.coverId,
            ImageView.class
        );
        views.media = (NativeAdMediaView)NativeAdViews.findOptionalView(
            view,
            "media",
            views.template.mediaId,
            NativeAdMediaView.class
        );
        views.adChoices = (AdChoicesView)NativeAdViews.findOptionalView(
            view,
            "adChoices",
            views.template.adChoicesId,
            AdChoicesView.class
        );

        return new NativeAdViewHolder(views);
    }

    public NativeAdRecyclerViewAdapter(
        final Context context,
        RecyclerView.Adapter<T> wrapped,
        NativeAdTemplate template,
        AdPositionSchedule schedule
    ) {
        // Uses the ViewPool tied to context; the private constructor rejects null for each
        // argument.
        this(context, wrapped, template, schedule, ViewPool.forContext(context));
    }

    private NativeAdRecyclerViewAdapter(
        final Context context,
        RecyclerView.Adapter<T> wrapped,
        NativeAdTemplate template,
        AdPositionSchedule schedule,
        ViewPool pool
    ) {
        if (context == null) { throw new IllegalArgumentException("context must not be null"); }
        if (wrapped == null) { throw new IllegalArgumentException("adapter must not be null"); }
        if (schedule == null) { throw new IllegalArgumentException("positions must not be null"); }
        if (template == null) { throw new IllegalArgumentException("binding must not be null"); }
        if (pool == null) { throw new IllegalArgumentException("loadingPool must not be null"); }

        this.context = context;
        this.schedule = schedule;
        this.template = template;
        this.wrappedAdapter = wrapped;

        // The mapping gets mappingListener so that its ad insertions become notifyItemInserted
        // calls; the tracker and the attachment are built on this same mapping.
        this.mapping = new AdPositionMapping(pool, this.schedule);
        this.mapping.listener = mappingListener;

        this.positionTracker = new PositionTracker<>(this.mapping);
        this.attachment = new RecyclerViewAttachment<>(
            this,
            this.mapping,
            this.positionTracker
        );
    }
    /**
     * Left empty because RecyclerView binds through the payload overload below, and the base
     * version of that overload is what would call this one.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Every bind feeds the tracker, which compares this position with lastPosition, set at the
        // end of this method, to decide the scrolling direction.
        this.positionTracker.track(position);

        int contentIndex = this.mapping.contentPositionFor(position);
        if (!this.schedule.isAdPosition(contentIndex)) {
            int wrappedPosition = this.schedule.toContentPosition(contentIndex);
            this.wrappedAdapter.onBindViewHolder((T)holder, wrappedPosition, payloads);
        }
        // Else bind to a NativeAdViewHolder instance.
        else {
            try {
                NativeAdViewHolder adHolder = (NativeAdViewHolder) holder;
                NativeAdHolder nativeAdHolder = this.mapping.holderAt(contentIndex);
                NativeAdViews views = adHolder.views;

                // A recycled ad row may still be registered for the ad it showed before, so that
                // ad is unregistered from the root before the new one is bound.
                NativeAdHolder   previousHolder = views.holderRef.get();
                if (previousHolder != null) {
                    NativeAd       previousAd     = previousHolder.ad;
                    AdManager.getInstance().unregisterView(views.root, previousAd);
                }

                views.holderRef.clear();

                // This conditional, and those for title, callToAction and icon, follow the same
                // rule as the holder's accessors: the value is null once a keepAfterDestroy holder
                // is destroyed or while no ad has arrived.
                String nativeAdNetwork = (nativeAdHolder.keepAfterDestroy && nativeAdHolder.destroyed) ? null : (nativeAdHolder.ad == null ? null : nativeAdHolder.ad.getNetworkName());
                Log.info(
                        "Displayed native ad from '%s'",
                        nativeAdNetwork
                );

                views.title.setText(
                        (nativeAdHolder.keepAfterDestroy && nativeAdHolder.destroyed) ? null : (nativeAdHolder.ad == null ? null : nativeAdHolder.ad.getTitle())
                );
                views.callToAction.setText(
                        (nativeAdHolder.keepAfterDestroy && nativeAdHolder.destroyed) ? null : (nativeAdHolder.ad == null ? null : nativeAdHolder.ad.getCallToAction())
                );

                AdSdkHelper.imageLoader.load(
                        views.icon,
                        (nativeAdHolder.keepAfterDestroy && nativeAdHolder.destroyed) ? null : (nativeAdHolder.ad == null ? null : nativeAdHolder.ad.getIcon())
                );

                // Optional views are cleared and hidden when the ad has no value for them, so a
                // row reused from a fuller ad shows no stale content.
                if (views.description != null) {
                    views.description.setText(nativeAdHolder.getDescription());
                    views.description.setVisibility(
                        nativeAdHolder.getDescription() == null ? View.GONE : View.VISIBLE
                    );
                }
                if (views.cover != null) {

                    AdSdkHelper.imageLoader.load(views.cover, nativeAdHolder.getCoverImage());
                    views.cover.setVisibility(
                        nativeAdHolder.getCoverImage() == null ? View.GONE : View.VISIBLE
                    );
                }
                if (views.media != null) {
                    views.media.setNativeAd(nativeAdHolder.ad);
                }

                if (views.rating != null) {
                    if (nativeAdHolder.getRating() != null) {
                        // Formatted with two decimals in the default locale, so 4.5f shows as
                        // 4.50, or 4,50 in locales that use a decimal comma.
                        views.rating.setText(
                            String.format(Locale.getDefault(), "%.2f", nativeAdHolder.getRating())
                        );
                        views.rating.setVisibility(View.VISIBLE);
                    } else {
                        views.rating.setText(null);
                        views.rating.setVisibility(View.GONE);
                    }
                }

                if (views.adChoices != null) {
                    views.adChoices.setNativeAd(nativeAdHolder.ad);
                }

                // renderTo registers the root with the ad, or stores it until setAd delivers the
                // ad. The weak reference then lets the next bind of this row unregister it without
                // keeping the holder alive.
                nativeAdHolder.renderTo(views.root);
                views.holderRef = new WeakReference<>(nativeAdHolder);
            } catch (Throwable error) {
                // A failing ad bind is reported rather than thrown, so one bad ad does not abort
                // the bind.
                ErrorReporter.report("NativeAdRecyclerViewAdapter.onBindNativeAdRecyclerViewViewHolder", error);
            }
        }

        // Updated after the bind so that the next track call sees this position as the previous
        // one.
        this.positionTracker.lastPosition = position;
    }

    @Override
    public final int getItemViewType(int position){
        // Also tracked here because RecyclerView asks for the view type before it binds.
        positionTracker.track(position);

        int contentIndex = this.mapping.contentPositionFor(position);
        if (this.schedule.isAdPosition(contentIndex)) {
            return -42000042;
        } else {
            int wrappedPosition = this.schedule.toContentPosition(contentIndex);
            return wrappedAdapter.getItemViewType(wrappedPosition);
        }
    }

    @Override
    public final void setHasStableIds(boolean hasStableIds) {
        // Only false is accepted; getItemId keeps the base implementation, which returns
        // RecyclerView.NO_ID.
        if (hasStableIds) {
            throw new UnsupportedOperationException(
                "Stable id are not supported yet. Contact us if needed."
            );
        }
        super.setHasStableIds(false);
    }
    @Override
    public final long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public final int getItemCount() {
        int count = wrappedAdapter.getItemCount();
        // Example: 10 wrapped items plus 3 ad rows reported by the mapping for 10 give 13.
        return count + mapping.toAdapterPosition(count);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Lifecycle callbacks reach the wrapped adapter only for its own holders; ad holders are
        // not of type T and are never passed to it.
        if (!(holder instanceof NativeAdViewHolder)) {
            wrappedAdapter.onViewRecycled((T)holder);
        }
    }

    @Override
    public final boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof NativeAdViewHolder)) {
            return wrappedAdapter.onFailedToRecycleView((T)holder);
        } else {
            // Returning false tells RecyclerView not to reuse an ad row whose transient state
            // blocked recycling.
            return false;
        }
    }

    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof NativeAdViewHolder)) {
            wrappedAdapter.onViewAttachedToWindow((T)holder);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof NativeAdViewHolder)) {
            wrappedAdapter.onViewDetachedFromWindow((T)holder);
        }
    }
    @Override
    public final void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // The observer is attached to this adapter directly and, through one wrapper, to the
        // wrapped adapter, so changes to the client's data reach it with adjusted positions.
        // Registering the same observer again adds no second wrapper.
        super.registerAdapterDataObserver(observer);
        synchronized (this.observers) {
            if (!this.observers.containsKey(observer)) {
                PositionAdjustingObserver<T> wrapper =
                    new PositionAdjustingObserver<T>(
                        this.schedule,
                        this.mapping,
                        this.wrappedAdapter,
                        observer
                    );
                this.observers.put(observer, wrapper);
                wrappedAdapter.registerAdapterDataObserver(wrapper);
            }
        }
    }
    @Override
    public final void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        synchronized (this.observers) {
            // Removing the map entry means a later registration of the same observer builds a
            // fresh wrapper.
            RecyclerView.AdapterDataObserver wrapper = this.observers.remove(observer);
            if (wrapper != null) {
                wrappedAdapter.unregisterAdapterDataObserver(wrapper);
            }
        }
    }
    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.wrappedAdapter.onAttachedToRecyclerView(recyclerView);
        // The attachment keeps its own reference, set here and cleared on detach.
        this.recyclerView = recyclerView;
        this.attachment.recyclerView = recyclerView;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
        this.attachment.recyclerView = null;
    }
}
