/*
 * A RecyclerView that swaps itself for an empty view or an error view when its adapter holds no
 * items. setAdapter registers a data observer that re-runs updateEmptyState on change, insert and
 * remove events, and that method picks which of the three views is visible from the item count and
 * the isError flag. The error view starts as a ViewStub; on inflation a listener puts the inflated
 * view in the field and wires its reload button, which clears the error state and hands control to
 * an ErrorButtonClickListener. A child attach listener gives child views the item click and
 * long-click listeners.
 */
package com.sydavel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydavel.android.R;

public class EmptyErrorRecyclerView extends RecyclerView {
    public View emptyView;
    public View errorView;
    /**
     * Setting this through setIsError does not refresh the views; the next adapter event or
     * updateEmptyState call applies it.
     */
    public boolean isError;
    public ErrorButtonClickListener buttonClickListener;
    public final AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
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

    /**
     * Does nothing without a buttonClickListener. Clearing isError first means a later
     * updateEmptyState on a still-empty adapter shows the empty view, not the error view; the
     * views are swapped here only when emptyView is set.
     */
    public OnClickListener reloadClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (buttonClickListener != null) {
                isError = false;
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                    if (errorView != null)
                        errorView.setVisibility(View.GONE);

                    setVisibility(View.GONE);
                }
                buttonClickListener.onButtonClick();
            }
        }
    };

    public ViewStub.OnInflateListener inflateListener = new ViewStub.OnInflateListener() {
        @Override
        public void onInflate(ViewStub stub, View inflated) {
            // Runs once the error stub inflates, because the reload button exists only from that
            // point. From then on errorView is the inflated view, as the stub has left the layout.
            errorView = inflated;
            Button reloadButton = inflated.findViewById(R.id.empty_reload);

            if (reloadButton != null) {
                reloadButton.setOnClickListener(reloadClickListener);
            }
        }
    };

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
     * Worked cases: zero items with isError and an error view shows only the error view; zero
     * items without error but with an empty view shows only the empty view; one or more items hide
     * both and show the list. If the view a case needs is null, the list stays visible even while
     * empty.
     */
    public void updateEmptyState() {
        Adapter adapter = getAdapter();
        boolean isEmpty = adapter == null || adapter.getItemCount() == 0;

        if (isEmpty) {
            if (isError) {
                if (errorView != null) {
                    if (emptyView != null)
                        emptyView.setVisibility(View.GONE);

                    errorView.setVisibility(View.VISIBLE);
                    setVisibility(View.GONE);
                    return;
                }
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                    
                    if (errorView != null)
                        errorView.setVisibility(View.GONE);

                    setVisibility(View.GONE);
                    return;
                }
            }

        } else {
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);

            if (errorView != null)
                errorView.setVisibility(View.GONE);
        }

        setVisibility(View.VISIBLE);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer comes off the old adapter before the swap so that it no longer reacts to
        // the old adapter's changes; passing null just removes it and shows the empty or error
        // state, since a null adapter counts as empty.
        Adapter oldAdapter = getAdapter();

        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        updateEmptyState();
    }
    
    public void setEmptyErrorMessage(int stringId) {
        if (errorView != null) {
            // errorView is a ViewStub until it inflates. Inflating it here also fires
            // inflateListener, which wires the reload button and makes errorView the inflated view.
            TextView emptyText = (errorView instanceof ViewStub ? ((ViewStub)errorView).inflate() : errorView).findViewById(R.id.empty_text);

            if (emptyText != null) {
                emptyText.setText(stringId);
            }
        }
    }
    
    /**
     * Takes the same stub-or-view path as the resource-id overload; with no error view set, the
     * text is dropped.
     */
    public void setEmptyErrorMessage(String string) {
        if (errorView != null) {
            TextView emptyText = (errorView instanceof ViewStub ? ((ViewStub)errorView).inflate() : errorView).findViewById(R.id.empty_text);

            if (emptyText != null) {
                emptyText.setText(string);
            }
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    /**
     * The argument must be a ViewStub or null, because the cast throws ClassCastException for any
     * other view. After inflation, inflateListener writes the inflated view into the field
     * directly rather than through this method.
     */
    public void setEmptyErrorView(View errorView) {
        this.errorView = errorView;

        ViewStub stub = (ViewStub) errorView;
        if (stub != null) {
            stub.setOnInflateListener(inflateListener);
        }

        updateEmptyState();
    }

    public void setIsError(boolean error) {
        isError = error;
    }

    public void setOnButtonClickListener(ErrorButtonClickListener listener) {
        buttonClickListener = listener;
    }

    public ErrorItemClickListener onItemClickListener;

    public void setOnItemClickListener(ErrorItemClickListener listener) {
        onItemClickListener = listener;
    }

    public OnClickListener childClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // The position is NO_POSITION (-1) while the holder's item is being removed or
                // laid out; the listener decides what to do with it.
                onItemClickListener.onItemClick(EmptyErrorRecyclerView.this, getChildViewHolder(v).getAdapterPosition(), v);
            }
        }
    };

    public ErrorItemLongClickListener onItemLongClickListener;

    public void setOnItemLongClickListener(ErrorItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public OnLongClickListener childLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null)
                return onItemLongClickListener.onItemLongClick(EmptyErrorRecyclerView.this, getChildViewHolder(v).getAdapterPosition(), v);

            // Returning false leaves the long press unconsumed, so the view's normal handling goes
            // on.
            return false;
        }
    };

    /**
     * Listeners are set only if one exists when the child attaches, so a listener assigned later
     * reaches that child only after it detaches and attaches again; detaching leaves the child's
     * listeners in place.
     */
    public OnChildAttachStateChangeListener childAttachStateListener = new OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View v) {
            if (onItemClickListener != null)
                v.setOnClickListener(childClickListener);

            if (onItemLongClickListener != null)
                v.setOnLongClickListener(childLongClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View v) {
        }
    };

    public interface ErrorButtonClickListener {
        void onButtonClick();
    }

    public interface ErrorItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View view);
    }

    public interface ErrorItemClickListener {
        void onItemClick(RecyclerView parent, int position, View view);
    }
}
