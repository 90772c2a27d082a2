/*
 * Adds a recently-watched row to LiveBrowseFragment from the ScheduleViewModel entries, keeping
 * only entries whose category is live. The row shares the static card presenter and goes at index
 * 1, behind the stream row that BrowseStateObserver puts at index 0.
 */
package app.tv.browse;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import com.sydavel.android.R;

import app.data.db.RecentEntity;
import app.tv.model.Stream;

import java.util.List;

public final class RecentlyWatchedObserver implements Observer {
    public final LiveBrowseFragment browseFragment;

    public RecentlyWatchedObserver(LiveBrowseFragment liveBrowseFragment) {
        browseFragment = liveBrowseFragment;
    }

    public final void onChanged(Object obj) {
        LiveBrowseFragment liveBrowseFragment = browseFragment;
        List list = (List) obj;
        // A null or empty list leaves the rows untouched, so an earlier recently-watched row
        // stays.
        if (list != null && list.size() != 0) {
            ArrayObjectAdapter arrayObjectAdapter = new ArrayObjectAdapter(LiveBrowseFragment.cardPresenter);
            // Look at no more than the first 25 entries and keep only the live ones
            int count = Math.min(list.size(), 25);
            for (int index = 0; index < count; index++) {
                Stream stream = new Stream();
                RecentEntity recentEntity = (RecentEntity) list.get(index);
                stream.id = recentEntity.id;
                stream.streamId = recentEntity.hash;
                stream.title = recentEntity.name;
                stream.imageUrl = recentEntity.img;
                String category = recentEntity.getCategory();
                stream.category = category;
                stream.language = recentEntity.getLanguage();
                stream.description = recentEntity.description;
                stream.status = 0;
                // The match ignores case, so LIVE and Live both count, and entries with no
                // category are dropped. With 30 entries, only indexes 0 to 24 are checked.
                if (category != null && category.equalsIgnoreCase("live")) {
                    arrayObjectAdapter.add(stream);
                }
            }
            // If none of the checked entries is live, no row is added or replaced.
            if (arrayObjectAdapter.size() > 0) {
                // With two or more rows, the row at index 1 is replaced. Otherwise the row is
                // appended, landing at index 1 behind the stream row, or at index 0 when there is
                // no stream row.
                if (liveBrowseFragment.rowsAdapter.size() >= 2) {
                    HeaderItem headerItem = new HeaderItem(1, liveBrowseFragment.getString(R.string.recently_watched));
                    liveBrowseFragment.rowsAdapter.replace(1, new ListRow(headerItem, arrayObjectAdapter));
                } else {
                    HeaderItem headerItem = new HeaderItem(1, liveBrowseFragment.getString(R.string.recently_watched));
                    liveBrowseFragment.rowsAdapter.add(new ListRow(headerItem, arrayObjectAdapter));
                }
            }
        }
    }
}
