/*
 * Extends RecyclerView to give its place to an empty-state view or an error view when the adapter
 * holds no items. setAdapter moves a private data observer from the old adapter to the new one;
 * that observer, setAdapter, setEmptyView and setEmptyErrorView all end in updateVisibility, which
 * picks the visible view from the item count and isError. The error view is taken as a ViewStub
 * whose inflated layout may hold a reload button forwarded to ButtonClickListener, and row clicks
 * reach their listeners through childAttachStateListener once it is added to the view.
 */
package com.sydavel.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.sydavel.android.R;

/**
 * The EmptyErrorRecyclerView wraps the android RecyclerView
 * and supports showing an empty view or an error view when
 * the adapter has no items.
 */

public class EmptyErrorRecyclerView extends RecyclerView {
	@SuppressWarnings("unused")
	private static final String TAG = "com.sydavel.views.EmptyErrorRecyclerView";

	public View emptyView;
	public View errorView;

	public boolean isError;

	private ItemClickListener itemClickListener;
	private ItemLongClickListener itemLongClickListener;
	private ButtonClickListener buttonClickListener;

	/**
	 * Only stores the flag; the views change on the next updateVisibility, such as one from a data
	 * notification or setAdapter.
	 */
	public void setIsError(boolean isError) {
        this.isError = isError;
    }

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemLongClickListener {
		boolean onItemLongClick();
	}

	public interface ButtonClickListener {
		void onButtonClick();
	}

	public EmptyErrorRecyclerView(Context context) {
		super(context);
	}

	public EmptyErrorRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmptyErrorRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Updates the visibility of the empty or error state views.
	 */
	final void updateVisibility() {
		Adapter adapter = getAdapter();
		// A missing adapter counts as empty.
		final boolean isEmpty = adapter == null || adapter.getItemCount() == 0;

		if(isEmpty) {
			// Error takes precedence: with an error view set, the empty view is hidden and the
			// error view shown; without one the list stays visible and the empty view is left as
			// it was.
			if (isError) {
				if(errorView != null) {
					if (emptyView != null) {
						emptyView.setVisibility(GONE);
					}

					errorView.setVisibility(VISIBLE);
					setVisibility(GONE);
				} else {
					setVisibility(VISIBLE);
				}
			}

			else {
				if (emptyView != null) {
					emptyView.setVisibility(VISIBLE);

					if (errorView != null) {
						errorView.setVisibility(GONE);
					}

					setVisibility(GONE);
				} else {
					setVisibility(VISIBLE);
				}
			}
		} else {
			if (emptyView != null) {
				emptyView.setVisibility(GONE);
			}
			if (errorView != null) {
				errorView.setVisibility(GONE);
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

		// Runs here because attaching an adapter fires no observer callback.
		updateVisibility();
	}

	/**
	 * Only the callbacks that can change the item count are overridden; notifyDataSetChanged
	 * arrives as onChanged.
	 */
	private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			updateVisibility();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			updateVisibility();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			updateVisibility();
		}
	};

	public void setOnItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongClickListener(ItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	public void setOnButtonClickListener(ButtonClickListener listener) {
		buttonClickListener = listener;
	}

	private OnClickListener reloadClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if(buttonClickListener != null) {
				buttonClickListener.onButtonClick();
			}
		}
	};

	private OnClickListener childClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if(itemClickListener != null) {
				// The reported position is RecyclerView.NO_POSITION (-1) while the row's adapter
				// update is still pending.
				ViewHolder holder = getChildViewHolder(view);
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		}
	};

	/**
	 * Returning the listener's result lets true consume the long press; with no listener the press
	 * falls through.
	 */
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
		updateVisibility();
	}

	private ViewStub.OnInflateListener inflateListener = new ViewStub.OnInflateListener() {
		@Override
		public void onInflate(ViewStub stub, View inflated) {
			final Button reload = (Button) inflated.findViewById(R.id.empty_reload);

			if (reload != null) {
				reload.setOnClickListener(reloadClickListener);
			}
		}
	};

	public void setEmptyErrorView(View view) {
		this.errorView = view;

		// The ViewStub inflate listener wires the reload button; a null view skips it but still
		// updates visibility.
		final ViewStub errorStub = (ViewStub) errorView;

		if(errorStub != null) {
			errorStub.setOnInflateListener(inflateListener);
		}

		updateVisibility();
	}

	/**
	 * Listeners are attached to a row only if they are already set when that row attaches;
	 * detaching leaves them on the view.
	 */
	public RecyclerView.OnChildAttachStateChangeListener childAttachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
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
