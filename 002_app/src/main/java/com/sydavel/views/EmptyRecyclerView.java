/*
 * A RecyclerView that hides itself and shows a separate empty view while its adapter has no items,
 * unless a loading flag is set. setAdapter moves a data observer from the old adapter to the new
 * one, and each observer callback re-runs updateEmptyState. A child attach listener gives child
 * views the item click and long-click listeners, and each click reports the adapter position of
 * the clicked holder.
 */
package com.sydavel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
    public View emptyView;
    /**
     * While true, an empty adapter keeps the list shown and the empty view hidden. setIsLoading
     * only stores the flag; call updateEmptyState or wait for an adapter event to apply it.
     */
    public boolean isLoading;
    public final AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Example: zero items with isLoading false shows the empty view and hides the list; zero items
     * while loading, or one or more items, hide the empty view and show the list. With no empty
     * view set, the list is shown in every case.
     */
    public void updateEmptyState() {
        Adapter<?> adapter = getAdapter();
        boolean isEmpty = adapter == null || adapter.getItemCount() == 0;

        if (isEmpty && !isLoading) {
            if (emptyView != null) {
                emptyView.setVisibility(VISIBLE);
                setVisibility(GONE);
                return;
            }
        } else if (emptyView  != null) {
            emptyView.setVisibility(GONE);
        }

        setVisibility(VISIBLE);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering first keeps the observer attached only to the current adapter; a null
        // adapter counts as empty in the state check that follows.
        Adapter<?> oldAdapter = getAdapter();

        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    public void setIsLoading(boolean loading) {
        isLoading = loading;
    }

    public ItemClickListener itemClickListener;

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * getAdapterPosition gives NO_POSITION (-1) while the holder's item is being removed, and that
     * value reaches the listener unchanged.
     */
    public OnClickListener childClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null)
                itemClickListener.onItemClick(EmptyRecyclerView.this, getChildViewHolder(v).getAdapterPosition(), v);
        }
    };

    public ItemLongClickListener itemLongClickListener;

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public OnLongClickListener childLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null)
                return itemLongClickListener.onItemLongClick(EmptyRecyclerView.this, getChildViewHolder(v).getAdapterPosition(), v);

            return false;
        }
    };

    /**
     * A listener assigned after a child attached reaches that child only on its next attach;
     * detaching leaves the child's listeners set.
     */
    public OnChildAttachStateChangeListener childAttachStateListener = new OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View v) {
            if (itemClickListener != null)
                v.setOnClickListener(childClickListener);

            if (itemLongClickListener != null)
                v.setOnLongClickListener(childLongClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View v) {
        }
    };

    public interface ItemClickListener {
        void onItemClick(RecyclerView parent, int position, View view);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View view);
    }
}
