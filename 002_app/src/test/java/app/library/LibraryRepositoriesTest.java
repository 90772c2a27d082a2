/*
 * Tests the favorite, recent and downloaded-file repositories against their persistent databases.
 * Each test starts from empty tables. setUp queues the app's clear tasks on the disk executor,
 * followed by a latch. A test rebuilds a repository by nulling its static instance, as a fresh
 * process would. It then keeps the repository's LiveData observed forever so the data keeps being
 * filled. waitFor then polls until a list, reduced by names to a string, reaches the expected
 * value.
 */
package app.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sydavel.tv.TvSettingsTest.waitFor;

import android.app.Application;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import app.data.db.FavoriteEntity;
import app.data.db.FileEntity;
import app.data.db.RecentEntity;
import app.util.ActivityLauncher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The library repositories over their Room databases, started as the app starts them (first use). */
@RunWith(RobolectricTestRunner.class)
public class LibraryRepositoriesTest {
    /**
     * Preference key read when FavoriteRepository is created: false gives date order and true
     * gives name order, as the first test checks.
     */
    static final String ALPHABET = "com.sydavel.android.preferences.content.alphabet";

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clearLibrary();
    }

    /** The databases outlive a test: empties them through the app's own clear tasks. */
    public static void clearLibrary() throws InterruptedException {
        FavoriteRepository favorites = FavoriteRepository.getInstance();
        // The in-memory id sets are emptied at once on the test thread, so containsHash starts
        // false no matter what earlier tests toggled.
        favorites.favoriteIds.clear();
        FileRepository.getInstance().fileIds.clear();
        // Counted down by a task queued after the three clear tasks; await fails the test if it
        // has not fired within 10 seconds.
        CountDownLatch cleared = new CountDownLatch(1);
        favorites.executors.diskIo.execute(new FavoriteClearer(favorites));
        favorites.executors.diskIo.execute(new RecentClearTask(LibraryRepository.getInstance()));
        favorites.executors.diskIo.execute(new FileCleaner(FileRepository.getInstance()));
        favorites.executors.diskIo.execute(cleared::countDown);
        assertTrue(cleared.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void favoritesByDateOrByNameAsTheAlphabetPreferenceSays_oneRemoved_allCleared() throws Exception {
        ActivityLauncher.toggleFavorite(app, item("f1", "Zulu TV"));
        // The short pause gives the two favorites distinct times, so date order puts the older
        // Zulu TV before Alpha TV.
        Thread.sleep(5);
        ActivityLauncher.toggleFavorite(app, item("f2", "Alpha TV"));

        FavoriteRepository byDate = restartFavorites(false);
        // names gives null until the list is loaded, so the comparison keeps failing and waitFor
        // keeps polling until the rows arrive.
        waitFor(() -> "[Zulu TV, Alpha TV]".equals(names(byDate.mergedFavorites.getValue())));
        assertTrue(byDate.containsHash("f1"));

        FavoriteRepository byName = restartFavorites(true);
        waitFor(() -> "[Alpha TV, Zulu TV]".equals(names(byName.mergedFavorites.getValue())));

        // Toggling an id already present removes it. The id set changes at once, but the merged
        // list updates later, hence the waitFor after it.
        ActivityLauncher.toggleFavorite(app, item("f1", "Zulu TV"));
        assertFalse(byName.containsHash("f1"));
        waitFor(() -> "[Alpha TV]".equals(names(byName.mergedFavorites.getValue())));

        byName.executors.diskIo.execute(new FavoriteClearer(byName));
        waitFor(() -> "[]".equals(names(byName.mergedFavorites.getValue())));
    }

    @Test
    public void recentsNewestFirst_aFileInTheDownloadsFolderScannedThenDeletedWithItsFile() throws Exception {
        LibraryRepository recents = LibraryRepository.getInstance();
        // The empty observer keeps the items LiveData active so that getValue gets filled.
        recents.items.observeForever(list -> { });
        // Inserted older first, yet the expected list is newest first, so the order comes from the
        // date field and not from insertion order.
        recents.executors.diskIo.execute(new RecentInsertTask(recents, recent(1, "Older", 1000)));
        recents.executors.diskIo.execute(new RecentInsertTask(recents, recent(2, "Newer", 2000)));
        waitFor(() -> "[Newer, Older]".equals(names(recents.items.getValue())));

        File folder = new File(Environment.getExternalStorageDirectory(), "Sydavel/Downloads");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        File recorded = new File(folder, "Evening news-1.mp4");
        // 1048576 zero bytes is 1024 × 1024, which the repository must report as "1.00 MB".
        Files.write(recorded.toPath(), new byte[1048576]);
        // A new instance scans the folder when it is made, so it finds the file written just
        // above.
        FileRepository.instance = null;
        FileRepository files = FileRepository.getInstance();
        files.files.observeForever(list -> { });
        waitFor(() -> files.files.getValue() != null && files.files.getValue().size() == 1);
        FileEntity scanned = files.files.getValue().get(0);
        // The scanned name drops the ".mp4" extension, while path keeps the full file path.
        assertEquals("Evening news-1", scanned.name);
        assertEquals(recorded.getPath(), scanned.path);
        assertEquals("1.00 MB", scanned.size);

        // Removal takes the row id and the path; the checks below require both the row and the
        // file on disk to be gone.
        files.removeFile(scanned.id, scanned.path);
        waitFor(() -> files.files.getValue().isEmpty());
        assertFalse(recorded.exists());
    }

    /** A new process: the repository reads the order preference once, when it is made. */
    private FavoriteRepository restartFavorites(boolean alphabet) {
        // commit writes synchronously, so the repository built next reads this value. Idling the
        // main looper then runs whatever its creation posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ALPHABET, alphabet).commit();
        FavoriteRepository.instance = null;
        FavoriteRepository repository = FavoriteRepository.getInstance();
        ShadowLooper.idleMainLooper();
        repository.mergedFavorites.observeForever(list -> { });
        return repository;
    }

    /**
     * List entry in the map form toggleFavorite takes: "_id" is the hash containsHash looks up,
     * and "name" is the shown name.
     */
    private static HashMap<String, String> item(String id, String name) {
        HashMap<String, String> item = new HashMap<>();
        item.put("_id", id);
        item.put("name", name);
        return item;
    }

    private static RecentEntity recent(int id, String name, long date) {
        RecentEntity recent = new RecentEntity();
        recent.id = id;
        // The hash is the id as text, so the two recents get distinct hashes "1" and "2".
        recent.hash = String.valueOf(id);
        recent.name = name;
        recent.date = date;
        return recent;
    }

    private static String names(List<?> list) {
        if (list == null) return null;
        List<String> names = new ArrayList<>();
        for (Object entry : list) {
            // Any entry that is not a FavoriteEntity is cast to RecentEntity, so only these two
            // entity types may be passed.
            names.add(entry instanceof FavoriteEntity ? ((FavoriteEntity) entry).name : ((RecentEntity) entry).name);
        }
        return names.toString();
    }
}
