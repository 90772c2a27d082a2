/*
 * Opens each TV settings screen the way a user would: it clicks a card in the home's settings row,
 * takes the intent started for a result and builds SettingsActivity from it. choose clicks one
 * view and then runs the screen through pause, stop and destroy, so the choice is written before
 * the test reads it back. The readers are preferences, HttpClient, ContentPrefs, the suggestions
 * provider or screens built afterwards. SCREENS ties card positions to fragment classes, and the
 * public static find and waitFor are shared with the other TV tests.
 */
package com.sydavel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import app.channels.list.PhoneListsTest;
import app.eldabex.ContentPrefs;
import app.net.HttpClient;
import app.settings.fragment.AboutSettingsFragment;
import app.settings.fragment.AdsFragment;
import app.settings.fragment.DisplayFragment;
import app.settings.fragment.DnsSettingsFragment;
import app.settings.fragment.FilterSettingsFragment;
import app.settings.fragment.GridSettingsFragment;
import app.settings.fragment.HardwareDecodingFragment;
import app.settings.fragment.HelpSettingsFragment;
import app.settings.fragment.HistoryClearFragment;
import app.settings.fragment.LanguagesFragment;
import app.settings.fragment.ParentalFragment;
import app.settings.fragment.QuitFragment;
import app.settings.fragment.SearchHistoryFragment;
import app.settings.fragment.SortingFragment;
import app.tv.browse.CategoryGridFragment;
import app.tv.browse.MainBrowseFragment;
import app.tv.model.Stream;
import app.update.UpdateDownloader;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.providers.MobRecentSuggestionsProvider;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/** The TV settings screens, opened from the home's settings row, and what their readers do after a choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvSettingsTest {
    /** The screens by the position of their card (R.array.settings_names). */
    static final Class<?>[] SCREENS = {QuitFragment.class, AdsFragment.class, DnsSettingsFragment.class,
            DisplayFragment.class, GridSettingsFragment.class, HardwareDecodingFragment.class, LanguagesFragment.class,
            SortingFragment.class, ParentalFragment.class, HistoryClearFragment.class, SearchHistoryFragment.class,
            HelpSettingsFragment.class, AboutSettingsFragment.class, FilterSettingsFragment.class};

    Application app;
    SharedPreferences prefs;
    /**
     * Rebuilt in setUp for every test, and rebuilt again by a test after the quit screen has
     * finished it.
     */
    ActivityController<TVActivity> home;

    @Before
    public void setUp() throws Exception {
        app = PhoneListsTest.acceptedApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // setup() runs create, start and resume, so the home's rows exist before open looks for
        // the settings row.
        home = Robolectric.buildActivity(TVActivity.class).setup();
    }

    /** Clicks the settings card at position on the home screen and opens the screen it starts. */
    ActivityController<SettingsActivity> open(int position) {
        MainBrowseFragment browse = find(home.get(), MainBrowseFragment.class);
        // The row with id 6 holds the settings cards; its size must match SCREENS so that
        // positions mean the same screen.
        ListRow row = (ListRow) browse.rowsAdapter.get(browse.indexOfRowById(6));
        assertEquals(SCREENS.length, row.getAdapter().size());
        browse.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(position), null, row);
        // Settings screens start for a result, so the intent comes from the for-result queue, not
        // the plain start queue.
        Intent intent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Opens the screen, clicks the view and leaves the screen (the switches save on pause). */
    void choose(int position, int view) {
        ActivityController<SettingsActivity> screen = open(position);
        screen.get().findViewById(view).performClick();
        screen.pause().stop().destroy();
    }

    @Test
    public void eachScreenOpensFromItsCard() {
        for (int i = 0; i < SCREENS.length; i++) {
            // The screen's fragment lives in fragment_container; the class name labels a failure.
            Fragment shown = open(i).get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertTrue(SCREENS[i].getSimpleName(), SCREENS[i].isInstance(shown));
        }
    }

    @Test
    public void aboutChecksForUpdatesAndOpensTheTvUpdateScreenWithTheNewVersion() throws Exception {
        // The server is told to offer version 21412799 named "2.14.99"; the finally block resets
        // it so later tests do not see it.
        StubServer.setVersion(21412799, "2.14.99");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // UiModeManager is put into television mode, and the expected outcome is the TV update
        // screen, UpdateActivity.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        try {
            ActivityController<SettingsActivity> about = open(12);
            // Drains every activity the home has started so far, leaving its queue empty.
            while (shadowOf(home.get()).getNextStartedActivity() != null) { }
            about.get().findViewById(R.id.settings_button).performClick();
            // Blocks for up to 30 s on the downloader's pending check; idling the main looper
            // afterwards delivers the result that starts UpdateActivity.
            UpdateDownloader._instance.get(30, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(about.get()).getNextStartedActivity();
            assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("2.14.99", started.getStringExtra("versionName"));
            assertTrue(started.getStringExtra("versionChangelog").contains("Stand-in server release"));
        } finally {
            StubServer.reset();
        }
    }

    @Test
    public void quitClosesTheHomeAndThePhoneDisplayHandsOverAtTheNextStart() {
        ActivityController<SettingsActivity> quit = open(0);
        quit.get().findViewById(R.id.settings_accept).performClick();
        assertTrue(quit.get().isFinishing());
        // The quit screen finishes with result code 100, and the same code handed back to the home
        // must finish the home.
        assertEquals(100, shadowOf(quit.get()).getResultCode());
        shadowOf(home.get()).receiveResult(quit.get().getIntent(), 100, null);
        assertTrue(home.get().isFinishing());

        home = Robolectric.buildActivity(TVActivity.class).setup();
        // The display card at position 3 switches to the phone display, so the next TVActivity
        // must hand over to DashBoardActivity.
        choose(3, R.id.settings_accept_wrapper);
        TVActivity next = Robolectric.buildActivity(TVActivity.class).setup().get();
        assertEquals(DashBoardActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void categoriesFollowTheLanguagesOrderGridAndParentalChoices() throws Exception {
        ActivityController<SettingsActivity> languages = open(6);
        ListView list = languages.get().findViewById(R.id.settings_listview);
        // Positions 0 and 2 of the languages list are clicked, then the screen is torn down so the
        // selection is saved.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        languages.pause().stop().destroy();
        // Sorting (7) and grid (4) are accepted before the category is read, so grid() gets a
        // sorted grid.
        choose(7, R.id.settings_accept_wrapper);
        choose(4, R.id.settings_accept_wrapper);
        // news in English and French, by name, as a grid
        assertEquals("Info France\nWorld News 24\n", grid(0));

        // The filter card at position 13 is accepted before movies (category 2) are read.
        choose(13, R.id.settings_accept_wrapper);
        // movies without the one for adults only
        assertEquals("Cine Noir\nClassic Cinema\n", grid(2));
    }

    /** The titles of the category's grid, which the grid setting makes StreamsActivity show. */
    String grid(int category) throws Exception {
        // The _id extra is the category's position, 0 for news and 2 for movies in the tests
        // above.
        StreamsActivity streams = Robolectric.buildActivity(StreamsActivity.class,
                new Intent(app, StreamsActivity.class).putExtra("_id", category)).setup().get();
        CategoryGridFragment grid = find(streams, CategoryGridFragment.class);
        // The grid fills asynchronously, so it is polled until it has at least one card.
        waitFor(() -> grid.adapter.size() > 0);
        ObjectAdapter cards = grid.adapter;
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < cards.size(); i++) titles.append(((Stream) cards.get(i)).title).append('\n');
        return titles.toString();
    }

    @Test
    public void switchesReachTheirReaders() {
        // ads off: the consent question's "accept" turns them off, and the home hides its thank-you button
        ActivityController<SettingsActivity> ads = open(1);
        // Declining ads opens a consent dialog; its positive button confirms, and idling the
        // looper runs the click's follow-up.
        ads.get().findViewById(R.id.settings_decline_wrapper).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ads.pause().stop().destroy();
        // Pausing and resuming the home makes it read the setting again before its thank-you
        // button is checked.
        home.pause().resume();
        assertEquals(View.GONE, home.get().thankYouButton.getVisibility());

        choose(2, R.id.settings_accept_wrapper);
        // A new HttpClient is built here, so dohEnabled reflects the setting as it was just saved.
        assertTrue(new HttpClient().dohEnabled);
        choose(5, R.id.settings_decline_wrapper);
        // The hardware decoding setting is stored as a string and the default passed is "1", so
        // reading 0 shows that declining wrote it.
        assertEquals(0, Integer.parseInt(prefs.getString("com.sydavel.android.preferences.player.hardware.decoding", "1")));
        choose(8, R.id.settings_accept_wrapper);
        assertEquals("1", new ContentPrefs().getParentalFlag());
        choose(10, R.id.settings_accept_wrapper);
        assertTrue(prefs.getBoolean("com.sydavel.android.preferences.search.history", false));

        // A suggestion is inserted first, so clearing history (card 9) must leave the provider's
        // cursor with no row.
        Uri suggestions = Uri.parse("content://" + MobRecentSuggestionsProvider.AUTHORITY + "/suggestions");
        ContentValues query = new ContentValues();
        query.put("display1", "news");
        query.put("query", "news");
        query.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(suggestions, query);
        choose(9, R.id.settings_accept);
        try (Cursor left = app.getContentResolver().query(suggestions, null, null, null, null)) {
            assertFalse(left.moveToFirst());
        }
    }

    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /** Runs the main looper until the condition holds (network work runs on its own threads), for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus 10 ms of sleep, roughly 10 s; the condition is then
        // tested once more so a late success still passes.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
