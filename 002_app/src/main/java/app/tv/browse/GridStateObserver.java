/*
 * Grid counterpart of the live-list observer, dispatching each update for LiveGridFragment on the
 * resource status ordinal. Ordinal 0 refills the grid adapter with Stream cards. Ordinal 1 swaps
 * in a fresh error fragment with the message id. Ordinal 2, or a null resource, shows the progress
 * overlay. The overlay is removed first on every non-null update.
 */
package app.tv.browse;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.sydavel.android.R;

import app.tv.model.Stream;
import app.viewmodel.Resource;

import java.util.ArrayList;
import java.util.HashMap;

public final class GridStateObserver implements Observer {
    public final LiveGridFragment gridFragment;

    public GridStateObserver(LiveGridFragment liveGridFragment) {
        this.gridFragment = liveGridFragment;
    }

    public final void onChanged(Object obj) {
        LiveGridFragment gridFragment = this.gridFragment;
        Resource<ArrayList<HashMap>> resource = (Resource) obj;
        if (resource != null) {
            gridFragment.removeOverlayFragment();
            int ordinal = resource.status.ordinal();
            if (ordinal == 0) {
                // The adapter is cleared even when no data came back, so an empty result empties
                // the grid.
                gridFragment.gridAdapter.clear();
                ArrayList<HashMap> arrayList = resource.data;
                if (!(arrayList == null || arrayList.size() <= 0 )) {
                    for (HashMap hashMap : (ArrayList<HashMap>) resource.data) {
                        Stream stream = new Stream();
                        // The id is the String hash of _id; for example "abc" gives 96354. A
                        // missing _id makes the cast yield null, and hashCode then throws
                        // NullPointerException.
                        stream.id = ((String) hashMap.get("_id")).hashCode();
                        stream.streamId = (String) hashMap.get("_id");
                        stream.title = (String) hashMap.get("name");
                        stream.imageUrl = (String) hashMap.get("img");
                        stream.language = (String) hashMap.get("language");
                        stream.description = (String) hashMap.get("description");
                        stream.setParams(hashMap);
                        gridFragment.gridAdapter.add(stream);
                    }
                    // The grid adapter is attached only after at least one card was added.
                    gridFragment.setAdapter(gridFragment.gridAdapter);
                }
                gridFragment.removeOverlayFragment();
                View view = gridFragment.getView();
                if (view != null) {
                    view.requestFocus();
                }
            } else if (ordinal == 1) {
                FragmentManager fragmentManager = gridFragment.getParentFragmentManager();
                // An existing error fragment under the class-name tag is removed before a new one
                // is added to R.id.fragment_container.
                ErrorFragment errorFragment = (ErrorFragment) fragmentManager.findFragmentByTag(ErrorFragment.class.getName());
                if (errorFragment != null) {
                    fragmentManager.beginTransaction().remove(errorFragment).commit();
                }
                errorFragment = new ErrorFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("message", resource.messageId);
                errorFragment.setArguments(bundle);
                fragmentManager.beginTransaction().add(R.id.fragment_container, errorFragment, ErrorFragment.class.getName()).commit();
            } else if (ordinal == 2) {
                ((LiveGridFragment) gridFragment).showOverlayFragment();
            }
        } else {
            // A null resource is handled like ordinal 2 and shows the overlay.
            gridFragment.showOverlayFragment();
        }
    }
}
