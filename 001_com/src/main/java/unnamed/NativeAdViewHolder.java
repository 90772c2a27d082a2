/*
 * Row holder for an ad slot; its item view is views.root, and it keeps the found subviews for
 * binding.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

public final class NativeAdViewHolder extends RecyclerView.ViewHolder {
    NativeAdViews views = null;

    public NativeAdViewHolder(NativeAdViews views) {
        super(views.root);
        this.views = views;
    }
}
