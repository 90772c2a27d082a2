/*
 * Applies CategoryViewModel results to BrowseFragment. A SUCCESS resource rebuilds the category
 * row from at most MAX_CATEGORY_STREAMS maps plus a trailing "more" card. It then starts two
 * follow-up loads: a FetchCategoryListTask on the network executor, whose results reach
 * StreamsRowObserver, and ScheduleViewModel's items, watched by RecentRowObserver. ERROR shows an
 * ErrorFragment and clears the rows, while LOADING and a null resource show the progress overlay.
 * The two row observers are kept in fields so that a later SUCCESS detaches them before
 * registering new ones.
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

import app.eldabex.AppUtils;
import app.text.StringUtils;
import app.tv.model.Stream;
import app.viewmodel.CategoryListViewModel;
import app.viewmodel.FetchCategoryListTask;
import app.viewmodel.Resource;
import app.viewmodel.ScheduleViewModel;

import com.sydavel.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Primary category Observer for the state of the BrowseFragment.
 */
public final class CategoryBrowseStateObserver implements Observer {
    public final BrowseFragment fragment;

    /**
     * Kept so that a repeated SUCCESS removes the previous observer from the shared LiveData
     * instead of stacking a second one.
     */
    private StreamsRowObserver streamsRowObserver;

    private RecentRowObserver recentRowObserver;

    public CategoryBrowseStateObserver(final BrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object resourceObject) {
        final BrowseFragment browseFragment = fragment;

        // Unchecked cast: a value that is not a Resource throws ClassCastException here.
        final Resource<ArrayList<HashMap<String, String>>> resource = (Resource<ArrayList<HashMap<String, String>>>) resourceObject;
        if (resource != null) {
            // The overlay is removed for every non-null result, LOADING included, before the
            // LOADING case adds a new one.
            browseFragment.hideProgress();

            switch (resource.status) {
                case SUCCESS:
                    // Clearing drops every row, including the latest and recents rows. Those rows
                    // are added again when their new observers receive data.
                    browseFragment.rowsAdapter.clear();

                    if (resource.data != null && resource.data.size() > 0) {
                        final ArrayObjectAdapter adapter = new ArrayObjectAdapter(BrowseFragment.CARD_PRESENTER);
                        // Example: 25 maps give N = 10, producing ten stream cards followed by the
                        // "more" card; 4 maps give N = 4 and five cards.
                        final int N = Math.min(resource.data.size(), BrowseFragment.MAX_CATEGORY_STREAMS);
                        final ArrayList<Stream> items = new ArrayList<>();
                        for (int i = 0; i < N; i++) {
                            final Stream stream = new Stream();

                            final HashMap<String, String> params = resource.data.get(i);
                            stream.status = 0; // regular stream item

                            // Missing keys leave the matching field null, and the title is passed
                            // through capitalizeFully. alternateUrl is filled only when a geoblock
                            // key exists.
                            stream.id = AppUtils.hashKey(params);
                            stream.streamId = (String) params.get("_id");
                            stream.title = StringUtils.capitalizeFully((String) params.get("name"));
                            stream.imageUrl = (String) params.get("img");
                            stream.language = (String) params.get("language");
                            stream.description = (String) params.get("description");
                            stream.category = (String) params.get("category");
                            stream.alternateUrl = (params.containsKey("geoblock")) ? (String) params.get("geoblock") : null;
                            stream.setParams(params);

                            items.add(stream);
                        }

                        //Fake item at the end to view more data
                        final Stream stream = new Stream();
                        // Status 2 is the value BrowseFragment's click listener treats as "open
                        // the whole category".
                        stream.status = 2; // "more" item
                        stream.id = 88;
                        items.add(stream);

                        adapter.setItems(items, browseFragment.diffCallback);
                        // Because rowsAdapter was just cleared, this check finds no category row,
                        // and the row goes in at position 0, above the rows appended later.
                        if (browseFragment.findRowIndex(BrowseFragment.CATEGORY) < 0) {
                            final HeaderItem headerItem = new HeaderItem(0, browseFragment.getString(R.string.streamings));
                            browseFragment.rowsAdapter.add(0, new ListRow(BrowseFragment.CATEGORY, headerItem, adapter));
                        }
                    }

                    // A ViewModelProvider scoped to the same fragment returns the same instance on
                    // each call, so the LiveData observed here is the one the task posts to.
                    final CategoryListViewModel viewModel = new ViewModelProvider(browseFragment)
                            .get(CategoryListViewModel.class);
                    if (streamsRowObserver != null) {
                        viewModel.liveData.removeObserver(streamsRowObserver);
                    }
                    streamsRowObserver = new StreamsRowObserver(browseFragment);
                    viewModel.liveData.observe(browseFragment, streamsRowObserver);

                    // load the latest streams of the category in the background
                    final int categoryIndex = browseFragment.categoryIndex;
                    // The task receives the LiveData itself and runs on the networkIo executor, so
                    // its results reach streamsRowObserver rather than this observer.
                    viewModel.appExecutors.networkIo.execute(new FetchCategoryListTask(viewModel.liveData, categoryIndex));

                    // RECENTS, LATEST CHANNELS WILL BE LOADED AT SAME TIME as STREAMING channels
                    final ArrayObjectAdapter adapter = new ArrayObjectAdapter(BrowseFragment.CARD_PRESENTER);
                    final ScheduleViewModel scheduleViewModel = new ViewModelProvider(browseFragment)
                            .get(ScheduleViewModel.class);
                    if (recentRowObserver != null) {
                        scheduleViewModel.items.removeObserver(recentRowObserver);
                    }
                    recentRowObserver = new RecentRowObserver(browseFragment, adapter);
                    // If items already holds a value, LiveData delivers it to the new observer
                    // once the fragment is active, which rebuilds the recents row after the clear
                    // above.
                    scheduleViewModel.items.observe(browseFragment, recentRowObserver);

                    //hide progress bar
                    browseFragment.hideProgress();

                    //set focus on view
                    final View view = browseFragment.getView();
                    if (view != null) {
                        view.requestFocus();
                    }
                    break;

                case ERROR:
                    // Any ErrorFragment already under its tag is removed first. The new one gets
                    // resource.messageId under the "message" argument.
                    FragmentManager fragmentManager = browseFragment.getParentFragmentManager();
                    ErrorFragment oldFragment = (ErrorFragment) fragmentManager.findFragmentByTag(ErrorFragment.class.getName());
                    if (oldFragment != null) {
                        fragmentManager.beginTransaction()
                                .remove(oldFragment)
                                .commit();
                    }

                    ErrorFragment fragment = new ErrorFragment();
                    Bundle args = new Bundle();
                    args.putInt("message", resource.messageId);
                    fragment.setArguments(args);
                    fragmentManager.beginTransaction()
                            .add(R.id.fragment_container, fragment, ErrorFragment.class.getName())
                            .commit();

                    // The rows are emptied, so no stale cards stay focusable behind the error.
                    browseFragment.rowsAdapter.clear();
                    break;

                case LOADING:
                    // This is the last case, so the missing break has no effect.
                    browseFragment.showProgress();
            }
        }
        else {
            // A null resource is treated like LOADING.
            browseFragment.showProgress();
        }
    }
}
