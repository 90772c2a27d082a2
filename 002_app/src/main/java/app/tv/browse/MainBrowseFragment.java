/*
 * Builds the TV home screen as a stack of horizontal rows and sends each click to the matching
 * screen. onCreate fills a categories row at the top and a settings row at the end from resource
 * arrays. onActivityCreated then sets up live, favorites, recents and downloads adapters, and
 * hands each one, with its header, to an observer of its own ViewModel. Between onResume and
 * onStop a handler reloads the live data every three minutes. Rows are looked up by ListRow id,
 * and a settings screen that returns result code 100 closes the host activity.
 */
package app.tv.browse;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.tv.ListsActivity;
import com.sydavel.tv.SettingsActivity;
import com.sydavel.tv.StreamsActivity;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import java.util.HashMap;
import java.util.List;

import app.eldabex.AppUtils;
import app.tv.model.Category;
import app.tv.model.CategoryPresenter;
import app.tv.model.Download;
import app.tv.model.DownloadPresenter;
import app.tv.model.Favorite;
import app.tv.model.FavoritePresenter;
import app.tv.model.Live;
import app.tv.model.LivePresenter;
import app.tv.model.RecentItem;
import app.tv.model.RecentPresenter;
import app.tv.model.Setting;
import app.tv.model.SettingPresenter;
import app.viewmodel.FavoritesViewModel;
import app.viewmodel.HistoryViewModel;
import app.viewmodel.LiveViewModel;
import app.viewmodel.ScheduleViewModel;
import app.util.ActivityLauncher;

public class MainBrowseFragment extends BrowseSupportFragment {

    public final static String TAG = MainBrowseFragment.class.getName();
    public ArrayObjectAdapter rowsAdapter;
    public LiveViewModel liveViewModel;
    public ItemDiffCallback diffCallback;
    /**
     * Shared by refreshRunnable, onResume and onStop; it is created on the thread that constructs
     * the fragment, so its callbacks run on that thread's looper.
     */
    public Handler handler = new Handler();
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing every pending callback first keeps at most one copy of this runnable
            // queued, even if onResume posted another copy while one was still waiting.
            handler.removeCallbacksAndMessages(null);
            if(liveViewModel != null) liveViewModel.loadLive();
            // 180000 ms is three minutes, so loads happen at resume and then at 3, 6 and 9
            // minutes, continuing until onStop clears the queue.
            handler.postDelayed(this, 180000);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every HeaderItem here uses id 0; rows are told apart by the ListRow id that
        // removeRowById and indexOfRowById search for.
        HeaderItem liveHeader = new HeaderItem(0L, getString(R.string.live));
        LivePresenter livePresenter = new LivePresenter();
        ArrayObjectAdapter liveAdapter = new ArrayObjectAdapter(livePresenter);
        liveViewModel = new ViewModelProvider(this).get(LiveViewModel.class);
        // Each observer receives this fragment, its adapter and its header; this method does not
        // add these rows to rowsAdapter itself.
        final Observer liveDataObserver = new CategoryRowObserver(this, liveAdapter, liveHeader);
        // Observing with the view lifecycle owner detaches these observers when the view is
        // destroyed, so a recreated view does not keep old subscriptions.
        liveViewModel.liveData.observe(getViewLifecycleOwner(), liveDataObserver);
        // Only the live data is loaded explicitly; the other three view models are only observed,
        // and live is also reloaded by refreshRunnable.
        liveViewModel.loadLive();

        HeaderItem favoriteHeader = new HeaderItem(0L, getString(R.string.favorites));
        FavoritePresenter favoritePresenter = new FavoritePresenter();
        ArrayObjectAdapter favoriteAdapter = new ArrayObjectAdapter(favoritePresenter);
        FavoritesViewModel favoritesViewModel = new ViewModelProvider(this).get(FavoritesViewModel.class);
        final Observer favoriteDataObserver = new ChannelListRowObserver(this, favoriteAdapter, favoriteHeader);
        favoritesViewModel.items.observe(getViewLifecycleOwner(), favoriteDataObserver);

        HeaderItem recentHeader = new HeaderItem(0L, getString(R.string.recents));
        RecentPresenter recentPresenter = new RecentPresenter();
        ArrayObjectAdapter recentAdapter = new ArrayObjectAdapter(recentPresenter);
        ScheduleViewModel scheduleViewModel = new ViewModelProvider(this).get(ScheduleViewModel.class);
        final Observer scheduleDataObserver = new MainRowObserver(this, recentAdapter, recentHeader);
        scheduleViewModel.items.observe(getViewLifecycleOwner(), scheduleDataObserver);

        HeaderItem downloadHeader = new HeaderItem(0L, getString(R.string.downloads));
        DownloadPresenter downloadPresenter = new DownloadPresenter();
        ArrayObjectAdapter downloadAdapter = new ArrayObjectAdapter(downloadPresenter);
        HistoryViewModel historyViewModel = new ViewModelProvider(this).get(HistoryViewModel.class);
        final Observer historyDataObserver = new HistoryRowObserver(this, downloadAdapter, downloadHeader);
        historyViewModel.items.observe(getViewLifecycleOwner(), historyDataObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBadgeDrawable(ContextCompat.getDrawable(App.getAppContext(), R.drawable.tv_badge));
        // With headers disabled, the rows are shown without the side list of headers.
        setHeadersState(BrowseSupportFragment.HEADERS_DISABLED);
        diffCallback = new ItemDiffCallback();
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rowsAdapter);
        setOnItemViewClickedListener(new ItemClickListener());
        String[] categories = getResources().getStringArray(R.array.categories);
        TypedArray actionBarColors = getResources().obtainTypedArray(R.array.categories_action_bar_colors);
        TypedArray categoryIcons = getResources().obtainTypedArray(R.array.categories_icons);
        int i, count = categories.length;
        HeaderItem categoriesHeader = new HeaderItem(0L, getString(R.string.categories));

        ArrayObjectAdapter categoriesAdapter = new ArrayObjectAdapter(new CategoryPresenter());
        // The three arrays are read in parallel by position, so entry i of the names, icons and
        // colors must describe the same category; a missing entry gives 0 as its resource id.
        for (i = 0; i < count; i++) {
            Category category = new Category();
            // The id is the position in the categories array, and StreamsActivity receives it as
            // "_id" when the tile is clicked.
            category.id = i;
            category.title = categories[i].toUpperCase();
            category.iconRes = categoryIcons.getResourceId(i, 0);
            category.backgroundRes = actionBarColors.getResourceId(i, 0);
            categoriesAdapter.add(category);
        }

        // The categories row goes in first, at position 0, with ListRow id 1.
        rowsAdapter.add(0, new ListRow(1L, categoriesHeader, categoriesAdapter));
        // Both TypedArrays are recycled only after the loop, because a recycled TypedArray must
        // not be read again.
        actionBarColors.recycle();
        categoryIcons.recycle();

        String[] settings = getResources().getStringArray(R.array.settings_names);
        TypedArray settingsIcons = getResources().obtainTypedArray(R.array.settings_icons);
        count = settings.length;
        HeaderItem settingsHeader = new HeaderItem(0L, getString(R.string.settings));

        ArrayObjectAdapter settingsAdapter = new ArrayObjectAdapter(new SettingPresenter());
        for (i = 0; i < count; i++) {
            Setting setting = new Setting();
            setting.id = i;
            setting.title = settings[i].toUpperCase();
            setting.iconRes = settingsIcons.getResourceId(i, 0);
            settingsAdapter.add(setting);
        }

        // Appended at the current end of the adapter with ListRow id 6.
        rowsAdapter.add(rowsAdapter.size(), new ListRow(6L, settingsHeader, settingsAdapter));
        settingsIcons.recycle();
    }
    
    public final void removeRowById(int id) {
        for (int i = 0; i < rowsAdapter.size(); i++) {
            // Each row is cast to ListRow, so every row in rowsAdapter must be a ListRow.
            ListRow row = (ListRow) rowsAdapter.get(i);
            if(row.getId() == id) {
                rowsAdapter.remove(row);
                // Only the first row with this id is removed, and the break stops the loop over an
                // adapter that has just shrunk. Example: with rows of ids 1 and 6,
                // removeRowById(6) removes the second row and leaves size 1.
                break;
            }
        }
    }
    
    public final int indexOfRowById(int id) {
        for (int i = 0; i < rowsAdapter.size(); i++) {
            ListRow row = (ListRow) rowsAdapter.get(i);
            if(row.getId() == id) return i;
        }
        // -1 means no row has the id; right after onCreate, indexOfRowById(1) returns 0 and
        // indexOfRowById(6) returns 1.
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 291 is the request code used when a Setting is clicked; results for 275 and 147 get no
        // handling here beyond the superclass call.
        if(requestCode == 291 && resultCode == 100) {
            Activity act = getActivity();
            if(act != null) act.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A zero delay queues the first live reload just after resuming, instead of running it
        // inline.
        handler.postDelayed(refreshRunnable, 0);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Removes the refresh loop and any other pending messages on this handler, so no reload
        // runs while the fragment is stopped.
        handler.removeCallbacksAndMessages(null);
    }

    /* On item click listener */

    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            Row _row = row;
            HashMap<String, String> m;
            if (item instanceof Category) {
                Category _category = ((Category) item);
                Intent intent = new Intent(getActivity(), StreamsActivity.class);
                Bundle bundle = new Bundle();
                // The category's position in the categories array is sent as "_id", under request
                // code 275.
                bundle.putInt("_id", _category.id);
                intent.putExtras(bundle);
                startActivityForResult(intent, 275);
            } else if (item instanceof Favorite) {
                Favorite f = (Favorite) item;
                // status picks the action: 0 plays this favorite, while 1, 2 and any other value
                // open ListsActivity with a different "_id". Only 2 waits for a result, under
                // request code 147.
                int type = f.status;
                switch(type) {
                    case 0:
                        m = new HashMap<>();
                        // The player map takes the favorite's subtitle as "_id" and its author as
                        // "category".
                        m.put("_id", f.subtitle);
                        m.put("name", f.title);
                        m.put("category", f.author);
                        m.put("language", f.language);
                        m.put("description", f.description);
                        m.put("img", f.imageUrl);
                        ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, m, 14, true);
                        break;
                    case 1:
                        Intent intent = new Intent(getActivity(), ListsActivity.class);
                        // This Intent variable is in scope for the whole switch block, so later
                        // cases assign it without declaring it again. Each case sets it before
                        // use, because case 1's initializer is skipped when control jumps to
                        // another label.
                        intent.putExtra("_id", 144);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), ListsActivity.class);
                        intent.putExtra("_id", 1444);
                        startActivityForResult(intent, 147);
                        break;
                    default:
                        intent = new Intent(getActivity(), ListsActivity.class);
                        intent.putExtra("_id", 14);
                        startActivity(intent);
                        break;
                }
            } else if (item instanceof RecentItem) {
                RecentItem si = (RecentItem) item;
                // Same status scheme as favorites, with "_id" values 133, 1333 and 13 and launch
                // code 13.
                int type = si.status;
                switch(type) {
                    case 0:
                        m = new HashMap<>();
                        m.put("_id", si.subtitle);
                        m.put("name", si.title);
                        // Unlike the favorite mapping, the recent item's description goes under
                        // "category" and its author under "description".
                        m.put("category", si.description);
                        m.put("language", si.language);
                        m.put("description", si.author);
                        m.put("img", si.imageUrl);
                        ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, m, 13, true);
                        break;
                    case 1:
                        Intent intent = new Intent(getActivity(), ListsActivity.class);
                        intent.putExtra("_id", 133);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), ListsActivity.class);
                        intent.putExtra("_id", 1333);
                        startActivityForResult(intent, 147);
                        break;
                    default:
                        intent = new Intent(getActivity(), ListsActivity.class);
                        intent.putExtra("_id", 13);
                        startActivity(intent);
                        break;
                }
            } else if (item instanceof Download) {
                Download h = (Download) item;
                // For downloads, every non-zero status opens ListsActivity for result 147, with
                // "_id" set to 155, 1555 or 15.
                int type = h.status;
                switch(type) {
                    case 0:
                        HashMap<String, String> map = new HashMap<>();
                        // The map carries a null "_id"; the subtitle goes under "img" and the
                        // imageUrl under "path". The launcher's last argument is false here,
                        // rather than true as in the other play branches.
                        map.put("_id", null);
                        map.put("name", h.title);
                        map.put("category", h.author);
                        map.put("language", h.language);
                        map.put("description", h.description);
                        map.put("img", h.subtitle);
                        map.put("path", h.imageUrl);
                        ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, map, 15, false);
                        break;
                    case 1:
                        Intent intent = new Intent(getActivity(), ListsActivity.class);
                        intent.putExtra("_id", 155);
                        startActivityForResult(intent, 147);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), ListsActivity.class);
                        intent.putExtra("_id", 1555);
                        startActivityForResult(intent, 147);
                        break;
                    default:
                        intent = new Intent(getActivity(), ListsActivity.class);
                        intent.putExtra("_id", 15);
                        startActivityForResult(intent, 147);
                        break;
                }
            } else if (item instanceof Live) {
                Live l = (Live) item;
                // A Live item that is not on air plays directly; one that is on air opens the list
                // screen with "_id" 12 instead.
                if(!l.onAir) {
                    HashMap<String,String> params = new HashMap<>();
                    String data = l.thumbnailUrl;
                    // thumbnailUrl is parsed as a query string into the launch parameters; when it
                    // is null, the player gets an empty map.
                    if(data != null) params = AppUtils.parseQuery(data);
                    ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, params, 12, true);
                } else {
                    Intent intent = new Intent(getActivity(), ListsActivity.class);
                    intent.putExtra("_id", 12);
                    startActivity(intent);
                }
            } else if (item instanceof Setting) {
                Setting _setting = (Setting) item;
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("_id", _setting.id);
                // Request code 291 links this launch to onActivityResult, where result code 100
                // finishes the host activity.
                startActivityForResult(intent, 291);
            }
        }
    }
}
