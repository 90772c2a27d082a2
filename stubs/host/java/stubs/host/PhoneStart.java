/*
 * Stand-in for the Android host that starts the phone UI: Robolectric runs App and the launcher
 * activity (DashBoardActivity) as a device would, with the stand-in server of stubs/server, and
 * plays the user's part at the start (the licence agreement, the storage permissions). Run by the
 * README's start command; start() prints what the home screen shows.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.dashboard.DashboardFragment;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.android.WelcomeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Starts the launcher activity; the user answers the licence agreement (accept or decline) and,
     * when accepted, grants the storage permissions. Returns the dashboard activity.
     */
    public static DashBoardActivity launch(boolean acceptEula) throws java.io.IOException {
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), DashBoardActivity.class);
        DashBoardActivity home = Robolectric.buildActivity(DashBoardActivity.class, main).setup().get();
        ShadowActivity shadow = shadowOf(home);
        ShadowActivity.IntentForResult welcome = shadow.getNextStartedActivityForResult();
        if (welcome != null) {
            WelcomeActivity eula = Robolectric.buildActivity(WelcomeActivity.class, welcome.intent).setup().get();
            eula.findViewById(acceptEula ? R.id.welcome_accept : R.id.welcome_decline).performClick();
            shadow.receiveResult(welcome.intent, shadowOf(eula).getResultCode(), shadowOf(eula).getResultIntent());
        }
        idle(600);
        if (!home.isFinishing()) {
            // The permission request is answered as a user who allows it.
            home.onRequestPermissionsResult(0x64, STORAGE,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        return home;
    }

    /** The home screen of a started dashboard, once its live row has loaded (or timeoutMillis passed). */
    public static DashboardFragment home(DashBoardActivity activity, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        DashboardFragment home;
        do {
            idle(0);
            home = (DashboardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (home != null && home.liveAdapter != null && !home.liveAdapter.items.isEmpty()) {
                break;
            }
            sleep(50);
        } while (System.currentTimeMillis() < end);
        return home;
    }

    public static List<String> names(List<HashMap<String, String>> items) {
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> item : items) {
            names.add(item.get("name"));
        }
        return names;
    }

    @Test
    public void start() throws java.io.IOException {
        DashBoardActivity activity = launch(true);
        DashboardFragment home = home(activity, 20000);
        System.out.println();
        System.out.println("Phone home screen (" + activity.getTitle() + ")");
        System.out.println("Categories: " + String.join(", ", home.categoryAdapter.categories));
        List<String> recents = new ArrayList<>();
        if (home.recentAdapter.items != null) {
            for (app.library.RecentItem item : home.recentAdapter.items) {
                recents.add(item.getName());
            }
        }
        System.out.println("Recently watched: " + (recents.isEmpty() ? "(none yet)" : String.join(", ", recents)));
        System.out.println("Live: " + String.join(", ", names(home.liveAdapter.items)));
        System.out.println();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
