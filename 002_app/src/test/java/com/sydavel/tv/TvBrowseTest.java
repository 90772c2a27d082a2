/*
 * Drives the leanback TV activities under Robolectric with the television qualifier: the home
 * screen, a category screen, the recents and favorites lists, search, and the start routing chosen
 * by preferences. Each test builds an activity, then polls with waitFor until rows that load off
 * the main thread appear. row finds a row by its id and cards prints every card's toString, so the
 * assertions can match titles. Clicks go straight to a fragment's OnItemViewClickedListener with
 * the card and its row, with no views involved. setUp takes the app from
 * PhoneListsTest.acceptedApp and calls LibraryRepositoriesTest.clearLibrary, so each test sees
 * only the favorites, recents and files it adds itself.
 */
package com.sydavel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.sydavel.tv.TvSettingsTest.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;

import app.channels.list.PhoneListsTest;
import app.data.db.FileEntity;
import app.library.FileRepository;
import app.library.LibraryRepositoriesTest;
import app.tv.browse.BrowseFragment;
import app.tv.browse.CategoryGridFragment;
import app.tv.browse.DeleteConfirmFragment;
import app.tv.browse.EditListFragment;
import app.tv.browse.FavoritesGridFragment;
import app.tv.browse.FavoritesListFragment;
import app.tv.browse.MainBrowseFragment;
import app.tv.browse.RecentsFragment;
import app.tv.model.Stream;
import app.util.ActivityLauncher;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The TV screens under a television configuration, fed by the stand-in server and the library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvBrowseTest {
    /**
     * Hex ids that the tests pass as an item's _id; the played intent's item extra is expected to
     * contain the same value.
     */
    static final String SPORT_ARENA = "2eb86d18f8e50a307ecbdc581a55d8c2";
    static final String WORLD_NEWS = "b71c838ca70a3e914167c2f15c5e1a02";

    Application app;

    @Before
    public void setUp() throws Exception {
        app = PhoneListsTest.acceptedApp();
        LibraryRepositoriesTest.clearLibrary();
    }

    @Test
    public void homeShowsServerAndLibraryRowsAndALiveCardPlaysAndBecomesARecent() throws Exception {
        // Sport Arena is starred before the home is built, and the row with id 3 is expected to
        // list it.
        ActivityLauncher.toggleFavorite(app, item(SPORT_ARENA, "Sport Arena", "sports"));
        FileEntity file = new FileEntity();
        file.id = 5;
        file.name = "Evening news";
        file.path = "/sdcard/Download/evening.ts";
        // A library file added before the home is built; the row with id 5 is expected to show its
        // name.
        FileRepository.getInstance().addFile(file);

        TVActivity activity = Robolectric.buildActivity(TVActivity.class).setup().get();
        MainBrowseFragment home = find(activity, MainBrowseFragment.class);
        // Rows 2, 3 and 5 fill in asynchronously, so the test waits for all three before it reads
        // any of them.
        waitFor(() -> home.indexOfRowById(2) >= 0 && home.indexOfRowById(3) >= 0 && home.indexOfRowById(5) >= 0);
        // Rows are read by id, not by position; the first card of row 1 prints as Category{id=0,
        // title='NEWS'}.
        assertTrue(cards(home.rowsAdapter, 1).startsWith("Category{id=0, title='NEWS'}"));
        assertTrue(cards(home.rowsAdapter, 2).contains("World News 24"));
        assertTrue(cards(home.rowsAdapter, 3).contains("Sport Arena"));
        assertTrue(cards(home.rowsAdapter, 5).contains("Evening news"));
        assertTrue(cards(home.rowsAdapter, 6).contains("title='ABOUT'"));

        ListRow live = row(home.rowsAdapter, 2);
        // Clicking the first live card, World News 24, must start PlayerOverlayActivity with _id
        // extra 12 and the item written into the item extra.
        click(home.getOnItemViewClickedListener(), live, 0);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerOverlayActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(12, played.getIntExtra("_id", 0));
        assertTrue(played.getStringExtra("item").contains("_id=" + WORLD_NEWS));
        // The played stream is expected to show up in row 0 only after the play is recorded, hence
        // the second wait.
        waitFor(() -> home.indexOfRowById(0) >= 0);
        assertTrue(cards(home.rowsAdapter, 0).contains("World News 24"));
    }

    @Test
    public void categoryShowsItsRowsAndItsMoreCardOpensTheGrid() throws Exception {
        // The _id extra 1 selects the category that StreamsActivity shows.
        StreamsActivity activity = Robolectric.buildActivity(StreamsActivity.class,
                new Intent(app, StreamsActivity.class).putExtra("_id", 1)).setup().get();
        BrowseFragment browse = find(activity, BrowseFragment.class);
        // BrowseFragment's rows are named by its constants; the category row and the
        // latest-streams row load before anything is read.
        waitFor(() -> browse.findRowIndex(BrowseFragment.CATEGORY) >= 0 && browse.findRowIndex(BrowseFragment.LATEST_STREAMS) >= 0);
        ListRow streams = row(browse.rowsAdapter, BrowseFragment.CATEGORY);
        assertTrue(cards(browse.rowsAdapter, BrowseFragment.CATEGORY).startsWith("Stream{id=70345456, title='Sport Arena'"));
        assertTrue(cards(browse.rowsAdapter, BrowseFragment.LATEST_STREAMS).contains("Fussball Live"));

        // a played stream of this category shows in its recents row
        click(browse.getOnItemViewClickedListener(), streams, 0);
        // The recents row is polled because it appears only after the click has recorded a play.
        waitFor(() -> browse.findRowIndex(BrowseFragment.RECENTS) >= 0);
        assertTrue(cards(browse.rowsAdapter, BrowseFragment.RECENTS).contains("Sport Arena"));

        // The last card of the category row is clicked; a CategoryGridFragment must then appear
        // and fill to three streams.
        click(browse.getOnItemViewClickedListener(), streams, streams.getAdapter().size() - 1);
        waitFor(() -> find(activity, CategoryGridFragment.class) != null);
        CategoryGridFragment grid = find(activity, CategoryGridFragment.class);
        waitFor(() -> grid.adapter.size() == 3);
        assertTrue(grid.adapter.get(2).toString().contains("Fussball Live"));
    }

    @Test
    public void listsAndCategoryScreensKeepTheirSearchAndCategoryWhenRecreated() throws Exception {
        ListsActivity lists = Robolectric.buildActivity(ListsActivity.class,
                new Intent(app, ListsActivity.class).putExtra("_id", 133)).setup().recreate().get();
        assertEquals(133, lists.listId);
        assertTrue(lists.findViewById(com.sydavel.android.R.id.action_search).hasOnClickListeners());

        StreamsActivity category = Robolectric.buildActivity(StreamsActivity.class,
                new Intent(app, StreamsActivity.class).putExtra("_id", 1)).setup().recreate().get();
        // Counting the BrowseFragments catches a rebuilt activity that adds a second one on top of
        // the restored fragment.
        int browsers = 0;
        for (Fragment fragment : category.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BrowseFragment) browsers++;
        }
        assertEquals(1, browsers);
        // The restored fragment keeps categoryIndex 1, the same as the _id extra.
        assertEquals(1, find(category, BrowseFragment.class).categoryIndex);
    }

    @Test
    public void searchFindsAChannelAfterTheTypingPause() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Passing false sets the query without submitting it; the main looper is advanced 250 ms
        // so the pause before searching can elapse, then the results are polled.
        activity.searchFragment.setSearchQuery("arena", false);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        waitFor(() -> activity.searchFragment.resultsAdapter.size() > 0);
        ListRow results = (ListRow) activity.searchFragment.resultsAdapter.get(0);
        // The results row is named after the query, and it must hold exactly one stream.
        assertTrue(results.getHeaderItem().getName().contains("arena"));
        assertEquals(1, results.getAdapter().size());
        assertEquals("Sport Arena", ((Stream) results.getAdapter().get(0)).title);
    }

    @Test
    public void favoritesGridAndEditorDeleteOneThenAll() throws Exception {
        ActivityLauncher.toggleFavorite(app, item(SPORT_ARENA, "Sport Arena", "sports"));
        ActivityLauncher.toggleFavorite(app, item(WORLD_NEWS, "World News 24", "news"));
        // ListsActivity with _id 144 shows the favorites grid, which must list both starred items.
        FavoritesGridFragment grid = find(lists(144), FavoritesGridFragment.class);
        waitFor(() -> grid.gridAdapter.size() == 2);

        // _id 1444 opens the favorites editor, which runs through the shared delete steps.
        ListsActivity editorActivity = lists(1444);
        FavoritesListFragment editor = find(editorActivity, FavoritesListFragment.class);
        editorDeletesOneThenAll(editorActivity, editor.rowsAdapter, editor.sideAdapter, editor.getOnItemViewClickedListener());
    }

    @Test
    public void recentsGridAndEditorDeleteOneThenAll() throws Exception {
        // _id 133 shows the recents grid; _id 1333 below opens its editor.
        ListsActivity gridActivity = lists(133);
        RecentsFragment grid = find(gridActivity, RecentsFragment.class);
        // Each launch must record a recent, so the grid fills to two rows.
        ActivityLauncher.launch(gridActivity, PlayerOverlayActivity.class, item(SPORT_ARENA, "Sport Arena", "sports"), 13, true);
        ActivityLauncher.launch(gridActivity, PlayerOverlayActivity.class, item(WORLD_NEWS, "World News 24", "news"), 13, true);
        waitFor(() -> grid.rowsAdapter.size() == 2);

        ListsActivity editorActivity = lists(1333);
        EditListFragment editor = find(editorActivity, EditListFragment.class);
        editorDeletesOneThenAll(editorActivity, editor.rowsAdapter, editor.sideAdapter, editor.getOnItemViewClickedListener());
    }

    @Test
    public void startRoutesThroughTheWelcomeOrToThePhoneUi() {
        // With the EULA flag false, TVActivity starts TVWelcomeActivity for a result, and a
        // cancelled result must make it finish.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.sydavel.android.preferences.system.eula", false).commit();
        TVActivity first = Robolectric.buildActivity(TVActivity.class).setup().get();
        Intent welcome = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(TVWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        shadowOf(first).receiveResult(welcome, Activity.RESULT_CANCELED, null);
        assertTrue(first.isFinishing());

        // Display preference "1" makes a new TVActivity hand over to DashBoardActivity and finish.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.sydavel.android.preferences.display", "1").commit();
        TVActivity phone = Robolectric.buildActivity(TVActivity.class).setup().get();
        assertEquals(DashBoardActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
        assertTrue(phone.isFinishing());
    }

    /**
     * An editor shows its action card and two entries: an entry's click deletes it, and the action card's
     * confirmation deletes all, closes the screen and empties the editor.
     */
    static void editorDeletesOneThenAll(FragmentActivity activity, ObjectAdapter rows, ObjectAdapter cards,
            OnItemViewClickedListener listener) throws Exception {
        // Three cards: the action card at index 0 and two entries.
        waitFor(() -> cards.size() == 3);
        // Clicking the card at index 1 of the first row deletes that entry, leaving two cards.
        click(listener, row(rows, 0), 1);
        waitFor(() -> cards.size() == 2);
        // The card at index 0 is the action card; it must bring up DeleteConfirmFragment.
        click(listener, row(rows, 0), 0);
        waitFor(() -> find(activity, DeleteConfirmFragment.class) != null);
        DeleteConfirmFragment confirm = find(activity, DeleteConfirmFragment.class);
        // Action id 1 confirms the deletion; the activity must finish, and rows is then polled
        // until it is empty.
        confirm.onGuidedActionClicked(confirm.findActionById(1L));
        assertTrue(activity.isFinishing());
        waitFor(() -> rows.size() == 0);
    }

    /**
     * Builds a ListsActivity whose _id extra selects the screen: 133 and 144 the grids, 1333 and
     * 1444 the editors.
     */
    ListsActivity lists(int id) {
        return Robolectric.buildActivity(ListsActivity.class, new Intent(app, ListsActivity.class).putExtra("_id", id)).setup().get();
    }

    /**
     * Builds an item map with _id, name, category and a fixed english language, as
     * ActivityLauncher takes it.
     */
    static HashMap<String, String> item(String id, String name, String category) {
        HashMap<String, String> item = new HashMap<>();
        item.put("_id", id);
        item.put("name", name);
        item.put("category", category);
        item.put("language", "english");
        return item;
    }

    /**
     * Returns the first fragment of the type, or null, so that waitFor can poll until a fragment
     * is added.
     */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /**
     * Matches rows by their id, not their position; every entry is cast to ListRow, and a missing
     * id fails with the id in the message.
     */
    static ListRow row(ObjectAdapter rows, long id) {
        for (int i = 0; i < rows.size(); i++) {
            if (((ListRow) rows.get(i)).getId() == id) return (ListRow) rows.get(i);
        }
        throw new AssertionError("no row " + id);
    }

    /**
     * One line per card with a trailing newline, so two cards A and B give "A\nB\n" and startsWith
     * checks the first card.
     */
    static String cards(ObjectAdapter rows, long id) {
        ObjectAdapter cards = row(rows, id).getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cards.size(); i++) text.append(cards.get(i)).append('\n');
        return text.toString();
    }

    /**
     * The view holders are passed as null, so the listener can act only on the item and the row.
     */
    static void click(OnItemViewClickedListener listener, ListRow row, int index) {
        listener.onItemClicked(null, row.getAdapter().get(index), null, row);
    }

    /** Runs the main looper until the condition holds; network and disk work run on their own threads. */}
