/*
 * Rebuilds the RecentsFragment adapter with one Stream card per recent entry on each update, then
 * focuses the fragment's view.
 */
package app.tv.browse;

import android.view.View;

import androidx.lifecycle.Observer;

import app.data.db.RecentEntity;
import app.tv.model.Stream;

import java.util.List;

public final class RecentChannelObserver implements Observer {
    public final RecentsFragment recentFragment;

    public RecentChannelObserver(RecentsFragment recentsFragment) {
        this.recentFragment = recentsFragment;
    }

    public final void onChanged(Object obj) {
        RecentsFragment recentsFragment = recentFragment;
        List<RecentEntity> list = (List) obj;
        // Clearing first means a null or empty list leaves the adapter empty, while focus is still
        // requested.
        recentsFragment.rowsAdapter.clear();
        if (list != null && list.size() > 0) {
            for (RecentEntity recentEntity : list) {
                Stream stream = new Stream();
                stream.id = recentEntity.id;
                stream.streamId = recentEntity.hash;
                stream.title = recentEntity.name;
                stream.category = recentEntity.getCategory();
                stream.imageUrl = recentEntity.img;
                stream.language = recentEntity.getLanguage();
                stream.description = recentEntity.description;
                stream.setParams(null);
                recentsFragment.rowsAdapter.add(stream);
            }
            // The adapter is set on the fragment only after at least one entry was added.
            recentsFragment.setAdapter(recentsFragment.rowsAdapter);
        }
        View view = recentsFragment.getView();
        if (view != null) {
            view.requestFocus();
        }
    }
}
