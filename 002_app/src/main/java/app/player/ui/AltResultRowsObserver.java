/*
 * Turns a successful Resource update into a new row of Stream cards on the player controls
 * fragment. Each HashMap in the result list becomes one Stream. The Streams are gathered in an
 * ArrayObjectAdapter with a StreamPresenter and appended to fragment.rowAdapter as a ListRow whose
 * header text comes from the categories_more array.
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

public final class AltResultRowsObserver implements Observer {

    public final PlayerControlsFragment fragment;

    public AltResultRowsObserver(PlayerControlsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object object) {
        Resource resource = (Resource) object;
        // A null update, or any status other than SUCCESS, adds nothing; a success with null data
        // still adds a row, just an empty one.
        if (resource != null && resource.status == Resource.Status.SUCCESS) {
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new StreamPresenter());
            // The result data is a list of stream maps
            Object data = resource.data;
            if (data != null) {
                for (HashMap map : (ArrayList<HashMap>) data) {
                    Stream stream = new Stream();
                    stream.id = AppUtils.hashKey(map);
                    stream.streamId = (String) map.get("_id");
                    stream.title = StringUtils.capitalizeFully((String) map.get("name"));
                    stream.imageUrl = (String) map.get("img");
                    stream.language = (String) map.get("language");
                    stream.description = (String) map.get("description");
                    stream.setParams(map);
                    adapter.add(stream);
                }
            }
            String[] categories = fragment.getResources().getStringArray(R.array.categories_more);
            // fragment.itemId indexes categories_more directly, so it must be within the array's
            // bounds or the access throws; every header built here uses id 0.
            HeaderItem header = new HeaderItem(0L, categories[fragment.itemId]);
            fragment.rowAdapter.add(new ListRow(header, adapter));
        }
    }
}
