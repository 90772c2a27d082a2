/*
 * Drives the phone list screens under Robolectric against StubServer, from the same entry points
 * the UI uses: drawer selection, a home grid cell or a search intent. Each test starts with the
 * agreement preference set, then pumps the main looper through waitFor until the adapters show the
 * counts the stub data gives. The tests cover text filtering, the language dialog, a failed
 * refresh, empty states, saved search suggestions, and the favorite and recent flow from a row
 * menu. tearDown clears Curl.nativeUnavailable, which one test sets to make a refresh fail.
 */
package app.channels.list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dashboard.DashboardFragment;
import app.ui.dialog.LanguagesDialog;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.android.SearchActivity;
import com.sydavel.api.Curl;
import com.sydavel.providers.MobRecentSuggestionsProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.server.StubServer;

/** The phone list screens, opened from the drawer, the home grid and the search intent. */
@RunWith(RobolectricTestRunner.class)
public class PhoneListsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = acceptedApp();
    }

    /** Starts the stand-in server and the app with its licence agreement accepted (each screen test's start). */
    public static Application acceptedApp() throws Exception {
        // StubServer is started before the application is used, so the screens built afterwards
        // load their lists from it.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is already in place when an activity built
        // afterwards reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.sydavel.android.preferences.system.eula", true).commit();
        return app;
    }

    @After
    public void tearDown() {
        // The flag is static and would leak into the tests that run later.
        Curl.nativeUnavailable = false;
    }

    /** Runs the main looper (and the time it posts for) until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There are at most 1000 rounds, each advancing looper time by 10 ms and sleeping 10 ms of
        // real time, so background loaders get roughly ten seconds to finish.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The condition is checked again after the loop, so a run that ends on the limit fails
        // with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Picks a drawer entry the way the drawer does: the choice, then the drawer's close. */
    static <T extends Fragment> T open(DashBoardActivity activity, int navItem, Class<T> type) {
        // Both drawer callbacks are invoked by hand, since no real drawer is opened or closed; the
        // idle then runs what they posted before the container is read.
        activity.navigationItemListener.onNavigationItemSelected(activity.navigationView.getMenu().findItem(navItem));
        activity.drawerToggle.onDrawerClosed(activity.navigationView);
        shadowOf(Looper.getMainLooper()).idle();
        // type.cast throws if the container holds a different fragment, which fails the test at
        // once.
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** Opens the home grid's category cell. */
    static CategoryListFragment category(DashBoardActivity activity, int index) throws InterruptedException {
        // The grid index is passed as both position and id, with no parent or row view.
        FragmentManager fm = activity.getSupportFragmentManager();
        ((DashboardFragment) fm.findFragmentById(R.id.fragment_container)).categoryClickListener.onItemClick(null, null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
        CategoryListFragment fragment = (CategoryListFragment) fm.findFragmentByTag(CategoryListFragment.class.getName());
        // The wait lasts until the adapter has items and the list has laid out at least one row,
        // so callers can touch the rows directly.
        waitFor(() -> fragment.adapter != null && fragment.adapter.getItemCount() > 0 && fragment.list.getChildCount() > 0);
        return fragment;
    }

    static void assertEmptyState(View root, String text) {
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_container).getVisibility());
        assertEquals(text, ((TextView) root.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void liveList_filtersOnNameAndDescription_showsTheErrorOfAFailedRefresh() throws Exception {
        DashBoardActivity activity = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        LiveFragment live = open(activity, R.id.nav_live, LiveFragment.class);
        // The stub data has 13 live channels, and searchView only exists once the toolbar menu has
        // been set up.
        waitFor(() -> live.channelAdapter.getItemCount() == 13 && live.searchView != null);

        // Passing false filters on the text change alone, without submitting a query.
        live.searchView.setQuery("news", false);
        waitFor(() -> live.channelAdapter.getItemCount() == 3);

        // Making native Curl unavailable forces the refresh to fail, which should empty the list
        // and show the unsupported error.
        Curl.nativeUnavailable = true;
        live.menuItemClickListener.onMenuItemClick(live.toolbar.getMenu().findItem(R.id.refresh));
        waitFor(() -> live.channelAdapter.getItemCount() == 0);
        assertEmptyState(live.getView(), app.getString(R.string.error_unsupported));
    }

    @Test
    public void categoryList_filtersOnName_thenByTheLanguageChosenInTheDialog() throws Exception {
        DashBoardActivity activity = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        CategoryListFragment news = category(activity, 0);
        assertEquals(3, news.adapter.getItemCount());
        waitFor(() -> news.searchView != null);
        news.searchView.setQuery("news", false);
        waitFor(() -> news.adapter.getItemCount() == 1);
        // An empty query must bring back all 3 channels of the category.
        news.searchView.setQuery("", false);
        waitFor(() -> news.adapter.getItemCount() == 3);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both switches are turned on before the dialog opens, so the test can check that
        // confirming the dialog leaves them unchanged.
        prefs.edit().putBoolean("com.sydavel.android.preferences.content.parental", true)
                .putBoolean("com.sydavel.android.preferences.content.alphabet", true).commit();
        news.menuListener.onMenuItemClick(news.toolbar.getMenu().findItem(R.id.action_languages));
        shadowOf(Looper.getMainLooper()).idle();
        LanguagesDialog dialog = (LanguagesDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(LanguagesDialog.class.getName());
        ListView rows = dialog.getDialog().findViewById(R.id.listView);
        // rows 0 and 1 are the two switches; row 3 is Spanish
        rows.getAdapter().getView(3, null, rows).findViewById(R.id.check).performClick();
        // Confirming with only Spanish checked should leave the single Spanish channel in the
        // category.
        dialog.okButton.performClick();
        waitFor(() -> news.adapter.getItemCount() == 1);
        assertEquals("Noticias Ahora", news.adapter.getItem(0).get("name"));
        // the switches, untouched, keep their saved values
        assertTrue(prefs.getBoolean("com.sydavel.android.preferences.content.parental", false));
        assertTrue(prefs.getBoolean("com.sydavel.android.preferences.content.alphabet", false));
    }

    @Test
    public void search_withResults_thenWithNone_keepsTheQueries() throws Exception {
        // The launch intent carries the first query; the second one below goes through
        // onNewIntent.
        Intent intent = new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "cinema");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        SearchFragment search = controller.get().searchFragment;
        waitFor(() -> search.adapter.getItemCount() == 1);
        assertEquals("Classic Cinema", search.adapter.getItem(0).get("name"));

        // newIntent delivers the intent to the running activity, which routes its query to
        // performSearch.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz"));
        // The list is also hidden when a search has no results, leaving the empty-state view shown
        // instead.
        waitFor(() -> search.adapter.getItemCount() == 0 && search.list.getVisibility() == View.GONE);
        assertEmptyState(search.getView(), app.getString(R.string.empty_search));

        // the history preference is off (its default): the queries are kept as suggestions
        Uri suggestions = Uri.parse("content://" + MobRecentSuggestionsProvider.AUTHORITY + "/suggestions");
        waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(suggestions, null, null, null, null)) {
                // Two rows are expected, one for "cinema" and one for "zzz"; the try block closes
                // the cursor on every round.
                return c != null && c.getCount() == 2;
            }
        });
    }

    @Test
    public void favoriteFromRowMenu_removedByMultiSelect_recentFromPlaying() throws Exception {
        DashBoardActivity activity = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        CategoryListFragment news = category(activity, 0);
        String name = news.adapter.getItem(0).get("name");
        View row = news.list.findViewHolderForAdapterPosition(0).itemView;

        // The plain tap plays the channel, which is what puts it in the recents list checked
        // below.
        row.performClick();
        row.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.favorite));
        // A favorite row shows the star string in front of its name.
        assertEquals(app.getString(R.string.favorite_star) + name, ((TextView) row.findViewById(R.id.name)).getText().toString());

        RecentsFragment recents = open(activity, R.id.nav_recent, RecentsFragment.class);
        waitFor(() -> recents.recentsAdapter != null && recents.recentsAdapter.getItemCount() > 0
                && name.equals(recents.recentsAdapter.getItemAt(0).name) && recents.list.getChildCount() > 0);
        // a tap replays it in its own category
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        // The empty loop above drains earlier activity starts, so the next getNextStartedActivity
        // returns the one this tap launches.
        recents.onItemClick(recents.list, 0, recents.list.getChildAt(0));
        // The replay intent's "item" extra must carry the channel's category.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("item").contains("category=news"));

        FavoritesFragment favorites = open(activity, R.id.nav_favorites, FavoritesFragment.class);
        waitFor(() -> favorites.favoritesAdapter != null && favorites.favoritesAdapter.getItemCount() == 1 && favorites.list.getChildCount() == 1);
        assertEquals(name, favorites.favoritesAdapter.getItem(0).getName());
        // The long click starts the action mode and selects row 0.
        favorites.list.getChildAt(0).performLongClick();
        ActionMode mode = favorites.actionMode;
        assertTrue(favorites.favoritesAdapter.isSelected(0));
        // Trash removes every selected favorite, which leaves the list empty and shows its empty
        // state.
        favorites.actionModeCallback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.trash));
        waitFor(() -> favorites.favoritesAdapter.getItemCount() == 0);
        assertEmptyState(favorites.getView(), app.getString(R.string.empty_favorites));
    }
}
