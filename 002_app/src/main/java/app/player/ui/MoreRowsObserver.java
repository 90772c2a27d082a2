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

/**
 * Builds the second row of the player controls from the recent items list, reusing row index 1 on
 * later updates.
 */
public final class MoreRowsObserver implements Observer {

    public final PlayerControlsFragment fragment;

    public MoreRowsObserver(PlayerControlsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object object) {
        List list = (List) object;
        // A null or empty list leaves the existing rows untouched, so an old recent row stays
        // visible.
        if (list != null && list.size() > 0) {
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new StreamPresenter());
            for (RecentItem recent : (List<RecentItem>) list) {
                Stream stream = new Stream();
                // getId() must be non-null here; the id's hash becomes the numeric id.
                stream.numericId = recent.getId().hashCode();
                stream.id = recent.getId();
                stream.title = StringUtils.formatName(recent.getName());
                stream.image = recent.getImage();
                stream.language = recent.getLanguage();
                stream.description = recent.getDescription();
                stream.category = recent.getCategory();
                // Recent items carry no raw map behind them, unlike rows built from fetch results.
                stream.setData(null);
                adapter.add(stream);
            }
            String[] categories = fragment.getResources().getStringArray(R.array.categories_more);
            // categoryIndex must be a valid index into categories_more, or this throws.
            HeaderItem header = new HeaderItem(0L, categories[fragment.categoryIndex]);
            // Replace the second row when it already exists instead of adding another one
            if (fragment.rowsAdapter.size() > 1) {
                fragment.rowsAdapter.replace(1, new ListRow(header, adapter));
            } else {
                fragment.rowsAdapter.add(new ListRow(header, adapter));
            }
        }
    }
}
