/*
 * Builds a row of Download cards from a list of FileItem entries and appends it to the player
 * controls fragment's row adapter. The row uses a DownloadPresenter, and its header text comes
 * from categories_more at fragment.itemId. Each file item is copied field by field onto one
 * Download.
 */
package app.player.ui;

import android.text.TextUtils;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.library.FileItem;
import app.tv.model.Download;
import app.tv.model.DownloadPresenter;

import com.sydavel.android.R;

import java.util.List;

public final class VideoRowsObserver implements Observer {

    public final PlayerControlsFragment fragment;

    public VideoRowsObserver(PlayerControlsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object object) {
        List list = (List) object;
        // A null or empty list adds no row.
        if (list != null && list.size() > 0) {
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(new DownloadPresenter());
            for (FileItem file : (List<FileItem>) list) {
                Download download = new Download();
                download.id = file.getId();
                // Fall back to the language when there is no description
                download.description = TextUtils.isEmpty(file.getDescription()) ? file.getLanguage() : file.getDescription();
                download.title = file.getName();
                download.language = file.getCategory();
                download.subtitle = file.getImg();
                download.duration = file.getDuration();
                download.imageUrl = file.getPath();
                download.progress = file.getSize();
                // Every Download built here starts with status 0, whatever state the file is in.
                download.status = 0;
                adapter.add(download);
            }
            String[] categories = fragment.getResources().getStringArray(R.array.categories_more);
            // fragment.itemId must index within categories_more, or the array access throws.
            HeaderItem header = new HeaderItem(0L, categories[fragment.itemId]);
            // Each update appends another row; earlier rows are not removed.
            fragment.rowAdapter.add(new ListRow(header, adapter));
        }
    }
}
