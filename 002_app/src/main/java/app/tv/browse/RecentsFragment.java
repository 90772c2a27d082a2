/*
 * Shows recently watched streams as a five-column vertical grid. onCreate sets up the grid
 * presenter and the click listener, and registers RecentChannelObserver on ScheduleViewModel's
 * items for this fragment's lifecycle. It then posts GridStartTransitionTask to run 500 ms later.
 * Clicking a card starts PlayerOverlayActivity with that stream's map.
 */
package app.tv.browse;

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

import app.tv.model.Stream;
import app.tv.model.StreamPresenter;
import app.viewmodel.ScheduleViewModel;

import com.sydavel.android.R;
import com.sydavel.tv.playback.PlayerOverlayActivity;
import app.util.ActivityLauncher;

/**
 * Fragment to show recently watched streams.
 */
public class RecentsFragment extends VerticalGridSupportFragment {
    public static final String TAG = RecentsFragment.class.getName();

    /**
     * Cards in this adapter are drawn by a StreamPresenter.
     */
    public ArrayObjectAdapter rowsAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUp UI ========================================================================
        setTitle(getString(R.string.recents));

        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        // Five cards per grid row.
        gridPresenter.setNumberOfColumns(5);
        setGridPresenter(gridPresenter);

        // adapters ========================================================================
        rowsAdapter = new ArrayObjectAdapter(new StreamPresenter());

        setOnItemViewClickedListener(new ItemClickListener());

        // The ViewModel is scoped to this fragment. The observation is tied to the fragment's
        // lifecycle, so it stops when the fragment is destroyed.
        ScheduleViewModel scheduleViewModel = new ViewModelProvider(this).get(ScheduleViewModel.class);
        scheduleViewModel.items.observe(this, new RecentChannelObserver(this));

        GridStartTransitionTask gridStartTransitionTask = new GridStartTransitionTask(this);
        // The Handler binds to the looper of the thread running onCreate, and the task runs there
        // after 500 ms.
        new Handler().postDelayed(gridStartTransitionTask, 500);
    }

    public final class ItemClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(final Presenter.ViewHolder itemViewHolder, final Object item,
                                  final RowPresenter.ViewHolder rowViewHolder, final Row row) {

            Row listRow = (Row) row;
            // Every clicked item must be a Stream, or this cast throws.
            Stream stream = (Stream) item;

            // Start player
            ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, stream.toMap(),
                    13, true);

        }
    }

}
