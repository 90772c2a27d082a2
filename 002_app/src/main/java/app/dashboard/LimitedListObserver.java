package app.dashboard;

import androidx.lifecycle.Observer;

import java.util.List;

/**
 * A simple {@link Observer} which internally can modify the UI state.
 */
public final class LimitedListObserver implements Observer {

    public final DashboardFragment presenter;

    public LimitedListObserver(DashboardFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onChanged(Object value) {
        List data = (List) value;
        // A null list leaves the adapter untouched. Above 25, subList passes a view backed by
        // data, not a copy.
        if (data != null) {
            int dataSize = data.size();
            // Apply the limiting of 25 items by simply slicing the list.
            presenter.recentAdapter.setItems(dataSize > 25 ? data.subList(0, 25) : data);
        }
    }
}
