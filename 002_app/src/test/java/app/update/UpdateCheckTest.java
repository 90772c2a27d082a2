/*
 * Runs the app's update check against StubServer, which reports a version and md5 for an APK
 * downloaded into public Downloads. When the reported version is newer and the md5 matches, the
 * test expects notification 100 and a started UpdateActivity carrying the version name. check()
 * hosts UpdateFragment in a bare FragmentActivity and starts the download with its listener. It
 * blocks on the result and idles the main looper so posted callbacks run. The last test drives the
 * same check from the scheduled job and the status service, waiting through the downloader's
 * static task. StubServer is reset before and after each test so a version or md5 set in one test
 * never reaches another.
 */
package app.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sydavel.android.R;
import com.sydavel.android.UpdateActivity;
import com.sydavel.services.StatusJobService;
import com.sydavel.services.StatusService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StubServer;

/** The update check against the stand-in status server: download, md5 check, update screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted so the download into public external storage is allowed under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // public directories under external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void tearDown() {
        StubServer.reset();
    }

    /** Starts the check the way the dashboard does, through UpdateFragment, and waits for its result. */
    private FragmentActivity check() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        UpdateFragment fragment = new UpdateFragment();
        // commitNow attaches the fragment synchronously, so its updateListener belongs to an added
        // fragment before the download starts.
        host.getSupportFragmentManager().beginTransaction().add(fragment, UpdateFragment.TAG).commitNow();
        // get blocks the test thread for at most 30 seconds until the background check and
        // download finish.
        UpdateDownloader.startUpdate(fragment.updateListener, false).execute().get(30, TimeUnit.SECONDS);
        // The listener's results are posted to the main thread. Idling runs them, which is when
        // the notification is posted and any activity is started.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private void finish() throws Exception {
        // Used when a service, not check(), started the download: waits on the downloader's static
        // current task, then runs its posted callbacks.
        UpdateDownloader._instance.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File apk() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sydavel.apk");
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndShown() throws Exception {
        // Reports a version that this test expects to be treated as newer than the installed one.
        StubServer.setVersion(21412799, "2.14.99");
        Intent started = shadowOf(check()).getNextStartedActivity();

        assertTrue(apk().length() > 0);
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2.14.99", started.getStringExtra("versionName"));
        // "notification" is the same name as Context.NOTIFICATION_SERVICE; id 100 is the update
        // notification checked throughout.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(100));

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, started).setup().get();
        assertEquals(app.getString(R.string.update_service_version, "2.14.99"),
                ((TextView) screen.findViewById(R.id.update_version)).getText().toString());
        screen.findViewById(R.id.update_install).performClick();
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a file-provider content URI for the APK, not a file path.
        assertEquals("content://com.sydavel.android.fileprovider/downloads/sydavel.apk", install.getDataString());

        // a file put in its place that is not this app's package goes to no installer
        Files.write(apk().toPath(), new byte[] {'P', 'K'});
        screen.findViewById(R.id.update_install).performClick();
        // The second click starts nothing, so the screen looks at the file's contents at click
        // time rather than reusing the first result.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void wrongMd5OrOlderVersionShowsNothing() throws Exception {
        StubServer.setVersion(21412799, "2.14.99");
        // With this md5 reported, the test expects the downloaded file to stay on disk but no
        // update screen to start.
        StubServer.setMd5("00000000000000000000000000000000");
        assertNull(shadowOf(check()).getNextStartedActivity());
        assertTrue(apk().exists());

        // Clears the md5 override so only the older version differs in the second case.
        StubServer.reset();
        StubServer.setVersion(21412704, "2.14.11");
        // Removing the leftover file means exists() afterwards shows whether the older version was
        // downloaded; it must not be.
        apk().delete();
        assertNull(shadowOf(check()).getNextStartedActivity());
        assertFalse(apk().exists());
        assertNull(shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(100));
    }

    @Test
    public void scheduledJobAndStatusServiceRunTheSameCheck() throws Exception {
        // the app's start schedules job 2001 and an alarm for the status service; boot re-arms the service
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(2001);
        assertEquals(StatusJobService.class.getName(), job.getService().getClassName());
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Takes the first manifest receiver for boot, instantiates it by reflection and calls
        // onReceive directly, as the system would at boot.
        String receiver = app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, boot);
        List<Long> serviceAlarms = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Keeps only alarms whose PendingIntent targets StatusService, recording their repeat
            // intervals.
            if (StatusService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                serviceAlarms.add(alarm.interval);
            }
        }
        // 17 × 60 × 60 × 1000 = 61,200,000 ms (17 hours) and 240 × 60 × 1000 = 14,400,000 ms (4
        // hours). Both intervals must be scheduled.
        assertTrue(serviceAlarms.contains(17 * 60 * 60 * 1000L));
        assertTrue(serviceAlarms.contains(240 * 60 * 1000L));

        StubServer.setVersion(21412799, "2.14.99");
        // Start id 1 with no flags.
        StatusService service = Robolectric.buildService(StatusService.class).create().startCommand(0, 1).get();
        finish();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // delete succeeds only if the service run downloaded the APK; it also clears the file so
        // the job run below must download it again.
        assertTrue(apk().delete());

        StatusJobService jobService = Robolectric.buildService(StatusJobService.class).create().get();
        // true reports that the job's work continues in the background; the test passes no
        // JobParameters.
        assertTrue(jobService.onStartJob(null));
        finish();
        // The job must mark itself finished once the download ends, and the notification title
        // then asks to install.
        assertTrue(shadowOf(jobService).getIsJobFinished());
        assertTrue(apk().exists());
        assertEquals(app.getString(R.string.update_service_install_title), shadowOf(
                shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(100)).getContentTitle());
    }
}
