/*
 * Fills the row with id 0 of MainBrowseFragment from the observed recent entries, and removes the
 * row when the list is null or empty. Up to 25 RecentEntity objects become RecentItem objects with
 * status 0. These are followed by a view-all item (id 88, status 1) and an edit item (id 89,
 * status 2). The list goes through the fragment's diff callback, and a missing row is always
 * inserted at the top.
 */
package app.tv.browse;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.data.db.RecentEntity;
import app.tv.model.RecentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MainRowObserver implements Observer {
    public final ArrayObjectAdapter adapter;
    public final HeaderItem header;
    public final MainBrowseFragment owner;

    public MainRowObserver(MainBrowseFragment mainBrowseFragment, ArrayObjectAdapter arrayObjectAdapter, HeaderItem headerItem) {
        this.owner = mainBrowseFragment;
        this.adapter = arrayObjectAdapter;
        this.header = headerItem;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        MainBrowseFragment mainBrowseFragment = this.owner;
        ArrayObjectAdapter arrayObjectAdapter = this.adapter;
        HeaderItem headerItem = this.header;
        List<RecentEntity> list = (List) obj;
        Objects.requireNonNull(mainBrowseFragment);
        if (list == null || list.size() == 0) {
            mainBrowseFragment.removeRowById(0);
            return;
        }
        ArrayList arrayList = new ArrayList();
        int min = Math.min(list.size(), 25);
        for (int i = 0; i < min; i++) {
            RecentItem recentItem = new RecentItem();
            RecentEntity recentEntity = list.get(i);
            recentItem.id = recentEntity.id;
            recentItem.subtitle = recentEntity.hash;
            recentItem.title = recentEntity.name;
            recentItem.imageUrl = recentEntity.img;
            // The fields are mapped as written: category goes to language, language to
            // description, and description to author. The presenter reads them from these fields.
            recentItem.language = recentEntity.category;
            recentItem.description = recentEntity.language;
            recentItem.author = recentEntity.description;
            recentItem.status = 0;
            arrayList.add(i, recentItem);
        }
        RecentItem viewAllItem = new RecentItem();
        viewAllItem.id = 88;
        viewAllItem.status = 1;
        arrayList.add(min, viewAllItem);
        RecentItem editItem = new RecentItem();
        editItem.id = 89;
        editItem.status = 2;
        // For example, 10 entries give items 0 to 9, with view-all at 10 and edit at 11.
        arrayList.add(min + 1, editItem);
        arrayObjectAdapter.setItems(arrayList, mainBrowseFragment.diffCallback);
        // Unlike the other rows, this one is always inserted at index 0, so it stays first however
        // many rows exist.
        if (mainBrowseFragment.indexOfRowById(0) < 0) {
            mainBrowseFragment.rowsAdapter.add(0, new ListRow(0L, headerItem, arrayObjectAdapter));
        }
    }
}
