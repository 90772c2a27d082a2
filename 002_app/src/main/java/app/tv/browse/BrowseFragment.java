/*
 * Builds a leanback browse screen for one category. onCreate registers CategoryBrowseStateObserver
 * on CategoryViewModel before asking it to load the category. The observers then fill rowsAdapter
 * with up to three ListRows, told apart by the ids CATEGORY, LATEST_STREAMS and RECENTS, and use
 * findRowIndex so each row is added only once. A ProgressFragment overlay sits in the parent's
 * fragment_container while data loads. Card clicks either start playback or swap in a full
 * category grid.
 */
package app.tv.browse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.lifecycle.ViewModelProvider;

import app.tv.model.Stream;
import app.tv.model.StreamPresenter;
import app.viewmodel.CategoryViewModel;

import com.sydavel.android.R;
import com.sydavel.tv.StreamsActivity;
import com.sydavel.tv.playback.PlayerOverlayActivity;
import app.util.ActivityLauncher;

public class BrowseFragment extends BrowseSupportFragment {
    public static final String TAG = BrowseFragment.class.getName();
    //Row ids
    public static final int RECENTS = 2;
    public static final int LATEST_STREAMS = 1;
    public static final int CATEGORY = 0;
    /**
     * One presenter instance is shared by every card row the observers build for this screen.
     */
    public static final StreamPresenter CARD_PRESENTER = new StreamPresenter();
    /**
     * Caps the category row at 10 stream cards. CategoryBrowseStateObserver appends one "more"
     * card after them, so that row holds at most 11 cards.
     */
    static final int MAX_CATEGORY_STREAMS = 10;
    /**
     * Only the first 25 recent entries are examined by RecentRowObserver, before its category
     * filter runs.
     */
    static final int MAX_RECENT_CHANNELS = 25;

    public ArrayObjectAdapter rowsAdapter;

    public CategoryViewModel viewModel;
    public ItemDiffCallback diffCallback;
    /**
     * Index into the categories string array, used for the title and passed on to loadCategory,
     * launches and the grid. It must be inside that array's bounds before onCreate runs, or the
     * title lookup throws.
     */
    public int categoryIndex;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getStringArray(R.array.categories)[categoryIndex]);
        diffCallback = new ItemDiffCallback();

        final ListRowPresenter presenter = new ListRowPresenter();
        rowsAdapter = new ArrayObjectAdapter(presenter);

        //show progress bar while loading data, then fade out once data shown
        viewModel = new ViewModelProvider(this).get(CategoryViewModel.class);
        // Observing before loadCategory makes sure the first result reaches CategoryBrowseStateObserver.
        viewModel.liveData.observe(this, new CategoryBrowseStateObserver(this));

        viewModel.loadCategory(categoryIndex);

        // The Handler binds to the looper of the thread running onCreate, so the entrance
        // transition starts on that thread 500 ms later.
        new Handler().postDelayed(new EntranceTransitionRunnable(this), 500);

        setHeadersState(BrowseSupportFragment.HEADERS_DISABLED);
        setAdapter(rowsAdapter);
        final View view = getView(); //set focus
        if (view != null) {
            view.requestFocus();
        }
        setOnItemViewClickedListener(new ItemClickListener());
        // The overlay added here is removed by hideProgress when the first non-null resource
        // reaches CategoryBrowseStateObserver.
        showProgress();

    }

    /**
     * Scans the rows in order and returns the position of the first ListRow whose id matches, or
     * -1 if none does. Every item in rowsAdapter must be a ListRow, or the cast throws. Example:
     * with rows [CATEGORY, LATEST_STREAMS], findRowIndex(1) returns 1 and findRowIndex(RECENTS)
     * returns -1.
     */
    public final int findRowIndex(final int id) {
        for (int i = 0; i < rowsAdapter.size(); i++) {
            final ListRow currentRow = (ListRow) rowsAdapter.get(i);
            if (currentRow.getId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Finds the overlay by its class-name tag in the parent fragment manager; does nothing if no
     * such fragment is found.
     */
    public final void hideProgress() {
        FragmentManager fm = getParentFragmentManager();
        ProgressFragment oldFragment = (ProgressFragment) fm.findFragmentByTag(ProgressFragment.class.getName());
        if (oldFragment != null) {
            fm.beginTransaction()
                    .remove(oldFragment)
                    .commit();
        }
    }

    /**
     * Removes any earlier overlay under the same tag, then adds a new one into fragment_container
     * under that tag so hideProgress can find it. Both transactions use commit, so they run
     * asynchronously.
     */
    public final void showProgress() {
        FragmentManager fm = getParentFragmentManager();
        ProgressFragment oldFragment = (ProgressFragment) fm.findFragmentByTag(ProgressFragment.class.getName());
        if (oldFragment != null) {
            fm.beginTransaction()
                    .remove(oldFragment)
                    .commit();
        }

        ProgressFragment fragment = new ProgressFragment();
        fm.beginTransaction()
                .add(R.id.fragment_container, fragment, ProgressFragment.class.getName())
                .commit();
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // Only a StreamsActivity host is switched into grid mode; any other host is left
        // untouched.
        if (context instanceof StreamsActivity) {
            ((StreamsActivity) context).setGridMode(true);
        }
    }

    /**
     * The action depends on the Stream's status: 0 plays the stream and 2 opens the whole
     * category. Other status values and items that are not Streams do nothing.
     */
    public final class ItemClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(final Presenter.ViewHolder itemViewHolder, final Object item,
                                  final RowPresenter.ViewHolder rowViewHolder, final Row row) {
            Row listRow = (Row) row;
            if (item instanceof Stream) { //CARD_PRESENTER
                final Stream stream = (Stream) item;
                // Regular cards pass the stream's map and this screen's category index to
                // PlayerOverlayActivity.
                if (stream.status == 0) {
                    // regular stream item: start player
                    ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, stream.toMap(),
                            categoryIndex, true);
                } else if (stream.status == 2) {
                    // "more" item: open the whole category
                    final StreamsActivity streamsActivity = (StreamsActivity) getActivity();
                    // getActivity is null once the fragment is detached, and in that case the
                    // click is dropped.
                    if (streamsActivity != null) {
                        // Replaces this fragment in fragment_container with a grid for the same
                        // category. No back stack entry is added.
                        final CategoryGridFragment oldFragment = CategoryGridFragment.newInstance(categoryIndex);
                        streamsActivity.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, oldFragment, CategoryGridFragment.class.getName())
                                .commit();
                    }
                }
            }
        }
    }
}
