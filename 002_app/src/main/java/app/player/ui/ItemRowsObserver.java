/*
 * Builds a row of Stream cards from a list of FavoriteItem entries and appends it to the player
 * controls fragment's row adapter. Each favorite becomes one Stream shown by a StreamPresenter,
 * and the row header text comes from categories_more at fragment.itemId.
 */
package app.player.ui;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.library.FavoriteItem;
import app.tv.model.Stream;
import app.tv.model.StreamPresenter;

import app.text.StringUtils;

import com.sydavel.android.R;

import java.util.List;

public final class ItemRowsObserver implements Observer {

    public final PlayerControlsFragment fragment;

    public ItemRowsObserver(PlayerControlsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object object) {
        List list = (List) object;
        // A null or empty list adds no row at all, so no header without cards appears.
        if (list != null && list.size() > 0) {
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new StreamPresenter());
            for (FavoriteItem favorite : (List<FavoriteItem>) list) {
                Stream stream = new Stream();
                // The entity id is the numeric id and its hash the stream id.
                stream.id = favorite.getId();
                stream.streamId = favorite.getHash();
                stream.title = StringUtils.capitalizeFully(favorite.getName());
                stream.imageUrl = favorite.getImg();
                stream.language = favorite.getCategory();
                stream.description = favorite.getDescription();
                stream.category = favorite.getLanguage();
                // A stored favorite has no source map to attach, so params are set to null.
                stream.setParams(null);
                adapter.add(stream);
            }
            String[] categories = fragment.getResources().getStringArray(R.array.categories_more);
            // fragment.itemId must be a valid index into categories_more.
            HeaderItem header = new HeaderItem(0L, categories[fragment.itemId]);
            fragment.rowAdapter.add(new ListRow(header, adapter));
        }
    }
}
