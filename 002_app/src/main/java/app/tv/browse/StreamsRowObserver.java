/*
 * Fills BrowseFragment's LATEST_STREAMS row from the Resource that FetchCategoryListTask posts.
 * Every map in a non-empty result becomes a Stream card, with no cap and no "more" card. The
 * status is not checked, so any resource carrying data is shown. The first result appends a new
 * row after whatever rows already exist. Later results refill that row's own adapter through
 * diffCallback instead of adding a second row.
 */
package app.tv.browse;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.eldabex.AppUtils;
import app.text.StringUtils;
import app.tv.model.Stream;
import app.viewmodel.Resource;

import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class StreamsRowObserver implements Observer {
    public final BrowseFragment fragment;

    public StreamsRowObserver(final BrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object resourceObject) {
        final BrowseFragment browseFragment = fragment;

        // Unchecked cast: any other value type throws ClassCastException.
        final Resource<ArrayList<HashMap<String, String>>> resource = (Resource<ArrayList<HashMap<String, String>>>) resourceObject;
        // A null resource or empty data leaves the current latest row unchanged.
        if (resource != null && resource.data != null && resource.data.size() > 0) {

            // This adapter is used only when the row has to be created; on the update path it is
            // discarded.
            final ArrayObjectAdapter adapter = new ArrayObjectAdapter(BrowseFragment.CARD_PRESENTER);
            final ArrayList<Stream> items = new ArrayList<>();
            for (int i = 0; i < resource.data.size(); i++) {
                final Stream stream = new Stream();

                final HashMap<String, String> params = resource.data.get(i);
                // Status 0 makes the click listener start playback for these cards.
                stream.status = 0; // regular stream item

                stream.id = AppUtils.hashKey(params);
                stream.streamId = (String) params.get("_id");
                stream.title = StringUtils.capitalizeFully((String) params.get("name"));
                stream.imageUrl = (String) params.get("img");
                stream.language = (String) params.get("language");
                stream.description = (String) params.get("description");
                stream.category = (String) params.get("category");
                stream.alternateUrl = (params.containsKey("geoblock")) ? (String) params.get("geoblock") : null;
                stream.setParams(params);

                items.add(stream);
            }

            adapter.setItems(items, browseFragment.diffCallback);
            // The row is found by id, not position, because CategoryBrowseStateObserver can clear
            // and reorder rows.
            final int rowIndex = browseFragment.findRowIndex(BrowseFragment.LATEST_STREAMS);
            if (rowIndex < 0) {
                final HeaderItem headerItem = new HeaderItem(0, browseFragment.getString(R.string.streamings_latest));
                browseFragment.rowsAdapter.add(new ListRow(BrowseFragment.LATEST_STREAMS, headerItem, adapter));
            } else {
                ((ArrayObjectAdapter) ((ListRow) browseFragment.rowsAdapter.get(rowIndex)).getAdapter()).setItems(items, browseFragment.diffCallback);
            }
        }
    }
}
