/*
 * Turns the RecentEntity list from ScheduleViewModel into BrowseFragment's RECENTS row. Only the
 * first MAX_RECENT_CHANNELS entries are examined, and of those only entries whose category matches
 * the current category key are kept. The adapter passed in by CategoryBrowseStateObserver is
 * refilled on each change. The row is appended only when it has at least one card and no RECENTS
 * row exists yet.
 */
package app.tv.browse;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.data.db.RecentEntity;
import app.config.Filters;
import app.tv.model.Stream;

import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets recent playlist and displays them in Recents category row
 */
public final class RecentRowObserver implements Observer {
    public final BrowseFragment fragment;
    public final ArrayObjectAdapter adapter;

    public RecentRowObserver(final BrowseFragment fragment, final ArrayObjectAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public final void onChanged(final Object linkedPlaylistsU) {
        final BrowseFragment browseFragment = fragment;
        final ArrayObjectAdapter adapter = this.adapter;

        // Unchecked cast: any value that is not a List throws ClassCastException.
        final List<RecentEntity> linkedPlaylists = (List<RecentEntity>) linkedPlaylistsU;
        // A null or empty list changes nothing, so an existing recents row keeps its old cards.
        if (linkedPlaylists != null && linkedPlaylists.size() != 0) {
            final List<Stream> data = new ArrayList<>();
            // The cap is applied before filtering. Example: with 40 entries, only the first 25 are
            // examined; if 10 of those match the category, the row shows 10 cards.
            for (int i = 0, l = Math.min(linkedPlaylists.size(), BrowseFragment.MAX_RECENT_CHANNELS); i < l; i++) {
                final Stream stream = new Stream();

                final RecentEntity playlist = linkedPlaylists.get(i);
                stream.id = playlist.id;
                stream.streamId = playlist.hash;
                stream.title = playlist.name;
                stream.imageUrl = playlist.img;
                // category is read here so the filter below can compare it with the current
                // category key.
                stream.category = playlist.getCategory(); //needed for filtering
                stream.language = playlist.getLanguage();
                stream.description = playlist.description;
                stream.status = 0; // regular stream item

                //only keep streams of the current category
                if (stream.category != null && stream.category.equalsIgnoreCase(Filters.categoryKeys[browseFragment.categoryIndex])) {
                    data.add(stream);
                }
            }

            // setItems runs even when no entry matched, so an existing row is emptied but stays in
            // place.
            adapter.setItems(data, browseFragment.diffCallback);
            if (data.size() > 0 && browseFragment.findRowIndex(BrowseFragment.RECENTS) < 0) {
                final HeaderItem headerItem = new HeaderItem(0, browseFragment.getString(R.string.recents));

                final ListRow listRow = new ListRow(BrowseFragment.RECENTS, headerItem, adapter);
                browseFragment.rowsAdapter.add(listRow);
            }
        }
    }
}
