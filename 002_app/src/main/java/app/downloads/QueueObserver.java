package app.downloads;

import androidx.lifecycle.Observer;

import java.util.List;

/**
 * Copies each queue list into the adapter and its filter source. A null list still stops the
 * loading indicator and shows the list, empty.
 */
public final class QueueObserver implements Observer {
    public final DownloadsFragment owner;

    public QueueObserver(DownloadsFragment downloadsFragment) {
        this.owner = downloadsFragment;
    }

    @Override
    public final void onChanged(Object items) {
        List list = (List) items;
        if (list != null) {
            owner.queueAdapter.setItems(list);
            owner.queueAdapter.filterSource.clear();
            owner.queueAdapter.filterSource.addAll(list);
        }

        owner.list.setIsLoading(false);
        owner.setListShown(true, true);
    }
}
