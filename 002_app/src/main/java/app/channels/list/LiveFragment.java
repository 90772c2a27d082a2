/*
 * Shows the live channel list, which a view model loads and an observer fills into a channel
 * adapter; when ads are enabled, a native ad adapter wraps that adapter and places ads among the
 * channels. The search view filters the channel adapter as the query changes, and item clicks turn
 * list positions back into channel entries before playback starts. A handler reruns a background
 * task every three minutes; the task posts a list request and, when the parsed list is non-empty,
 * writes its size into the toolbar title. onCreate must read the dark mode preference before the
 * view is built, because onViewCreated and onActivityCreated use it to pick colours and layouts,
 * and onDestroyView removes the listeners and pending callbacks that onViewCreated set up.
 */
package app.channels.list;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.sydavel.android.App;
import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.views.EmptyRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.ads.AdManager;
import app.ads.NativeAdAdapter;
import app.ads.NativeAdLoader;
import app.config.ApiConfig;
import app.eldabex.ContentPrefs;
import app.net.HttpClient;
import app.net.RequestException;
import app.ui.list.LiveListFragment;
import app.viewmodel.LiveViewModel;
import app.util.ActivityLauncher;

/*
    Live channel list with search filtering and a periodic check for new channels.
 */
public class LiveFragment extends LiveListFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, EmptyRecyclerView.ItemClickListener
{
    public static final String TAG = LiveFragment.class.getName();

    /** Refresh every 3min */
    private static final long REFRESH_DELAY = 3 * 60 * 1000;

    /**
     * Read once in onCreate; stays false when no context is attached or the preference is unset.
     */
    public boolean darkMode;

    public SearchView searchView;

    /**
     * Last filter applied to the channel adapter, or null when none is active; the query callbacks
     * compare against it to skip redundant filtering.
     */
    public String currentQuery;

    public LiveChannelAdapter channelAdapter;
    /**
     * Stays null when ads are disabled; onItemClick and onDestroyView use that null to tell
     * whether list positions include ad slots.
     */
    public NativeAdAdapter nativeAdAdapter;
    public ScrollHideKeyboardListener scrollListener;
    /**
     * Built without a looper argument, so it posts to the looper of the thread that constructs the
     * fragment, normally the main thread.
     */
    public Handler handler = new Handler();
    public LiveViewModel viewModel;

    public Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem)
        {
            if (menuItem.getItemId() == R.id.refresh)
            {
                // Switches back to the loading state while loadLive fetches a fresh list.
                setListShown(false, true);

                if (viewModel != null)
                    viewModel.loadLive();

                if (appBar != null)
                {
                    // Lets the toolbar scroll with the content so the app bar can collapse, then
                    // collapses it with animation.
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                    params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    appBar.setExpanded(false, true);
                }

                return true;
            }
            return false;
        }
    };

    public Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // drop any pending refresh
            handler.removeCallbacksAndMessages(null);

            // The task holds the fragment only weakly, so a slow request does not keep a destroyed
            // fragment alive.
            new NewItemsCountTask(LiveFragment.this).execute();

            // reschedule the refresh
            handler.postDelayed(refreshRunnable, REFRESH_DELAY);
        }
    };

    @Override
    public boolean onQueryTextSubmit(String search)
    {
        // Empty text becomes null so that "no query" and "empty query" compare equal; submitting
        // "" with no active filter returns early.
        String filter = TextUtils.isEmpty(search) ? null : search;
        if (currentQuery == null && filter == null)
            return true;

        currentQuery = filter;
        // The raw string is passed on, so an empty submit that clears a filter hands "" rather
        // than null to the filter.
        channelAdapter.getFilter().filter(search);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String search)
    {
        String filter = TextUtils.isEmpty(search) ? null : search;
        if ((currentQuery == null) && (filter == null))
            return true; // nothing to filter

        if (currentQuery != null && currentQuery.equals(filter))
            return true; // query hasn't changed

        // Example: typing "ab" then "abc" filters twice, while a second change event carrying
        // "abc" stops at the equality check above.
        currentQuery = filter;
        channelAdapter.getFilter().filter(search);
        return true;
    }

    @Override
    public boolean onClose()
    {
        // Setting empty text fires onQueryTextChange, which resets currentQuery to null and clears
        // the filter.
        if (!TextUtils.isEmpty(searchView.getQuery()))
            searchView.setQuery(null, true);

        // Runs even when the query was already empty, so closing the search always leaves the full
        // list shown.
        channelAdapter.getFilter().filter(null);
        return true;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view)
    {
        if (paused)
            return;

        // A negative position carries no item and is ignored.
        if (position < 0)
            return;

        HashMap<String, String> channel;

        if (nativeAdAdapter != null)
        {
            /*
             * A view holding the native ad image is an ad item;
             * clicks on it are ignored.
             */
            View adView = view.findViewById(R.id.native_main_image);
            if (adView != null)
                return;

            // The position within the app adapter.
            int adjustedPos;
            // Ads occupy slots in the combined list, so the position must be translated before
            // indexing the channel adapter.
            adjustedPos = nativeAdAdapter.toAdIndex(position);

            // A negative position does not belong to a channel
            if (adjustedPos < 0)
                return;

            channel = channelAdapter.getItem(adjustedPos);
        }
        else
        {
            channel = channelAdapter.getItem(position);
        }

        // The channel's key-value map is handed to the launcher together with the dashboard
        // activity class.
        ActivityLauncher.play(getActivity(), DashBoardActivity.class, channel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The cast requires the host to be the dashboard activity; any other host throws
        // ClassCastException here.
        DashBoardActivity activity = (DashBoardActivity) getActivity();

        if (activity != null)
        {
            activity.setToolbarTitle(R.string.live);

            // Add a red dot next to the toolbar title
            Toolbar toolbar = activity.findViewById(R.id.navigation_toolbar);
            if (toolbar != null)
            {
                // The title is the first TextView child of the toolbar
                for (int i = 0; i < toolbar.getChildCount(); i++)
                {
                    View toolbarChild = toolbar.getChildAt(i);
                    if (!(toolbarChild instanceof TextView))
                        continue;

                    TextView title = (TextView) toolbarChild;
                    // The padding is in pixels and spaces the dot from the title text.
                    title.setCompoundDrawablePadding(20);
                    title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.red_circle_big, 0);
                    title.setGravity(Gravity.CENTER_VERTICAL);
                    title.setIncludeFontPadding(false);
                    // Stops at the first TextView, so only one child gets the dot.
                    break;
                }
            }

            activity.setActionBarColor(R.color.actionbar_recent);
            activity.setStatusBarColor(R.color.status_bar_recent);
            activity.setDrawerEnabled(true);
            activity.setCheckedNavItem(4);
            // The window background follows the dark mode flag read in onCreate.
            activity.setWindowBackground(darkMode ? R.color.window_fragment_background : R.color.window_list_fragment_background);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Ads are cleared before the view goes away.
        if (nativeAdAdapter != null)
            nativeAdAdapter.clearAds();

        if (list != null)
        {
            list.removeOnScrollListener(scrollListener);
            list.setOnItemClickListener(null);
            // Removes the attach listener that onViewCreated registered on this list.
            list.removeOnChildAttachStateChangeListener(list.childAttachStateListener);
        }

        scrollListener = null;

        // Cancels the scheduled refresh while the fragment has no view; onViewCreated schedules it
        // again for the next view.
        handler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Progress and loading text colours follow the dark mode flag.
        if (darkMode)
        {
            setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color_dark));
            if (loadingText != null)
                loadingText.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color_dark));
        }
        else
        {
            setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color));
            if (loadingText != null)
                loadingText.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color));
        }

        if (loadingText != null)
            loadingText.setText(R.string.loading);

        if (toolbar != null)
            toolbar.inflateMenu(R.menu.actionbar_menu_live);

        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // ensureList has to run before the list is configured below.
        ensureList();

        list = list;
        scrollListener = new ScrollHideKeyboardListener();
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(layoutManager);
        list.setIsLoading(true);
        list.addOnScrollListener(scrollListener);
        list.addOnChildAttachStateChangeListener(list.childAttachStateListener);

        list.setOnItemClickListener(this);

        if (emptyText != null)
            emptyText.setText(R.string.empty_list_live);

        final AdManager adManager = AdManager.getInstance();

        Context context = getContext();
        if (context != null)
        {
            // Adapters are created only when a context is attached; without one the list gets no
            // adapter.
            channelAdapter = new LiveChannelAdapter(context, list, darkMode);
            // When ads are enabled, the ad adapter wraps the channel adapter and becomes the list
            // adapter, so list positions count ad slots as well as channels.
            if (adManager.adsEnabled)
            {
                NativeAdLoader nativeAdLoader = new NativeAdLoader(getActivity());

                NativeAdAdapter.AdAdapterBuilder adAdapterBuilder = NativeAdAdapter.AdAdapterBuilder
                    .create(channelAdapter, nativeAdLoader);
                // Ads are set to start at position 2 and repeat every 8 items, with the layout
                // chosen according to darkTheme.
                adAdapterBuilder.config.interval = 8;
                adAdapterBuilder.config.firstAdPosition = 2;
                adAdapterBuilder.config.darkTheme = darkMode;
                adAdapterBuilder.config.layoutRes = R.layout.native_ad_live_list_item;
                adAdapterBuilder.config.darkLayoutRes = R.layout.native_ad_live_list_item_dark;
                nativeAdAdapter = new NativeAdAdapter(adAdapterBuilder.config, null);
                setListAdapter(nativeAdAdapter);
            }
            else
            {
                setListAdapter(channelAdapter);
            }
        }

        setListShown(false, true);

        // The provider is scoped to the fragment, so the view model outlives view recreation,
        // while the observer is bound to the view lifecycle and stops when the view is destroyed.
        viewModel = new ViewModelProvider(this).get(LiveViewModel.class);
        viewModel.liveData.observe(
            getViewLifecycleOwner(), new ChannelStateObserver(this) );
        // Starts the first load; later loads come from the refresh menu item.
        viewModel.loadLive();

        // Periodically update live list
        handler.postDelayed(refreshRunnable, REFRESH_DELAY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Falls back to light mode when the preference is missing.
            darkMode = prefs.getBoolean("com.sydavel.android.preferences.display.darkmode", false);
        }
    }

    /**
     * Hooks the search view of the options menu up to this fragment.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The action view must be an androidx SearchView, or this cast throws.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // With no suggestions adapter and no searchable info, searching stays local and goes only
        // through this fragment's listeners.
        searchView.setSuggestionsAdapter(null);
        searchView.setSearchableInfo(null);

        super.onCreateOptionsMenu(menu, inflater);
    }

    public static final class NewItemsCountTask extends AsyncTask
    {
        /**
         * Lets the fragment be collected while the request is in flight; onPostExecute checks for
         * that.
         */
        public final WeakReference<LiveFragment> fragmentRef;

        @Override
        public Object doInBackground(Object... params)
        {
            ContentPrefs parser = new ContentPrefs();
            HashMap<String, String> hashMap = new HashMap<>();
            // The request carries data=live as its only parameter.
            hashMap.put("data", "live");

            ArrayList<HashMap<String, String>> channels = null;

            try
            {
                HttpClient client = HttpClient.createWithToken();
                String url = new String(ApiConfig.listEndpoint);
                channels = parser.parseList(client.performPost(url, hashMap).body);
            }
            catch (RequestException e)
            {
                // no count when the request fails
            }

            // Returns the list size boxed as an Integer, or null when the request failed or
            // parsing produced null.
            return channels != null ? channels.size() : null;
        }

        @Override
        public void onPostExecute(Object channelCount)
        {
            super.onPostExecute(channelCount);

            final LiveFragment fragment = fragmentRef.get();
            if (fragment == null || channelCount == null)
                return;

            Integer count = (Integer) channelCount;
            // A result that arrives after the fragment is detached, or a count of zero, leaves the
            // title unchanged.
            if (!fragment.isAdded() || count <= 0)
                return;

            String newItems = fragment.getString(R.string.live_new_data);
            // The resource string is used as a format pattern; a count of 12 fills its placeholder
            // with 12.
            newItems = String.format(newItems, count);

            if (fragment.toolbar != null)
                fragment.toolbar.setTitle(newItems);

            // The app bar is expanded so the updated title is visible.
            if (fragment.appBar != null)
                fragment.appBar.setExpanded(true, true);
        }

        public NewItemsCountTask(LiveFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }
    }

    public final class ScrollHideKeyboardListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
        {

        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
        {
            // Any non-idle state, dragging or settling, triggers hiding the keyboard.
            if (newState != RecyclerView.SCROLL_STATE_IDLE)
            {
                final Activity activity = getActivity();
                if (activity == null)
                    return;

                final View focusedView = activity.getCurrentFocus();
                if (focusedView == null)
                    return;

                /*
                    Hide the soft keyboard once the list starts scrolling.
                 */
                focusedView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Uses the window token of the view that had focus when scrolling began.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                });
            }
        }
    }
}
