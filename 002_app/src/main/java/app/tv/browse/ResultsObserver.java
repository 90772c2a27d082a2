/*
 * Refills the downloads grid with one Download card per file item on every update, then focuses
 * the fragment's view.
 */
package app.tv.browse;

import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.Observer;

import app.library.FileItem;
import app.tv.model.Download;

import java.util.List;

public final class ResultsObserver implements Observer {
    public final DownloadsGridFragment fragment;

    public ResultsObserver(DownloadsGridFragment downloadsGridFragment) {
        fragment = downloadsGridFragment;
    }

    public final void onChanged(Object obj) {
        DownloadsGridFragment downloadsGridFragment = fragment;
        List<FileItem> list = (List) obj;
        // Cleared before the check, so a null or empty list leaves the grid without cards.
        downloadsGridFragment.gridAdapter.clear();
        if (list != null && list.size() > 0) {
            for (FileItem fileItem : list) {
                Download download = new Download();
                download.id = fileItem.getId();
                // TextUtils.isEmpty treats null and "" alike, so a file without a description
                // shows its language instead; description "" with language "en" gives "en".
                download.description = TextUtils.isEmpty(fileItem.getDescription()) ? fileItem.getLanguage() : fileItem.getDescription();
                download.title = fileItem.getName();
                download.language = fileItem.getCategory();
                download.subtitle = fileItem.getImg();
                download.duration = fileItem.getDuration();
                // The card's imageUrl carries the file path, and progress carries the file size.
                download.imageUrl = fileItem.getPath();
                download.progress = fileItem.getSize();
                download.status = 0;
                downloadsGridFragment.gridAdapter.add(download);
            }
            // The adapter is attached only when at least one card was added.
            downloadsGridFragment.setAdapter(downloadsGridFragment.gridAdapter);
        }
        View view = downloadsGridFragment.getView();
        if (view != null) {
            view.requestFocus();
        }
    }
}
