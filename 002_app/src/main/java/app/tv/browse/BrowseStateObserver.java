/*
 * Reacts to each live-list update for LiveBrowseFragment by switching on the resource status
 * ordinal. Ordinal 0 rebuilds the stream row and registers the recently-watched row. Ordinal 1
 * replaces any error fragment with a new one carrying the message id. Ordinal 2, or a null
 * resource, shows the progress overlay. The overlay is removed at the start of every non-null
 * update, so it stays up only for ordinal 2. The observer writes straight into the fragment's
 * rowsAdapter, where row 0 holds the streams and row 1 is left for RecentlyWatchedObserver.
 */
package app.tv.browse;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.sydavel.android.R;

import app.tv.model.Stream;
import app.eldabex.AppUtils;
import app.viewmodel.Resource;
import app.viewmodel.ScheduleViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public final class BrowseStateObserver implements Observer {
    public final LiveBrowseFragment browseFragment;

    public BrowseStateObserver(LiveBrowseFragment liveBrowseFragment) {
        this.browseFragment = liveBrowseFragment;
    }

    public final void onChanged(Object obj) {
        LiveBrowseFragment browseFragment = this.browseFragment;
        Resource<ArrayList<HashMap>> resource = (Resource) obj;
        if (resource != null) {
            browseFragment.removeOverlayFragment();
            // Ordinals other than 0, 1 and 2 fall through with only the overlay removed.
            int ordinal = resource.status.ordinal();
            if (ordinal == 0) {
                // Clearing first means an empty or null data list leaves no stream row at all.
                browseFragment.rowsAdapter.clear();
                ArrayList<HashMap> arrayList = resource.data;
                if (!(arrayList == null || arrayList.size() <= 0 )) {
                    ArrayObjectAdapter arrayObjectAdapter = new ArrayObjectAdapter(LiveBrowseFragment.cardPresenter);
                    for (HashMap hashMap : resource.data) {
                        Stream stream = new Stream();
                        // Each map value is cast to String, so a non-string value under _id, name,
                        // img, language or description throws ClassCastException; a missing key
                        // just leaves that field null.
                        stream.id = AppUtils.hashKey(hashMap);
                        stream.streamId = (String) hashMap.get("_id");
                        stream.title = (String) hashMap.get("name");
                        stream.imageUrl = (String) hashMap.get("img");
                        stream.language = (String) hashMap.get("language");
                        stream.description = (String) hashMap.get("description");
                        stream.setParams(hashMap);
                        arrayObjectAdapter.add(stream);
                    }
                    HeaderItem headerItem = new HeaderItem(0, "");
                    // The stream row is always inserted at index 0 so the recently-watched row can
                    // follow at index 1.
                    browseFragment.rowsAdapter.add(0, new ListRow(headerItem, arrayObjectAdapter));
                }
                // The RecentlyWatchedObserver is registered on the fragment-scoped
                // ScheduleViewModel only after row 0 is in place. With three streams, row 0 holds
                // those three cards and the recent row then takes index 1.
                new ViewModelProvider(browseFragment).get(ScheduleViewModel.class).items.observe(browseFragment, new RecentlyWatchedObserver(browseFragment));
                browseFragment.removeOverlayFragment();
                View view = browseFragment.getView();
                if (view != null) {
                    view.requestFocus();
                }
            } else if (ordinal == 1) {
                FragmentManager fragmentManager = browseFragment.getParentFragmentManager();
                ErrorFragment errorFragment = (ErrorFragment) fragmentManager.findFragmentByTag(ErrorFragment.class.getName());
                if (errorFragment != null) {
                    // Any error fragment already under the class-name tag is removed before the
                    // new one is added.
                    fragmentManager.beginTransaction().remove(errorFragment).commit();
                }
                errorFragment = new ErrorFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("message", resource.messageId);
                errorFragment.setArguments(bundle);
                // The new error fragment receives resource.messageId under the key message and
                // goes into R.id.fragment_container of the parent manager.
                fragmentManager.beginTransaction().add(R.id.fragment_container, errorFragment, ErrorFragment.class.getName()).commit();
            } else if (ordinal == 2) {
                browseFragment.showOverlayFragment();
            }
        } else {
            browseFragment.showOverlayFragment();
        }
    }
}
