/*
 * Fills the row with id 3 of MainBrowseFragment from the observed favorites list, and removes the
 * row when the list is null or empty. Up to 25 FavoriteEntity objects become Favorite items with
 * status 0. These are followed by a view-all item (id 88, status 1) and an edit item (id 89,
 * status 2). The list is applied through the fragment's diff callback, and the row is created only
 * when it is not already present.
 */
package app.tv.browse;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.data.db.FavoriteEntity;
import app.tv.model.Favorite;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ChannelListRowObserver implements Observer {
    public final ArrayObjectAdapter adapter;
    public final HeaderItem header;
    public final MainBrowseFragment owner;

    public ChannelListRowObserver(MainBrowseFragment mainBrowseFragment, ArrayObjectAdapter arrayObjectAdapter, HeaderItem headerItem) {
        this.owner = mainBrowseFragment;
        this.adapter = arrayObjectAdapter;
        this.header = headerItem;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        MainBrowseFragment mainBrowseFragment = this.owner;
        ArrayObjectAdapter arrayObjectAdapter = this.adapter;
        HeaderItem headerItem = this.header;
        List<FavoriteEntity> list = (List) obj;
        Objects.requireNonNull(mainBrowseFragment);
        if (list == null || list.size() == 0) {
            mainBrowseFragment.removeRowById(3);
            return;
        }
        ArrayList arrayList = new ArrayList();
        int min = Math.min(list.size(), 25);
        for (int i = 0; i < min; i++) {
            Favorite favorite = new Favorite();
            FavoriteEntity favoriteEntity = list.get(i);
            favorite.id = favoriteEntity.id;
            // The entity's hash goes into subtitle and its category into author, as the row's
            // presenter reads them.
            favorite.subtitle = favoriteEntity.hash;
            favorite.title = favoriteEntity.name;
            favorite.imageUrl = favoriteEntity.img;
            favorite.author = favoriteEntity.category;
            favorite.language = favoriteEntity.language;
            favorite.description = favoriteEntity.description;
            favorite.status = 0;
            arrayList.add(i, favorite);
        }
        Favorite viewAllItem = new Favorite();
        viewAllItem.status = 1;
        viewAllItem.id = 88;
        // The two trailing items follow the capped items. For example, 30 favorites give items 0
        // to 24, with view-all at 25 and edit at 26.
        arrayList.add(min, viewAllItem);
        Favorite editItem = new Favorite();
        editItem.status = 2;
        editItem.id = 89;
        arrayList.add(min + 1, editItem);
        arrayObjectAdapter.setItems(arrayList, mainBrowseFragment.diffCallback);
        int indexOfRowById = mainBrowseFragment.indexOfRowById(3);
        // A missing row is inserted before the current last row, or at 0 when there are no rows.
        // For example, 4 rows give index 3.
        if (indexOfRowById < 0) {
            if (mainBrowseFragment.rowsAdapter.size() > 0) {
                indexOfRowById = mainBrowseFragment.rowsAdapter.size() - 1;
            } else {
                indexOfRowById = 0;
            }
            mainBrowseFragment.rowsAdapter.add(indexOfRowById, new ListRow(3L, headerItem, arrayObjectAdapter));
        }
    }
}
