/*
 * Turns a successful Resource update into a new row of Stream cards on the player controls
 * fragment. Each HashMap in the result list becomes one Stream. The Streams are collected in an
 * ArrayObjectAdapter with a StreamPresenter and appended to fragment.rowAdapter under a header
 * from categories_more.
 */
package app.player.ui;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.tv.model.Stream;
import app.tv.model.StreamPresenter;
import app.viewmodel.Resource;
import app.eldabex.AppUtils;
import app.text.StringUtils;

import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ResultRowsObserver implements Observer {

    public final PlayerControlsFragment fragment;

    public ResultRowsObserver(PlayerControlsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object object) {
        Resource resource = (Resource) object;
        // A null update, or any status other than SUCCESS, adds nothing. A success with null data
        // still adds a row, but with no cards.
        if (resource != null && resource.status == Resource.Status.SUCCESS) {
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new StreamPresenter());
            // The result data is a list of stream maps
            Object data = resource.data;
            if (data != null) {
                // The cast is unchecked, so any element that is not a HashMap throws
                // ClassCastException here.
                for (HashMap map : (ArrayList<HashMap>) data) {
                    Stream stream = new Stream();
                    // The id is AppUtils.hashKey of the map ("_id", else "name").
                    stream.id = AppUtils.hashKey(map);
                    stream.streamId = (String) map.get("_id");
                    stream.title = StringUtils.capitalizeFully((String) map.get("name"));
                    stream.imageUrl = (String) map.get("img");
                    stream.language = (String) map.get("language");
                    stream.description = (String) map.get("description");
                    // Passes the whole source map along, beyond the fields copied above.
                    stream.setParams(map);
                    adapter.add(stream);
                }
            }
            String[] categories = fragment.getResources().getStringArray(R.array.categories_more);
            // fragment.itemId must be within the bounds of categories_more; the header id is
            // always 0.
            HeaderItem header = new HeaderItem(0L, categories[fragment.itemId]);
            // Each successful update appends a further row rather than replacing one.
            fragment.rowAdapter.add(new ListRow(header, adapter));
        }
    }
}
