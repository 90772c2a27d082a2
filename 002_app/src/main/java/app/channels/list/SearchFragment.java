/*
 * Runs a channel search and lists the results, opening SearchActivity with the tapped channel's
 * map as extras. A search can start from an ACTION_SEARCH intent in onViewCreated, from submitted
 * text or from a tapped suggestion, and every path goes through performSearch. performSearch
 * stores the text, records it as a recent suggestion and calls SearchViewModel.search. Because
 * onViewCreated runs before onActivityCreated, the view model may not exist yet at that point;
 * onActivityCreated then creates it, attaches a MainStateObserver, and searches with the stored
 * query.
 */
package app.channels.list;

import app.util.ActivityLauncher;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydavel.android.App;
import com.sydavel.android.BaseActivity;
import com.sydavel.android.R;
import com.sydavel.android.SearchActivity;
import com.sydavel.providers.MobRecentSuggestionsProvider;
import com.sydavel.views.EmptyRecyclerView;

import app.ui.list.RecyclerListFragment;
import app.viewmodel.SearchViewModel;

import java.util.HashMap;

public class SearchFragment extends RecyclerListFragment
  implements SearchView.OnSuggestionListener,
  SearchView.OnQueryTextListener,
  EmptyRecyclerView.ItemClickListener {

  public ChannelAdapter adapter;
  public SearchViewModel viewModel;

  public String query;
  public SearchView searchView;
  public boolean darkMode;

  @Override
  public void onItemClick(RecyclerView parent, int position, View view) {
    if (paused) {
      return;
    }
    HashMap<String, String> extras = adapter.getItem(position);
    ActivityLauncher.play(getActivity(), SearchActivity.class, extras);
  }

  /**
   * Null or empty text is ignored entirely. setQuery with submit false only updates the shown text
   * and does not fire onQueryTextSubmit, so this method does not call itself again. When viewModel
   * is still null, only query is stored, and onActivityCreated searches with it later.
   */
  public final void performSearch(String query) {
    if (!TextUtils.isEmpty(query)) {
      this.query = query;
      saveRecentQuery(query);
      if (searchView != null) {
        searchView.clearFocus();
        searchView.setQuery(query, false);
      }
      setListShown(false, true);
      if (viewModel != null) {
        viewModel.search(this.query);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The host must be a SearchActivity; this cast and the later ones throw ClassCastException
    // otherwise.
    BaseActivity activity = (SearchActivity) getActivity();
    if (activity != null) {
      activity.setWindowBackground(darkMode
        ? R.color.window_fragment_background
        : R.color.window_list_fragment_background);
    }

    Context context = getContext();
    if (context != null) {
      adapter = new ChannelAdapter(context, list, darkMode);
      setListAdapter(adapter);
      setListShown(false, true);
      viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
      viewModel.liveData.observe(getViewLifecycleOwner(), new MainStateObserver(this));
      // Uses the query stored by an intent-driven performSearch in onViewCreated, which could not
      // search earlier because the view model did not exist then.
      viewModel.search(query);
    }
  }

  @Override
  public void onDestroyView() {
    // Released with the view; performSearch checks for null before using it.
    searchView = null;
    if (list != null) {
      list.setOnItemClickListener(null);
      list.removeOnChildAttachStateChangeListener(list.childAttachStateListener);
    }
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setEmptyIcon(R.drawable.ic_other_search);
    setEmptyText(R.string.empty_search);

    if (darkMode) {
      setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color_dark));
      setLoadingTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color_dark));
    } else {
      setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color));
      setLoadingTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color));
    }
    if (loadingText != null) {
      loadingText.setText(R.string.searching);
    }

    LinearLayoutManager lm = new LinearLayoutManager(getActivity());
    lm.setOrientation(LinearLayoutManager.VERTICAL);

    ensureList();

    // These list listeners are removed again in onDestroyView.
    list.addOnChildAttachStateChangeListener(list.childAttachStateListener);
    list.setOnItemClickListener(this);
    list.setLayoutManager(lm);
    list.setIsLoading(true);

    Activity activity = (SearchActivity) getActivity();
    // Only a launch with ACTION_SEARCH carries a query in SearchManager.QUERY to search for
    // straight away.
    if (activity != null && Intent.ACTION_SEARCH.equals(activity.getIntent().getAction())) {
      String query = getActivity().getIntent().getStringExtra(SearchManager.QUERY);
      saveRecentQuery(query);
      performSearch(query);
    }
  }

  /**
   * Saves the query only when the search-history preference reads false, which is also its
   * default. When it reads true, nothing is recorded.
   */
  public final void saveRecentQuery(String query) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    boolean historyDisabled = prefs.getBoolean(
      "com.sydavel.android.preferences.search.history", false);
    if (!historyDisabled) {
      SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
        MobRecentSuggestionsProvider.AUTHORITY, 1);
      suggestions.saveRecentQuery(query, null);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed so that onCreateOptionsMenu is called to set up the search view.
    setHasOptionsMenu(true);

    Context context = getContext();
    if (context != null) {
      SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
      darkMode = sp.getBoolean("com.sydavel.android.preferences.display.darkmode", false);
    }
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    MenuItem searchItem = menu.findItem(R.id.action_search);
    // Expanded right away so the search field is open when the screen appears.
    searchItem.expandActionView();

    searchView = (SearchView) searchItem.getActionView();
    Activity activity = (SearchActivity) getActivity();
    if (activity != null) {
      SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
      if (searchManager != null) {
        // Takes the searchable configuration from the host activity's component, which the search
        // view uses for suggestions and submission.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
      }
      searchView.clearFocus();
      searchView.setOnSuggestionListener(this);
      searchView.setOnQueryTextListener(this);

      // Shows the intent's query in the field without submitting it; the search itself is started
      // from onViewCreated.
      if (Intent.ACTION_SEARCH.equals(activity.getIntent().getAction())) {
        String query = getActivity().getIntent().getStringExtra(SearchManager.QUERY);
        searchView.setQuery(query, false);
      }
    }
  }

  @Override
  public boolean onSuggestionSelect(int position) {
    // Returning false leaves suggestion selection to SearchView's default behaviour.
    return false;
  }

  @Override
  public boolean onSuggestionClick(int position) {
    // Reads the query column from the suggestion's cursor row. performSearch then runs the search
    // once, because setQuery does not submit.
    Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
    String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
    searchView.setQuery(query, false);
    performSearch(query);
    return true;
  }

  @Override
  public boolean onQueryTextChange(String s) {
    // Returning false lets SearchView handle typing; searches run only on submit or on a
    // suggestion click.
    return false;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    performSearch(query);
    return true;
  }
}
