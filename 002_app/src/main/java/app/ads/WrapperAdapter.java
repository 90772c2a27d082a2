/*
 * Wraps any RecyclerView adapter and forwards item count, view types, holder creation and binding
 * to it unchanged, so the list shows exactly the wrapped adapter's items at the same positions.
 */
package app.ads;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes every call to the wrapped adapter. Data observers are registered with the wrapped adapter
 * too, so its own notify calls refresh the list that shows the wrapper.
 */
public class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Raw type, so an adapter with any holder type can be wrapped; calls into it are unchecked.
     */
    @SuppressWarnings("rawtypes")
    public final RecyclerView.Adapter adapter;

    @SuppressWarnings("rawtypes")
    public WrapperAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    /**
     * The holder came from the wrapped adapter's own onCreateViewHolder, so it has the type that
     * adapter expects.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    /**
     * No observer is ever registered with the wrapper itself, so changes must be announced through
     * the wrapped adapter; the wrapper's own notify calls reach no one.
     */
    @Override
    public void registerAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        adapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
        adapter.unregisterAdapterDataObserver(observer);
    }
}
