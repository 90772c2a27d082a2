/*
 * Feeds each HistoryViewModel emission into LocalFilesFragment: a non-null list replaces the
 * adapter items and the search filter source, and every call shows the list and ends loading.
 */
package app.downloads;

import androidx.lifecycle.Observer;

import java.util.List;

public final class ItemsObserver implements Observer {
    public final LocalFilesFragment owner;

    public ItemsObserver(LocalFilesFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onChanged(Object items) {
        List list = (List) items;
        if (list != null) {
            owner.filesAdapter.setItems(list);
            owner.filesAdapter.filterSource.clear();
            owner.filesAdapter.filterSource.addAll(list);
        }

        owner.setListShown(true, true);
        owner.list.setIsLoading(false);
    }
}
