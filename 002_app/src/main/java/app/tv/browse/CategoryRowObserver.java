/*
 * Fills the row with id 2 of MainBrowseFragment from a Resource holding a list of string maps.
 * Only a resource whose status ordinal is 0 is applied, and null data removes the row. Up to 25
 * maps become Live items, followed by one extra Live with onAir set to true. The list is applied
 * through the fragment's diff callback, and the row is inserted only if it is not already present.
 */
package app.tv.browse;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.eldabex.AppUtils;
import app.tv.model.Live;
import app.viewmodel.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public final class CategoryRowObserver implements Observer {
    public final ArrayObjectAdapter adapter;
    public final HeaderItem header;
    public final MainBrowseFragment owner;

    public CategoryRowObserver(MainBrowseFragment mainBrowseFragment, ArrayObjectAdapter arrayObjectAdapter, HeaderItem headerItem) {
        this.owner = mainBrowseFragment;
        this.adapter = arrayObjectAdapter;
        this.header = headerItem;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        int insertIndex;
        MainBrowseFragment mainBrowseFragment = this.owner;
        ArrayObjectAdapter arrayObjectAdapter = this.adapter;
        HeaderItem headerItem = this.header;
        Resource<ArrayList<HashMap<String, String>>> resource = (Resource) obj;
        Objects.requireNonNull(mainBrowseFragment);
        // A null resource or any other status leaves the row exactly as it is.
        if (resource == null || resource.status.ordinal() != 0) {
            return;
        }
        if (resource.data == null) {
            mainBrowseFragment.removeRowById(2);
            return;
        }
        ArrayList arrayList = new ArrayList();
        // Caps the row at 25 entries. For example, 40 maps give items 0 to 24, with the onAir item
        // at index 25, for 26 items in total.
        int min = Math.min(resource.data.size(), 25);
        for (int i = 0; i < min; i++) {
            Live live = new Live();
            HashMap<String, String> hashMap = resource.data.get(i);
            // The id is derived from the whole map through hashKey.
            live.id = AppUtils.hashKey(hashMap);
            live.description = hashMap.get("description");
            live.title = hashMap.get("name");
            live.description = hashMap.get("description");
            hashMap.get("language");
            live.imageUrl = hashMap.get("img");
            // thumbnailUrl is built from the map by buildQuery, not read from a key.
            live.thumbnailUrl = AppUtils.buildQuery(hashMap);
            live.onAir = false;
            arrayList.add(i, live);
        }
        Live moreItem = new Live();
        moreItem.onAir = true;
        arrayList.add(min, moreItem);
        // Passing diffCallback lets ArrayObjectAdapter apply only the differences, so items that
        // did not change are not rebound.
        arrayObjectAdapter.setItems(arrayList, mainBrowseFragment.diffCallback);
        int rowIndex = mainBrowseFragment.indexOfRowById(2);
        // A missing row is inserted before the current last row, or at 0 when there are no rows.
        // For example, with 3 rows it goes in at index 2.
        if (rowIndex < 0) {
            if (mainBrowseFragment.rowsAdapter.size() > 0) {
                insertIndex = mainBrowseFragment.rowsAdapter.size() - 1;
            } else {
                insertIndex = 0;
            }
            mainBrowseFragment.rowsAdapter.add(insertIndex, new ListRow(2L, headerItem, arrayObjectAdapter));
        }
    }
}
