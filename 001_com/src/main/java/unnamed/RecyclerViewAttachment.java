/*
 * Bundles the adapter, the mapping and the position tracker that NativeAdRecyclerViewAdapter's
 * constructor passes in.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public final class RecyclerViewAttachment<T extends RecyclerView.ViewHolder> {
    private NativeAdRecyclerViewAdapter<T> adapter = null;

    private AdPositionMapping mapping = null;
    private PositionTracker<T> positionTracker = null;

    /**
     * Assigned by the adapter's onAttachedToRecyclerView and reset to null by
     * onDetachedFromRecyclerView.
     */
    public RecyclerView recyclerView = null;

    public RecyclerViewAttachment(
        NativeAdRecyclerViewAdapter<T> adapter,
        AdPositionMapping mapping,
        PositionTracker<T> positionTracker
    ) {
        this.adapter = adapter;
        this.mapping = mapping;
        this.positionTracker = positionTracker;
    }
}
