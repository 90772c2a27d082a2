package app.dashboard;

import androidx.lifecycle.Observer;

import app.viewmodel.Resource;

import java.util.ArrayList;

/**
 * A simple {@link Observer} which internally can modify the UI state.
 */
public final class StateObserver implements Observer {

    public final DashboardFragment presenter;

    public StateObserver(DashboardFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onChanged(Object value) {
        Resource resource = (Resource) value;
        // A null resource only clears the error flag; the adapter keeps its items.
        if (resource == null) {
            // No resource: clear the error state.
            if (presenter.liveRecyclerView != null) {
                presenter.liveRecyclerView.setIsError(false);
            }
            return;
        }

        // Status ordinal 0 delivers data, 1 reports an error.
        int ordinal = resource.status.ordinal();
        // Any other status ordinal is ignored, leaving the list and error state as they are.
        if (ordinal == 0) {
            // Apply the new data.
            presenter.liveAdapter.setItems((ArrayList) resource.data);
        } else if (ordinal == 1) {
            // Show an error instead of a empty screen.
            if (presenter.liveRecyclerView != null) {
                presenter.liveRecyclerView.setIsError(true);
                presenter.liveRecyclerView.setEmptyErrorMessage(resource.messageId);
            }
            if (presenter.liveAdapter != null) {
                // Refreshes the rows after the error flag and message change.
                presenter.liveAdapter.notifyDataSetChanged();
            }
        }
    }
}
