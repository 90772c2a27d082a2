/*
 * Shows downloaded items in a five-column vertical grid and plays one when it is clicked. onCreate
 * sets the grid presenter, creates gridAdapter with DownloadPresenter cards, and subscribes to
 * HistoryViewModel's items through ResultsObserver, which receives this fragment. It also posts a
 * runnable that starts the entrance transition 500 ms later. A click copies the Download's fields
 * into the key/value map that PlayerOverlayActivity is launched with through ActivityLauncher.
 */
package app.tv.browse;

import app.util.ActivityLauncher;
import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.lifecycle.ViewModelProvider;

import com.sydavel.android.R;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import app.tv.model.Download;
import app.tv.model.DownloadPresenter;
import app.viewmodel.HistoryViewModel;

import java.util.HashMap;

/**
 * Grid of downloaded items; uses HistoryViewModel
 */
public class DownloadsGridFragment extends VerticalGridSupportFragment  {

    public ArrayObjectAdapter gridAdapter;
    public static final String TAG = DownloadsGridFragment.class.getName();


    public final void observeData() {

        // The provider is scoped to this fragment, so every call returns the same HistoryViewModel
        // instance. Each call, though, registers a new ResultsObserver.
        HistoryViewModel viewModel = new ViewModelProvider(this).get(HistoryViewModel.class);
        viewModel.items.observe(this, new ResultsObserver(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.downloads));

        VerticalGridPresenter presenter = new VerticalGridPresenter();
        presenter.setNumberOfColumns(5);
        setGridPresenter(presenter);

        gridAdapter = new ArrayObjectAdapter(new DownloadPresenter());
        setOnItemViewClickedListener(new GridItemClickListener());
        observeData();

        // Handler starting the entrance transition
        Handler handler = new Handler();
        // A Handler created with no Looper argument binds to the current thread's looper. Since
        // onCreate runs on the main thread, the transition starts there after a 500 ms delay.
        handler.postDelayed(new DownloadsEntranceTransitionRunnable(this), 500);

        observeData();
    }

    public final class GridItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {

            Row listRow = (Row) row;
            Download download = (Download) item;
            HashMap<String, String> itemMap = new HashMap<>();
            // The "_id" key is present but holds null.
            itemMap.put("_id", null);
            itemMap.put("name",download.title);
            itemMap.put("category",download.author);
            itemMap.put("language",download.language);
            itemMap.put("description", download.description);
            // The player map takes "img" from the download's subtitle and "path" from its
            // imageUrl. These fields are mapped as shown, not by matching names.
            itemMap.put("img", download.subtitle);
            itemMap.put("path", download.imageUrl);

            ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, itemMap, 15, false);
        }
    }
}
