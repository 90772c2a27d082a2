/*
 * Fills the row with id 5 of MainBrowseFragment from the observed list of stored files. A null
 * list changes nothing, and an empty list removes the row. Up to 25 FileEntity objects become
 * Download items with status 0. These are followed by a view-all item (id 88, status 1) and an
 * edit item (id 89, status 2). The list is applied through the fragment's diff callback, and the
 * row is created only when it is not already present.
 */
package app.tv.browse;

import android.text.TextUtils;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.data.db.FileEntity;
import app.tv.model.Download;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class HistoryRowObserver implements Observer {
    public final ArrayObjectAdapter adapter;
    public final HeaderItem header;
    public final MainBrowseFragment owner;

    public HistoryRowObserver(MainBrowseFragment mainBrowseFragment, ArrayObjectAdapter arrayObjectAdapter, HeaderItem headerItem) {
        this.owner = mainBrowseFragment;
        this.adapter = arrayObjectAdapter;
        this.header = headerItem;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        MainBrowseFragment mainBrowseFragment = this.owner;
        ArrayObjectAdapter arrayObjectAdapter = this.adapter;
        HeaderItem headerItem = this.header;
        List<FileEntity> list = (List) obj;
        Objects.requireNonNull(mainBrowseFragment);
        // Unlike the other row observers, a null list leaves the row as it is, and only an empty
        // list removes it.
        if (list != null) {
            if (list.size() == 0) {
                mainBrowseFragment.removeRowById(5);
                return;
            }
            ArrayList arrayList = new ArrayList();
            int min = Math.min(list.size(), 25);
            for (int i = 0; i < min; i++) {
                Download download = new Download();
                FileEntity fileEntity = list.get(i);
                download.id = fileEntity.id;
                // An empty description falls back to the category.
                download.description = TextUtils.isEmpty(fileEntity.description) ? fileEntity.category : fileEntity.description;
                download.title = fileEntity.name;
                download.language = fileEntity.language;
                download.subtitle = fileEntity.img;
                download.duration = fileEntity.duration;
                // The file path goes into imageUrl and the formatted size into progress, which is
                // where the download presenter reads them.
                download.imageUrl = fileEntity.path;
                download.progress = fileEntity.size;
                download.status = 0;
                arrayList.add(i, download);
            }
            Download viewAllItem = new Download();
            viewAllItem.id = 88;
            viewAllItem.status = 1;
            arrayList.add(min, viewAllItem);
            Download editItem = new Download();
            editItem.id = 89;
            editItem.status = 2;
            // For example, 25 or more files give items 0 to 24, with view-all at 25 and edit at
            // 26. Three files give view-all at 3 and edit at 4.
            arrayList.add(min + 1, editItem);
            arrayObjectAdapter.setItems(arrayList, mainBrowseFragment.diffCallback);
            int indexOfRowById = mainBrowseFragment.indexOfRowById(5);
            // A missing row is inserted before the current last row, or at 0 when there are no
            // rows.
            if (indexOfRowById < 0) {
                if (mainBrowseFragment.rowsAdapter.size() > 0) {
                    indexOfRowById = mainBrowseFragment.rowsAdapter.size() - 1;
                } else {
                    indexOfRowById = 0;
                }
                mainBrowseFragment.rowsAdapter.add(indexOfRowById, new ListRow(5L, headerItem, arrayObjectAdapter));
            }
        }
    }
}
