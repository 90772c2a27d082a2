/*
 * Rebuilds the single edit row of DownloadsEditFragment from the observed list of stored files,
 * and leaves the screen when that list becomes empty. For a non-empty list, a leading control item
 * (id 89, status 2) comes first, followed by one Download per FileEntity. These are applied to
 * secondaryAdapter through editHelper. The ListRow is added only when rowsAdapter is empty, and
 * focus then returns to the fragment's view. A null list changes nothing.
 */
package app.tv.browse;

import android.text.TextUtils;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.data.db.FileEntity;
import app.tv.model.Download;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class BackOnEmptyObserver implements Observer {
    public final DownloadsEditFragment fragment;

    public BackOnEmptyObserver(DownloadsEditFragment downloadsFragment) {
        this.fragment = downloadsFragment;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        DownloadsEditFragment downloadsFragment = this.fragment;
        List<FileEntity> list = (List) obj;
        Objects.requireNonNull(downloadsFragment);
        if (list == null) {
            return;
        }
        // Once the last file is gone, the rows are cleared and a back press is triggered, so the
        // user leaves an edit screen that has nothing left to edit.
        if (list.size() == 0) {
            downloadsFragment.rowsAdapter.clear();
            ComponentActivity activity = downloadsFragment.getActivity();
            if (activity != null) {
                activity.onBackPressed();
                return;
            }
            return;
        }
        ArrayList arrayList = new ArrayList();
        Download download = new Download();
        download.id = 89;
        download.status = 2;
        arrayList.add(download);
        for (FileEntity fileEntity : list) {
            Download fileDownload = new Download();
            fileDownload.id = fileEntity.id;
            // An empty description falls back to the category.
            fileDownload.description = TextUtils.isEmpty(fileEntity.description) ? fileEntity.category : fileEntity.description;
            fileDownload.title = fileEntity.name;
            fileDownload.language = fileEntity.language;
            fileDownload.subtitle = fileEntity.img;
            fileDownload.duration = fileEntity.duration;
            fileDownload.imageUrl = fileEntity.path;
            fileDownload.progress = fileEntity.size;
            fileDownload.status = 0;
            arrayList.add(fileDownload);
        }
        downloadsFragment.secondaryAdapter.setItems(arrayList, downloadsFragment.editHelper);
        // The row adapter is shared across updates, so checking for an empty rowsAdapter keeps the
        // row from being added twice.
        if (downloadsFragment.rowsAdapter.size() == 0) {
            downloadsFragment.rowsAdapter.add(0, new ListRow(0L, null, downloadsFragment.secondaryAdapter));
        }
        View view = downloadsFragment.getView();
        if (view != null) {
            view.requestFocus();
        }
    }
}
