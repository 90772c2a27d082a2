/*
 * Builds a row of Stream cards from a list of RecentItem entries and puts it into the player
 * controls fragment's row adapter. Each recent item becomes one Stream shown by a StreamPresenter,
 * and the header text comes from categories_more at fragment.itemId. Later updates overwrite the
 * row at index 1 instead of stacking new rows.
 */
package app.player.ui;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.library.RecentItem;
import app.tv.model.Stream;
import app.tv.model.StreamPresenter;

import app.text.StringUtils;

import com.sydavel.android.R;

import java.util.List;

public final class MoreRowsObserver implements Observer {

    public final PlayerControlsFragment fragment;

    public MoreRowsObserver(PlayerControlsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object object) {
        List list = (List) object;
        // A null or empty list leaves the existing rows as they are, so an earlier row at index 1
        // stays visible.
        if (list != null && list.size() > 0) {
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new StreamPresenter());
            for (RecentItem recent : (List<RecentItem>) list) {
                Stream stream = new Stream();
                // The entity id is the numeric id and its hash the stream id.
                stream.id = recent.getId();
                stream.streamId = recent.getHash();
                stream.title = StringUtils.capitalizeFully(recent.getName());
                stream.imageUrl = recent.getImg();
                stream.language = recent.getLanguage();
                stream.description = recent.getDescription();
                stream.category = recent.getCategory();
                stream.setParams(null);
                adapter.add(stream);
            }
            String[] categories = fragment.getResources().getStringArray(R.array.categories_more);
            HeaderItem header = new HeaderItem(0L, categories[fragment.itemId]);
            // Replace the second row when it already exists instead of adding another one
            if (fragment.rowAdapter.size() > 1) {
                fragment.rowAdapter.replace(1, new ListRow(header, adapter));
            } else {
                fragment.rowAdapter.add(new ListRow(header, adapter));
            }
        }
    }
}
