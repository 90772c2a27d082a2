/*
 * Stand-in for the Android host that starts the TV UI (see PhoneStart): Robolectric runs App and
 * com.sydavel.tv.TVActivity on a television configuration and UI mode with the stand-in server.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import app.eldabex.AppUtils;
import app.library.FileRepository;
import app.library.FileScanner;
import app.tv.browse.MainBrowseFragment;
import app.tv.model.Live;
import app.util.ActivityLauncher;

import com.sydavel.android.R;
import com.sydavel.tv.TVActivity;
import com.sydavel.tv.TVWelcomeActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/**
 * The TV start (README): runs the app's TV home under Robolectric on a television configuration and UI
 * mode against the stand-in server, as the host would, and prints the rows and cards the home screen
 * shows. The user accepts the EULA, grants the storage permissions, plays the first live channel and
 * stars the second; a recording lies in the downloads folder.
 * Run: mvn -q test -Dtest=TvStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        File recordings = new File(Environment.getExternalStorageDirectory(), "Sydavel/Downloads");
        recordings.mkdirs();
        try (InputStream clip = new URL(System.getProperty("sydavel.server", "http://localhost:8642") + "/media/clip.mp4").openStream()) {
            Files.copy(clip, new File(recordings, "Info France.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // the library's scan of the downloads folder, as at the app's next start
        FileRepository files = FileRepository.getInstance();
        files.executors.diskIo.execute(new FileScanner(files));

        // a TV reports the television UI mode, which the app asks for its TV screens (update, about)
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        TVActivity home = Robolectric.buildActivity(TVActivity.class).setup().get();
        Intent welcome = shadowOf(home).getNextStartedActivityForResult().intent;
        TVWelcomeActivity eula = Robolectric.buildActivity(TVWelcomeActivity.class, welcome).setup().get();
        eula.findViewById(R.id.welcome_accept).performClick();
        System.out.println("EULA accepted: " + shadowOf(eula).getResultCode());
        shadowOf(home).receiveResult(welcome, shadowOf(eula).getResultCode(), null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        MainBrowseFragment browse = (MainBrowseFragment) home.getSupportFragmentManager()
                .findFragmentByTag(MainBrowseFragment.class.getName());
        waitFor(() -> browse.indexOfRowById(2) >= 0 && browse.indexOfRowById(5) >= 0);
        ListRow live = (ListRow) browse.rowsAdapter.get(browse.indexOfRowById(2));
        browse.getOnItemViewClickedListener().onItemClicked(null, live.getAdapter().get(0), null, live);
        Intent played = shadowOf(home).getNextStartedActivity();
        System.out.println("plays: " + AppUtils.parseQuery(played.getStringExtra("item")).get("name") + " in "
                + played.getComponent().getClassName());
        HashMap<String, String> starred = AppUtils.parseQuery(((Live) live.getAdapter().get(1)).thumbnailUrl);
        ActivityLauncher.toggleFavorite(app, starred);
        System.out.println("stars: " + starred.get("name"));
        waitFor(() -> browse.indexOfRowById(0) >= 0 && browse.indexOfRowById(3) >= 0);

        for (int i = 0; i < browse.rowsAdapter.size(); i++) {
            ListRow row = (ListRow) browse.rowsAdapter.get(i);
            StringBuilder line = new StringBuilder(row.getHeaderItem().getName()).append(':');
            ObjectAdapter cards = row.getAdapter();
            for (int j = 0; j < cards.size(); j++) {
                Object title = cards.get(j).getClass().getField("title").get(cards.get(j));
                line.append(j == 0 ? " " : " | ").append(title == null ? "[tile]" : title);
            }
            System.out.println(line);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
