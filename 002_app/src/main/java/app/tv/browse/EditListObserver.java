/*
 * Turns each update of the recent-items list into the single editable row of EditListFragment,
 * with the action card placed ahead of the recent items. An empty list clears the rows and sends a
 * back press so the screen closes; a null list is ignored.
 */
package app.tv.browse;

import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.leanback.widget.ListRow;
import androidx.lifecycle.Observer;

import app.library.RecentItem;
import app.tv.model.Stream;

import java.util.ArrayList;
import java.util.List;

public final class EditListObserver implements Observer {
    public final EditListFragment browseFragment;

    public EditListObserver(EditListFragment editListFragment) {
        this.browseFragment = editListFragment;
    }

    public final void onChanged(Object obj) {
        EditListFragment browseFragment = this.browseFragment;
        List<RecentItem> list = (List) obj;
        if (list != null) {
            if (list.size() == 0) {
                browseFragment.rowsAdapter.clear();
                ComponentActivity activity = browseFragment.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            } else {
                // With three recent items the row gets four cards: the action card at index 0 with
                // the fixed id 89, then the items with status 0 in list order.
                ArrayList arrayList = new ArrayList();
                // Leading action item (status 1) that opens the delete confirmation
                Stream stream = new Stream();
                stream.status = 1;
                stream.id = 89;
                arrayList.add(stream);
                for (RecentItem recentItem : list) {
                    stream = new Stream();
                    stream.id = recentItem.getId();
                    stream.streamId = recentItem.getHash();
                    stream.title = recentItem.getName();
                    stream.imageUrl = recentItem.getImg();
                    stream.language = recentItem.getLanguage();
                    stream.description = recentItem.getDescription();
                    stream.setParams(null);
                    stream.status = 0;
                    arrayList.add(stream);
                }
                // The items go into sideAdapter through the fragment's diff callback instead of
                // clearing and refilling it.
                browseFragment.sideAdapter.setItems(arrayList, browseFragment.listHelper);
                // The ListRow wrapping sideAdapter is added only once; later updates reach the
                // screen through sideAdapter alone.
                if (browseFragment.rowsAdapter.size() == 0) {
                    browseFragment.rowsAdapter.add(0, new ListRow(0, null, browseFragment.sideAdapter));
                }
                View view = browseFragment.getView();
                if (view != null) {
                    view.requestFocus();
                }
            }
        }
    }
}
