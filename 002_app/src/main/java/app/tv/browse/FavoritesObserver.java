/*
 * Follows the edit-list flow for FavoritesListFragment. Each favorites update becomes a row whose
 * first card is an action item with status 1, followed by one status-0 card per favorite. An empty
 * list clears the rows and triggers a back press to leave the screen. A null list changes nothing.
 */
package app.tv.browse;

import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.library.FavoriteItem;
import app.tv.model.Stream;

import java.util.ArrayList;
import java.util.List;

public final class FavoritesObserver implements Observer {
    public final FavoritesListFragment fragment;

    public FavoritesObserver(FavoritesListFragment showsBrowseFragment) {
        fragment = showsBrowseFragment;
    }

    public final void onChanged(Object obj) {
        FavoritesListFragment listsBrowseFragment = fragment;
        List<FavoriteItem> list = (List) obj;
        if (list != null) {
            if (list.size() == 0) {
                listsBrowseFragment.rowsAdapter.clear();
                ComponentActivity activity = listsBrowseFragment.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            } else {
                // For two favorites the side adapter ends up with three cards, with the action
                // card (fixed id 89) at index 0.
                ArrayList arrayList = new ArrayList();
                // Leading action item (status 1) ahead of the favorites
                Stream stream = new Stream();
                stream.status = 1;
                stream.id = 89;
                arrayList.add(stream);
                for (FavoriteItem favoriteItem : list) {
                    stream = new Stream();
                    stream.id = favoriteItem.getId();
                    stream.streamId = favoriteItem.getHash();
                    stream.title = favoriteItem.getName();
                    stream.imageUrl = favoriteItem.getImg();
                    stream.language = favoriteItem.getCategory();
                    stream.description = favoriteItem.getDescription();
                    stream.setParams(null);
                    stream.status = 0;
                    arrayList.add(stream);
                }
                // Items go through the fragment's diff callback, so the existing side adapter is
                // updated rather than replaced.
                listsBrowseFragment.sideAdapter.setItems(arrayList, listsBrowseFragment.listHelper);
                // The wrapping ListRow is created only while rowsAdapter is empty, so repeated
                // updates never add a second row.
                if (listsBrowseFragment.rowsAdapter.size() == 0) {
                    listsBrowseFragment.rowsAdapter.add(0, new ListRow(0, null, listsBrowseFragment.sideAdapter));
                }
                View view = listsBrowseFragment.getView();
                if (view != null) {
                    view.requestFocus();
                }
            }
        }
    }
}
