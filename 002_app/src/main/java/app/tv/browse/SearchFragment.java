/*
 * Runs a leanback search screen for streams. Each text change clears the results and, for
 * non-empty text, restarts a 250 ms delayed SearchTask, so only the last change in a burst reaches
 * SearchViewModel. The view model and its SearchResultsObserver are created on the first search.
 * That observer puts one results row, backed by itemsAdapter, into resultsAdapter, which this
 * fragment gives leanback as the result provider. Without RECORD_AUDIO, voice input starts the
 * system recognizer activity with request code 16, whose result comes back through
 * onActivityResult. onPause drops any pending search.
 */
package app.tv.browse;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.lifecycle.ViewModelProvider;

import app.tv.model.Stream;
import app.tv.model.StreamPresenter;
import app.viewmodel.SearchViewModel;

import com.sydavel.android.R;
import com.sydavel.tv.playback.PlayerOverlayActivity;
import app.util.ActivityLauncher;

/**
 * Fragment to search streams
 */
public class SearchFragment extends SearchSupportFragment
        implements SearchSupportFragment.SearchResultProvider {
    public static final String TAG = SearchFragment.class.getName();

    /**
     * Holds at most one ListRow at a time, since the observer clears it before each add.
     */
    public ArrayObjectAdapter resultsAdapter;
    /**
     * Reused across searches and updated through diffCallback, so a new result list is applied as
     * a diff against the previous cards.
     */
    public ArrayObjectAdapter itemsAdapter;
    /**
     * Format string that receives the searched query when the results header is built.
     */
    public String resultsTitle;

    /**
     * The query most recently handed to the view model. It is set by SearchTask and read by the
     * observer for the header.
     */
    public String query;
    public SearchTask searchTask;

    public SearchViewModel viewModel;

    /**
     * Created during field initialization, so it binds to the looper of the thread that constructs
     * the fragment.
     */
    public Handler handler = new Handler();
    public ItemDiffCallback diffCallback;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 16 is the request code used by recognizeSpeech below.
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                // Passing true submits the recognized text as well as filling it into the search
                // box.
                setSearchQuery(data, true);
            } else if (resultsAdapter.size() <= 0) {
                View view = getView();
                if (view != null) {
                    View speechOrbView = view.findViewById(R.id.lb_search_bar_speech_orb);
                    speechOrbView.requestFocus();
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // adapters ========================================================================
        itemsAdapter = new ArrayObjectAdapter(new StreamPresenter());
        diffCallback = new ItemDiffCallback();

        final ListRowPresenter presenter = new ListRowPresenter();
        resultsAdapter = new ArrayObjectAdapter(presenter);

        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemClickListener());

        searchTask = new SearchTask();

        // setUp UI ========================================================================
        // read strings
        resultsTitle = getString(R.string.search_results);

        // voice lookup
        final Context context = getActivity();
        // Stays false when the fragment has no activity yet, so the recognizer callback is
        // installed in that case too.
        boolean recordAudioPermission = false;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();
            int perm = pm.checkPermission(Manifest.permission.RECORD_AUDIO, pkgName);
            recordAudioPermission = perm == PackageManager.PERMISSION_GRANTED;
        }
        if (!recordAudioPermission) {
            // Without audio permission, fall back to the system speech recognizer activity
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        // If no activity can handle the recognizer intent, the exception is
                        // swallowed and nothing visible happens.
                        startActivityForResult(getRecognizerIntent(), 16);
                    } catch (final ActivityNotFoundException e) {
                        // no speech recognizer available
                    }
                }
            });
        }

    }

    @Override
    public boolean onQueryTextChange(final String newQuery) {
        // Clear old adapter data
        resultsAdapter.clear();

        if (!TextUtils.isEmpty(newQuery)) {
            searchTask.query = newQuery;

            // debounce: restart the delayed search on every change
            handler.removeCallbacks(searchTask);
            handler.postDelayed(searchTask, 250);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String newQuery) {
        // Returning false leaves submit handling to the framework; searches here are driven only
        // by onQueryTextChange.
        return false;
    }

    public final void hideProgress() {
        FragmentManager fragmentManager = getParentFragmentManager();
        ProgressFragment oldFragment = (ProgressFragment) fragmentManager.findFragmentByTag(ProgressFragment.class.getName());
        if (oldFragment != null) {
            fragmentManager.beginTransaction()
                    .remove(oldFragment)
                    .commit();
        }
    }

    public final void showError() {
        // switch UI
        FragmentManager fragmentManager = getParentFragmentManager();
        ProgressFragment oldFragment = (ProgressFragment) fragmentManager.findFragmentByTag(ProgressFragment.class.getName());
        if (oldFragment != null) {
            fragmentManager.beginTransaction()
                    .remove(oldFragment)
                    .commit();
        }

        ProgressFragment fragment = new ProgressFragment();
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment, ProgressFragment.class.getName())
                .commit();
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        // Leanback reads this adapter to display the result rows.
        return resultsAdapter;
    }

    @Override
    public void onPause() {
        // A null token removes every pending callback and message, so a queued SearchTask does not
        // run after the fragment pauses.
        handler.removeCallbacksAndMessages(null);

        super.onPause();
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
                    577, true);

        }
    }

    /**
     * A single instance is reused for every search. query is volatile because onQueryTextChange
     * writes it and run reads it.
     */
    public class SearchTask implements Runnable {
        public volatile String query;

        @Override
        public void run() {

            // Skips empty text, the literal "nil", and runs after the fragment has been detached.
            if (TextUtils.isEmpty(query) || query.equals("nil") || !isAdded()) {
                return;
            }

            // The query is copied to the fragment before searching, so the results header formats
            // with the text that was actually searched.
            SearchFragment.this.query = query; // use parent query

            if (viewModel != null) {
                viewModel.search(query);
            } else {
                // bind ViewModels
                viewModel = new ViewModelProvider(SearchFragment.this)
                        .get(SearchViewModel.class);

                viewModel.liveData.observe(SearchFragment.this, new SearchResultsObserver(SearchFragment.this));

                viewModel.search(SearchFragment.this.query);
            }
        }
    }
}
