/*
 * Fills the FavoritesGridFragment grid with one Stream card per favorite item each time the
 * observed list changes, then gives the grid view focus.
 */
package app.tv.browse;

import android.view.View;

import androidx.lifecycle.Observer;

import app.library.FavoriteItem;
import app.tv.model.Stream;

import java.util.List;

public final class ChannelListObserver implements Observer {
    public final FavoritesGridFragment fragment;

    public ChannelListObserver(FavoritesGridFragment favoritesGridFragment) {
        fragment = favoritesGridFragment;
    }

    public final void onChanged(Object obj) {
        FavoritesGridFragment favoritesGridFragment = fragment;
        List<FavoriteItem> list = (List) obj;
        // Clearing before the null or empty check means an empty list leaves the grid with no
        // cards.
        favoritesGridFragment.gridAdapter.clear();
        if (list != null && list.size() > 0) {
            for (FavoriteItem favoriteItem : list) {
                Stream stream = new Stream();
                stream.id = favoriteItem.getId();
                stream.streamId = favoriteItem.getHash();
                stream.title = favoriteItem.getName();
                stream.imageUrl = favoriteItem.getImg();
                stream.language = favoriteItem.getCategory();
                stream.description = favoriteItem.getDescription();
                stream.category = favoriteItem.getLanguage();
                stream.setParams(null);
                favoritesGridFragment.gridAdapter.add(stream);
            }
            // The adapter is attached only when at least one favorite was added; focus is
            // requested either way.
            favoritesGridFragment.setAdapter(favoritesGridFragment.gridAdapter);
        }
        View view = favoritesGridFragment.getView();
        if (view != null) {
            view.requestFocus();
        }
    }
}
