/*
 * Extends RecyclerView to show an empty-state view in its place when the adapter has no items and
 * no load is in progress. A private data observer, moved between adapters by setAdapter, calls
 * updateEmptyState on count changes, as do setAdapter and setEmptyView. Row click and long-click
 * listeners are attached to each row as it attaches, but only after registerChildListener has
 * added the attach listener; unregisterChildListener removes it.
 */
package com.sydavel.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The EmptyRecyclerView wraps the android RecyclerView
 * and supports showing an empty view when the adapter has
 * no items and nothing is loading.
 */

public class EmptyRecyclerView extends RecyclerView {
	@SuppressWarnings("unused")
	private static final String TAG = "com.sydavel.views.EmptyRecyclerView";

	private View emptyView;
	private boolean isLoading;

	private ItemClickListener itemClickListener;
	private ItemLongClickListener itemLongClickListener;

	public interface ItemClickListener {
		void onItemClick(int position, View view);
	}

	public interface ItemLongClickListener {
		boolean onItemLongClick();
	}

	public EmptyRecyclerView(Context context) {
		super(context);
	}

	public EmptyRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void registerChildListener() {
		addOnChildAttachStateChangeListener(childAttachStateListener);
	}

	public final void unregisterChildListener() {
		removeOnChildAttachStateChangeListener(childAttachStateListener);
	}

	/**
	 * Only stores the flag; the views change on the next updateEmptyState, for example from a data
	 * notification, setAdapter or setEmptyView.
	 */
	public void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	/**
	 * Updates the visibility of the empty state views.
	 */
	final void updateEmptyState() {
		final Adapter adapter = getAdapter();
		final boolean isEmpty = adapter == null || adapter.getItemCount() == 0;

		// While loading, an empty list stays visible and the empty view hidden, so a pending load
		// is not shown as an empty result.
		if(isEmpty && !isLoading) {
			if (emptyView != null) {
				emptyView.setVisibility(VISIBLE);
				setVisibility(GONE);
			} else {
				// Without an empty view the list stays visible even when empty.
				setVisibility(VISIBLE);
			}
		} else {
			if (emptyView != null) {
				emptyView.setVisibility(GONE);
			}

			setVisibility(VISIBLE);
		}
	}

	@Override
	public void setAdapter(Adapter adapter) {
		final Adapter oldAdapter = getAdapter();

		if(oldAdapter != null) {
			oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
		}

		super.setAdapter(adapter);

		if(adapter != null) {
			adapter.registerAdapterDataObserver(adapterDataObserver);
		}

		// Evaluates the new adapter at once, because attaching it sends no observer callback.
		updateEmptyState();
	}

	private final AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			updateEmptyState();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			updateEmptyState();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			updateEmptyState();
		}
	};

	public void setOnItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongClickListener(ItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	private OnClickListener childClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if(itemClickListener != null) {
				ViewHolder holder = getChildViewHolder(view);
				// Passes the row view along with its adapter position, which is
				// RecyclerView.NO_POSITION (-1) while the row's adapter update is still pending.
				itemClickListener.onItemClick(holder.getAdapterPosition(), view);
			}
		}
	};

	private OnLongClickListener childLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			if(itemLongClickListener != null) {
				ViewHolder holder = getChildViewHolder(view);
				holder.getAdapterPosition();
				return itemLongClickListener.onItemLongClick();
			}
			return false;
		}
	};

	public void setEmptyView(View view) {
		this.emptyView = view;
		updateEmptyState();
	}

	/**
	 * Sets each listener on a row only if it is already non-null when that row attaches, so set
	 * them before rows appear; detaching does nothing, so the listeners stay on the row view.
	 */
	private OnChildAttachStateChangeListener childAttachStateListener = new OnChildAttachStateChangeListener() {
		@Override
		public void onChildViewAttachedToWindow(View view) {
			if (itemClickListener != null) {
				view.setOnClickListener(childClickListener);
			}
			if (itemLongClickListener != null) {
				view.setOnLongClickListener(childLongClickListener);
			}
		}

		@Override
		public void onChildViewDetachedFromWindow(View view) {

		}
	};
}
