/*
 * Drives the list view models' fetch tasks against StubServer. Each fetch posts a Resource to a
 * LiveData: success with rows, or an error with a string id. await records the current value and
 * runs the load. It then polls up to 1000 times at 10 ms, idling the main looper, until a
 * different object is posted. names asserts success and pulls out each "name". Failures are
 * produced with the static Curl.nativeUnavailable flag and by stopping the server, and tearDown
 * restores both for the next test.
 */
package app.viewmodel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;

import com.sydavel.android.R;
import com.sydavel.api.Curl;

import app.eldabex.ContentPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The list fetch tasks, run by their view models against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FetchTasksTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Reset here as well, so a failing assertion cannot leave the flag set or the server
        // stopped for later tests.
        Curl.nativeUnavailable = false;
        StubServer.start();
    }

    /** Runs load and waits (running the main looper) until data holds a new value. */
    static Resource<ArrayList<HashMap<String, String>>> await(
            LiveData<Resource<ArrayList<HashMap<String, String>>>> data, Runnable load) throws InterruptedException {
        Object before = data.getValue();
        load.run();
        // Compared by reference, so any newly posted Resource ends the wait, even one equal to the
        // old value; the cap is about 10 seconds.
        for (int i = 0; i < 1000 && data.getValue() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame("no result posted", before, data.getValue());
        return data.getValue();
    }

    static List<String> names(Resource<ArrayList<HashMap<String, String>>> resource) {
        // Checked first, so an error result fails here with a status mismatch instead of a null
        // data list.
        assertEquals(Resource.Status.SUCCESS, resource.status);
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> item : resource.data) {
            names.add(item.get("name"));
        }
        return names;
    }

    private void setLanguages(String... patterns) {
        Set<String> languages = new java.util.HashSet<>();
        Collections.addAll(languages, patterns);
        // commit writes synchronously, so the next load reads the new language set.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("com.sydavel.android.preferences.content.languages", languages).commit();
    }

    @Test
    public void liveList_thenUnsupportedTransportAndUnreachableServer() throws Exception {
        LiveViewModel model = new LiveViewModel(app);
        List<String> live = names(await(model.liveData, model::loadLive));
        // With the default preferences the live list has 13 entries, including World News 24 but
        // not Info France.
        assertEquals(13, live.size());
        assertTrue(live.contains("World News 24"));
        assertFalse(live.contains("Info France"));

        // The flag makes the same load post an ERROR with error_unsupported. It is cleared
        // straight after so the next case fails only on the connection.
        Curl.nativeUnavailable = true;
        Resource<?> unsupported = await(model.liveData, model::loadLive);
        assertEquals(Resource.Status.ERROR, unsupported.status);
        assertEquals(R.string.error_unsupported, unsupported.messageId);
        Curl.nativeUnavailable = false;

        StubServer.stop();
        // With the server stopped the result is error_connection and carries no data.
        Resource<?> unreachable = await(model.liveData, model::loadLive);
        assertEquals(R.string.error_connection, unreachable.messageId);
        assertNull(unreachable.data);
    }

    @Test
    public void categoryList_filteredByLanguage_andEmptyForALanguageWithoutChannels() throws Exception {
        CategoryViewModel model = new CategoryViewModel(app);
        // With no languages saved, category 0 gives 3 entries.
        assertEquals(3, names(await(model.liveData, () -> model.loadCategory(0))).size());

        setLanguages("spanish");
        assertEquals(Collections.singletonList("Noticias Ahora"), names(await(model.liveData, () -> model.loadCategory(0))));

        setLanguages("german");
        // A language with no channels in category 0 gives an ERROR whose message names the
        // language filter.
        Resource<?> none = await(model.liveData, () -> model.loadCategory(0));
        assertEquals(Resource.Status.ERROR, none.status);
        assertEquals(R.string.empty_list_languages, none.messageId);

        // the TV list of a category does not single out the language filter
        CategoryListViewModel latest = new CategoryListViewModel(app);
        // Runs the task directly on the model's network executor for category 0 while "german" is
        // still saved, and expects the plain empty-list message.
        Resource<?> tvNone = await(latest.liveData,
                () -> latest.appExecutors.networkIo.execute(new FetchCategoryListTask(latest.liveData, 0)));
        assertEquals(R.string.empty_list, tvNone.messageId);
    }

    @Test
    public void listEntriesKeepTheirTextFieldsBesideNumbersFlagsAndNulls() {
        // parseList reads raw JSON bytes. The entry's number, boolean, array and null fields must
        // not stop its string fields from being kept.
        ArrayList<HashMap<String, String>> list = new ContentPrefs().parseList(
                "[{\"name\":\"A\",\"rank\":3,\"live\":true,\"tags\":[1],\"img\":null,\"url\":\"http://x/l.m3u8\"}]".getBytes());
        assertNotNull(list);
        assertEquals(1, list.size());
        assertEquals("A", list.get(0).get("name"));
        assertEquals("http://x/l.m3u8", list.get(0).get("url"));
    }

    @Test
    public void search_findsByNameOrDescription_emptyQueryGivesNoResults() throws Exception {
        SearchViewModel model = new SearchViewModel(app);
        // The query matches exactly one entry, Classic Cinema.
        List<String> found = names(await(model.liveData, () -> model.search("cinema")));
        assertEquals(Collections.singletonList("Classic Cinema"), found);

        // An empty query posts an ERROR with empty_search instead of a list.
        Resource<?> empty = await(model.liveData, () -> model.search(""));
        assertEquals(Resource.Status.ERROR, empty.status);
        assertEquals(R.string.empty_search, empty.messageId);
    }
}
