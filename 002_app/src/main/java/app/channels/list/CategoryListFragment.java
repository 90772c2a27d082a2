/*
 * Shows the channels of one category, picked by categoryIndex, in a recycler list, and colours the
 * status bar, action bar and toolbar from resource arrays indexed by that same value. onCreate
 * reads the dark-mode preference, so onViewCreated and onActivityCreated can then choose themed
 * colours and layouts. onViewCreated sets up the list and the toolbar menu. onActivityCreated
 * builds the ChannelAdapter, wraps it in a NativeAdAdapter when ads are enabled, and asks the
 * CategoryViewModel to load the category for a SecondaryStateObserver. Search text filters the
 * adapter, and onDestroyView removes the listeners that the view setup added.
 */
package app.channels.list;

import app.util.ActivityLauncher;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydavel.android.App;
import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.views.EmptyRecyclerView;

import app.ads.AdManager;
import app.ads.NativeAdAdapter;
import app.ads.NativeAdLoader;
import app.ui.dialog.LanguagesDialog;
import app.ui.list.ToolbarListFragment;
import app.viewmodel.CategoryViewModel;

import java.util.HashMap;

public class CategoryListFragment extends ToolbarListFragment
  implements SearchView.OnQueryTextListener,
  SearchView.OnCloseListener,
  EmptyRecyclerView.ItemClickListener {
  public static final String TAG = CategoryListFragment.class.getName();

  public NativeAdAdapter nativeAdAdapter;
  public ChannelAdapter adapter;
  public CategoryViewModel viewModel;

  /**
   * Index into the categories string array and both colour arrays, so it must be set before
   * onActivityCreated and lie within their bounds; categories[categoryIndex] throws otherwise.
   */
  public int categoryIndex;
  /**
   * Last constraint applied to the adapter's filter, or null when none is active; both query
   * callbacks turn empty text into null before comparing with it.
   */
  public String query;
  public SearchView searchView;
  public boolean darkMode;

  /**
   * Created fresh for each view in onViewCreated, then detached and set to null in onDestroyView.
   */
  public KeyboardHidingScrollListener scrollListener;

  /**
   * The languages dialog opens only while the fragment is resumed, and only if no fragment with
   * the dialog's tag exists yet, so repeated taps do not stack dialogs. Every item click is
   * reported as handled because it returns true.
   */
  public Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      if (item.getItemId() == R.id.action_languages && isResumed()) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
          FragmentManager fm = activity.getSupportFragmentManager();
          if (fm.findFragmentByTag(LanguagesDialog.class.getName()) == null) {
            LanguagesDialog dialog = new LanguagesDialog();
            dialog.show(fm, LanguagesDialog.class.getName());
          }
        }
      }
      return true;
    }
  };

  @Override
  public void onItemClick(RecyclerView parent, int position, View view) {
    // Clicks while paused, and rows with a negative adapter position, are ignored.
    if (paused || position < 0) {
      return;
    }
    HashMap<String, String> extras;
    if (nativeAdAdapter != null) {
      // do not process ads
      if (view.findViewById(R.id.native_main_image) != null) {
        return;
      }
      // With ads, the tapped position counts ad rows too, so toAdIndex turns it into the index
      // that is passed to adapter.getItem; a negative result means there is no channel to open.
      int channelPosition = nativeAdAdapter.toAdIndex(position);
      if (channelPosition < 0) {
        return;
      }
      extras = adapter.getItem(channelPosition);
    } else {
      extras = adapter.getItem(position);
    }
    ActivityLauncher.play(getActivity(), DashBoardActivity.class, extras);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);

    // Both colour arrays are read by categoryIndex. getResourceId falls back to 0 when an entry
    // holds no resource.
    TypedArray statusColors = getResources().obtainTypedArray(R.array.categories_status_bar_colors);
    TypedArray headerBgColors = getResources().obtainTypedArray(R.array.categories_action_bar_colors);
    String[] categories = getResources().getStringArray(R.array.categories);

    DashBoardActivity activity = (DashBoardActivity) getActivity();
    if (activity != null) {
      ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle("");
      }

      activity.setStatusBarColor(statusColors.getResourceId(categoryIndex, 0));
      activity.setActionBarColor(headerBgColors.getResourceId(categoryIndex, 0));
      activity.setDrawerEnabled(false);
      activity.setWindowBackground(darkMode
        ? R.color.window_fragment_background
        : R.color.window_list_fragment_background);
    }

    int categoryColor = headerBgColors.getResourceId(categoryIndex, 0);
    if (toolbar != null) {
      toolbar.setBackgroundResource(categoryColor);
    }
    String label = categories[categoryIndex];

    if (toolbar != null) {
      toolbar.setTitle(label);
    }

    // Recycled only after every read, including the second read of headerBgColors for the toolbar,
    // because a TypedArray must not be used after recycle.
    headerBgColors.recycle();
    statusColors.recycle();

    Context context = getContext();
    AdManager adManager = AdManager.getInstance();
    if (context != null) {
      // The adapter shares list with the fragment. When ads are on, the list shows the wrapping
      // NativeAdAdapter instead, configured with firstAdPosition 2 and interval 8, and using the
      // dark ad layout when darkMode is set.
      adapter = new ChannelAdapter(context, list, darkMode);
      if (adManager.adsEnabled) {
        NativeAdLoader adLoader = new NativeAdLoader(getActivity());
        NativeAdAdapter.AdAdapterBuilder adAdapterBuilder =
          NativeAdAdapter.AdAdapterBuilder.create(adapter, adLoader);
        adAdapterBuilder.config.interval = 8;
        adAdapterBuilder.config.firstAdPosition = 2;
        adAdapterBuilder.config.darkTheme = darkMode;
        adAdapterBuilder.config.layoutRes = R.layout.native_ad_list_item;
        adAdapterBuilder.config.darkLayoutRes = R.layout.native_ad_list_item_dark;
        nativeAdAdapter = new NativeAdAdapter(adAdapterBuilder.config, null);
        setListAdapter(nativeAdAdapter);
      } else {
        setListAdapter(adapter);
        if (nativeAdAdapter != null) {
          nativeAdAdapter.clearAds();
          nativeAdAdapter = null;
        }
      }
      // The list starts in the not-shown state until the observer delivers the loaded category.
      setListShown(false, true);
      // ViewModelProvider(this) scopes the view model to the fragment, so it survives
      // configuration changes. The observer is bound to the view lifecycle and is removed together
      // with the view.
      viewModel = new ViewModelProvider(this).get(CategoryViewModel.class);
      viewModel.liveData.observe(getViewLifecycleOwner(), new SecondaryStateObserver(this));
      viewModel.loadCategory(categoryIndex);
    }
  }

  @Override
  public void onDestroyView() {
    // Ads are cleared, and the listeners added in onViewCreated are removed, so the old list keeps
    // no reference to this fragment's listeners.
    if (nativeAdAdapter != null) {
      nativeAdAdapter.clearAds();
    }
    if (list != null) {
      list.removeOnScrollListener(scrollListener);
      list.setOnItemClickListener(null);
      list.removeOnChildAttachStateChangeListener(list.childAttachStateListener);
    }
    scrollListener = null;
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (darkMode) {
      setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color_dark));
      setLoadingTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color_dark));
    } else {
      setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color));
      setLoadingTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color));
    }
    if (loadingText != null) {
      loadingText.setText(R.string.loading);
    }

    // ensureList runs before any use of list below.
    ensureList();

    list = (EmptyRecyclerView) list;

    scrollListener = new KeyboardHidingScrollListener(getActivity());
    LinearLayoutManager lm;
    // Phones get a single-column list, while other devices get a grid whose column count comes
    // from resources. GridLayoutManager extends LinearLayoutManager, so one variable can hold
    // either.
    if (getResources().getBoolean(R.bool.is_phone)) {
      lm = new LinearLayoutManager(getContext());
    } else {
      int columns = getResources().getInteger(R.integer.gridview_streams_items);
      lm = new GridLayoutManager(getActivity(), columns);
    }
    lm.setOrientation(LinearLayoutManager.VERTICAL);
    list.setLayoutManager(lm);
    list.setIsLoading(true);
    list.addOnChildAttachStateChangeListener(list.childAttachStateListener);
    list.setOnItemClickListener(this);
    list.addOnScrollListener(scrollListener);

    // Unlike onActivityCreated, this requires toolbar to be non-null here.
    toolbar.inflateMenu(R.menu.actionbar_menu_sub_listactivity);
    toolbar.setOnMenuItemClickListener(menuListener);

    setEmptyText(R.string.empty_list);
  }

  @Override
  public boolean onClose() {
    // Clearing the text also reaches onQueryTextChange. The explicit null filter and the query
    // reset then leave no constraint either way. Returning true tells SearchView that this
    // listener has handled the close itself.
    if (!TextUtils.isEmpty(searchView.getQuery())) {
      searchView.setQuery(null, true);
    }
    adapter.getFilter().filter(null);
    query = null;
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Context context = getContext();
    if (context != null) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      // Read in onCreate so the flag is set before the view, colours and adapter are built.
      darkMode = sp.getBoolean("com.sydavel.android.preferences.display.darkmode", false);
    }
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull final MenuInflater inflater) {
    MenuItem searchItem = menu.findItem(R.id.action_search);
    // The menu must contain the search item. Suggestions and searchable info are removed, so the
    // view only filters locally through this fragment's listeners.
    searchView = (SearchView) searchItem.getActionView();
    searchView.setOnQueryTextListener(this);
    searchView.setOnCloseListener(this);
    searchView.setSuggestionsAdapter(null);
    searchView.setSearchableInfo(null);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Empty or null text becomes a null constraint. For example, with query "news", typing "news"
    // again returns early, while clearing the field sets query to null and passes the empty text
    // on to the filter.
    String constraint = !TextUtils.isEmpty(newText) ? newText : null;
    if (query == null && constraint == null) {
      return true;
    }
    if (query != null) {
      if (query.equals(constraint)) {
        return true;
      }
    }
    query = constraint;
    adapter.getFilter().filter(newText);

    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Unlike onQueryTextChange, a submit equal to the current query still filters again; the only
    // case skipped is when both the old and new constraints are null.
    String constraint = !TextUtils.isEmpty(query) ? query : null;
    if (this.query == null && constraint == null) {
      return true;
    }
    this.query = constraint;
    adapter.getFilter().filter(query);
    return true;
  }
}
