/*
 * Exercises the recording feature end to end under Robolectric. setUp empties the shared downloads
 * folder and the stored file rows, then creates one DownloadService and routes the app's
 * bindService to its binder. Each test starts recordings with intents sent to that instance and
 * holds a recording at its start by locking the service object. While locked, the queue tab,
 * executor and pending tasks are inspected; after release, await polls until the files tab changes
 * or the service stops itself. Helpers build channel maps, open the dashboard, find pager tabs,
 * lay out rows and drive a row's delete menu item.
 */
package app.downloads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.list.PhoneListsTest;
import app.eldabex.AppUtils;
import app.executor.AppExecutors;
import app.library.FileCleaner;
import app.library.FileRepository;
import app.library.QueueRepository;
import app.ui.dialog.TimePickerDialog;
import app.util.ActivityLauncher;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.downloader.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Recording: the downloads screen's picker starts DownloadService, the queue tab shows the item while
 * it runs, the files tab lists the file after; cancelling, deleting and an unreachable stream.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Base of the media server: the system property when set, otherwise a local default. Every
     * channel URL and image URL below is built from it.
     */
    private static final String BASE = System.getProperty("sydavel.server", "http://localhost:8642");
    private Application app;
    private File downloads;
    private ServiceController<DownloadService> controller;
    private DownloadService service;
    private DashBoardActivity activity;

    @Before
    public void setUp() throws Exception {
        // The application comes from PhoneListsTest.acceptedApp, and the storage permission is
        // granted on its shadow before any screen or recording runs.
        app = PhoneListsTest.acceptedApp();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The service names its files once per process: storage is pointed at that folder.
        downloads = new File(DownloadService.FILE_PATH_FORMAT).getParentFile();
        // The storage root is the grandparent of the downloads folder that FILE_PATH_FORMAT's
        // parent names, so the shadow's external directory contains the app folder, which contains
        // downloads.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // mkdirs runs only when the folder is missing; if both checks are false, setUp fails.
        // Emptying the folder makes name suffixes restart at -1 and folder counts start at zero.
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        for (File file : downloads.listFiles()) file.delete();
        // Rows left by an earlier test of this process go too.
        FileRepository files = FileRepository.getInstance();
        // The cleaner deletes the stored files from disk, so it must be done before a recording starts.
        CountDownLatch cleaned = new CountDownLatch(1);
        // The cleaner runs on the repository's own disk executor, so it is ordered with that
        // executor's other work. The latch lets the test thread wait for it, failing setUp after
        // 20 seconds.
        files.executors.diskIo.execute(() -> { new FileCleaner(files).run(); cleaned.countDown(); });
        assertTrue(cleaned.await(20, TimeUnit.SECONDS));
        // One service instance is created per test. Its binder is registered for bindService, so
        // the activity's binding and the tests' direct field reads reach the same object.
        controller = Robolectric.buildService(DownloadService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
    }

    /**
     * Builds a channel row as a string map with a fixed category, language and image; only the url
     * decides what a recording fetches.
     */
    private static HashMap<String, String> channel(String id, String name, String url) {
        HashMap<String, String> item = new HashMap<>();
        item.put("_id", id);
        item.put("name", name);
        item.put("category", "news");
        item.put("language", "french");
        item.put("img", BASE + "/img/news.png");
        item.put("url", url);
        return item;
    }

    /** The intent DashBoardActivity.onTimeSelected sends. */
    private static Intent recording(HashMap<String, String> item, int duration) {
        // Duration is stored as a millisecond string, e.g. 60000 for one minute, the value the
        // picker's first row produces in the first test.
        item.put("duration", String.valueOf(duration));
        // The map is encoded with AppUtils.buildQuery into the "item" extra; the tests read such
        // extras back with parseQuery.
        return new Intent("com.sydavel.download.ACTION_START_DOWNLOAD")
                .putExtra("item", AppUtils.buildQuery(item));
    }

    /** Opens the downloads screen, or with an item the home screen and then the row menu's "download". */
    private void open(HashMap<String, String> item) {
        Intent intent = new Intent(app, DashBoardActivity.class);
        // Without an item, this action opens the downloads screen directly.
        if (item == null) intent.setAction("com.sydavel.download.ACTION_OPEN_DOWNLOAD");
        ActivityController<DashBoardActivity> controller = Robolectric.buildActivity(DashBoardActivity.class, intent).setup();
        activity = controller.get();
        idle();
        if (item != null) {
            // ActivityLauncher.download starts the dashboard again. newIntent hands that started
            // intent to the existing activity, after which the first test finds a
            // TimePickerDialog.
            ActivityLauncher.download(activity, DashBoardActivity.class, item);
            controller.newIntent(shadowOf(activity).getNextStartedActivity());
            idle();
        }
    }

    /**
     * The pager is looked up by its class name as tag, then its child fragments are searched by
     * type. The first match is returned; none fails with the tab's simple name.
     */
    private <T extends Fragment> T tab(Class<T> type) {
        DownloadsPagerFragment pager = (DownloadsPagerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DownloadsPagerFragment.class.getName());
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Runs the main looper and the disk executor, then waits a little for the other threads. */
    private static void idle() {
        try {
            // An empty task is queued on the disk executor without waiting for it. Three rounds of
            // a 10 ms sleep followed by a main-looper idle give background threads about 30 ms to
            // post results, which each idle delivers.
            AppExecutors.getInstance().diskIo.execute(() -> { });
            for (int i = 0; i < 3; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The condition is checked before the 20-second nanoTime deadline, so one that already holds
     * returns without idling. Otherwise the test idles between checks and fails with the awaited
     * name.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.call()) {
            assertTrue("timed out waiting: " + what, System.nanoTime() < end);
            idle();
        }
    }

    /** The row at position, laid out as on a screen. */
    private static View row(RecyclerView list, int position) {
        // View holders exist only after a layout pass, so the list is measured and laid out at a
        // fixed 480 by 800 first. A position not laid out gives a null holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's "more" button, then "delete" in its popup menu. */
    private static void delete(RecyclerView list, int position, PopupMenu.OnMenuItemClickListener tab, int menu) {
        View row = row(list, position);
        // After clicking more, the tab's listener receives the delete item from a separate popup
        // inflated from the same menu resource, not from the popup the click shows.
        row.findViewById(R.id.more).performClick();
        PopupMenu popup = new PopupMenu(row.getContext(), row);
        popup.inflate(menu);
        tab.onMenuItemClick(popup.getMenu().findItem(R.id.delete));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8 KB at a time until read returns zero or -1, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void recordsFromPickerIntoDownloadsFolder_queueThenFiles_playsAndDeletes() throws Exception {
        HashMap<String, String> item = channel("a3a34880cafe744ce490814b39d53524", "Info France", BASE + "/media/clip.mp4");
        // A first recording: neither the app's folder nor its downloads folder exists yet.
        assertTrue(downloads.delete() && downloads.getParentFile().delete());
        open(item);

        // The picker's first row (one minute) starts the service with the item and its duration.
        TimePickerDialog picker = (TimePickerDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(TimePickerDialog.class.getName());
        // Row 0 is checked and start is clicked. The loop skips started services with a null
        // action and keeps the first that has one, or null when none is left.
        picker.listView.setItemChecked(0, true);
        picker.getDialog().findViewById(R.id.start).performClick();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && start.getAction() == null);
        assertNotNull("no recording started", start);
        // Row 0 of the picker yields 60000 ms, one minute.
        assertEquals("60000", AppUtils.parseQuery(start.getStringExtra("item")).get("duration"));

        DownloadsFragment queue = tab(DownloadsFragment.class);
        LocalFilesFragment files = tab(LocalFilesFragment.class);
        // Held, the service's lock keeps the recording at its start, so the queue shows it running.
        synchronized (service) {
            // With the lock held, the recording's worker is counted as the executor's one active
            // task, and the files tab stays empty until the synchronized block ends.
            controller.withIntent(start).startCommand(0, 1);
            await("queued", () -> queue.queueAdapter.getItemCount() == 1);
            assertEquals("Info France", queue.queueAdapter.getItem(0).getName());
            assertEquals(1, service.executor.getActiveCount());
            assertEquals(0, files.filesAdapter.getItemCount());
        }
        // Once the lock is released the recording completes, leaving one file row and an empty
        // queue.
        await("recorded", () -> files.filesAdapter.getItemCount() == 1 && queue.queueAdapter.getItemCount() == 0);

        // The first recording of a name gets suffix -1 and the .mp4 extension.
        File recorded = new File(downloads, "Info France-1.mp4");
        assertEquals(recorded.getPath(), files.filesAdapter.getItem(0).getPath());
        // The file must equal, byte for byte, a fresh fetch of the same URL, so the whole clip was
        // written.
        assertArrayEquals(read(new URL(BASE + "/media/clip.mp4").openStream()), Files.readAllBytes(recorded.toPath()));

        // A tap plays the file through DashBoardActivity.
        row(files.list, 0).performClick();
        // The next started activity carries the local-play action, with the file's path as the
        // item's url.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sydavel.player.ACTION_PLAY_LOCAL", play.getAction());
        assertEquals(recorded.getPath(), AppUtils.parseQuery(play.getStringExtra("item")).get("url"));

        // Deleting through the files tab's menu must remove both the row and the file on disk.
        delete(files.list, 0, files, R.menu.downloads_file_menu);
        await("deleted", () -> files.filesAdapter.getItemCount() == 0);
        assertFalse(recorded.exists());
    }

    @Test
    public void cancellingAQueuedRecordingRemovesItAndRecordsOnlyTheOther() throws Exception {
        open(null);
        DownloadsFragment queue = tab(DownloadsFragment.class);
        LocalFilesFragment files = tab(LocalFilesFragment.class);
        synchronized (service) {
            // Both recordings are started under the lock: the first is taken by the executor and
            // the second waits. Deleting queue row 1 cancels the waiting one, leaving pendingTasks
            // empty.
            controller.withIntent(recording(channel("a3a34880cafe744ce490814b39d53524", "Info France", BASE + "/media/clip.mp4"), 60000)).startCommand(0, 1);
            controller.withIntent(recording(channel("b71c838ca70a3e914167c2f15c5e1a02", "World News", BASE + "/media/live.m3u8"), 60000)).startCommand(0, 2);
            await("both queued", () -> queue.queueAdapter.getItemCount() == 2);
            assertEquals("World News", queue.queueAdapter.getItem(1).getName());
            delete(queue.list, 1, queue, R.menu.downloads_queue_menu);
            await("cancelled", () -> queue.queueAdapter.getItemCount() == 1);
            assertEquals(0, service.pendingTasks.size());
        }
        // Only the first recording runs to completion, so the executor completes one task and no
        // file exists for the cancelled name.
        await("recorded", () -> files.filesAdapter.getItemCount() == 1 && queue.queueAdapter.getItemCount() == 0);
        assertEquals("Info France-1", files.filesAdapter.getItem(0).getName());
        assertEquals(1, service.executor.getCompletedTaskCount());
        assertFalse(new File(downloads, "World News-1.mp4").exists());
    }

    @Test
    public void cancellingAQueuedRecordingKeepsTheRunningOneInItsName() throws Exception {
        synchronized (service) {
            controller.withIntent(recording(channel("a3a34880cafe744ce490814b39d53524", "Info France", BASE + "/media/clip.mp4"), 60000)).startCommand(0, 1);
            controller.withIntent(recording(channel("b71c838ca70a3e914167c2f15c5e1a02", "World News", BASE + "/media/live.m3u8"), 60000)).startCommand(0, 2);
            // A message with what 3, arg1 1 and the hash of "World News-1" as arg2 is sent through
            // the binder. The row with that same hash is removed from QueueRepository directly.
            new Messenger(service.onBind(null)).send(Message.obtain(null, 3, 1, "World News-1".hashCode()));
            QueueRepository.getInstance().removeFromQueue("World News-1".hashCode());
            idle();
            // "Info France-1" still belongs to the running recording, so the next name for that
            // channel is -2.
            assertEquals(new File(downloads, "Info France-2.mp4").getPath(), service.uniqueFileName("Info France"));
        }
        // Leaving the block releases the running recording, and the test ends once the service has
        // stopped itself.
        await("recorded", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aNameBumpedPastAQueuedRecordingIsCheckedAgainstTheFolder() throws Exception {
        // -1 is reserved by queuedNames and -2 exists on disk. The name must clear both checks: 1
        // is queued, 2 is on disk, so 3 is the first free suffix.
        assertTrue(new File(downloads, "Info France-2.mp4").createNewFile());
        service.queuedNames.add("Info France-1");
        assertEquals(new File(downloads, "Info France-3.mp4").getPath(), service.uniqueFileName("Info France"));
    }

    @Test
    public void aRecordingWithoutDurationOrClientRecordsTheClipThenStopsTheService() throws Exception {
        HashMap<String, String> item = channel("a3a34880cafe744ce490814b39d53524", "Info France", BASE + "/media/clip.mp4");
        // The intent carries only the channel map, with no duration, and nothing is bound or
        // registered before it. The file must still appear, and the service must stop itself.
        controller.withIntent(new Intent("com.sydavel.download.ACTION_START_DOWNLOAD").putExtra("item", AppUtils.buildQuery(item))).startCommand(0, 1);
        await("recorded", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(new File(downloads, "Info France-1.mp4").exists());
    }

    @Test
    public void unreachableStreamEndsInFailureWithItsRowsRemoved() throws Exception {
        int port;
        // Binding port 0 picks a free port, and the socket is closed at once, so nothing listens
        // there when the recording connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        open(null);
        DownloadsFragment queue = tab(DownloadsFragment.class);
        LocalFilesFragment files = tab(LocalFilesFragment.class);
        List<Integer> states = new ArrayList<>();
        // A message with what 1 and a replyTo messenger is sent to the service. Every message the
        // service sends back to that handler adds its what to states on the main looper.
        Message register = Message.obtain(null, 1);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.what);
            }
        });
        new Messenger(service.onBind(null)).send(register);
        synchronized (service) {
            controller.withIntent(recording(channel("0000", "Gone", "http://localhost:" + port + "/media/clip.mp4"), 60000)).startCommand(0, 1);
            await("queued", () -> queue.queueAdapter.getItemCount() == 1);
        }
        // The test waits for state 6 together with an empty queue. It then requires no file row,
        // no state 5 and an empty downloads folder.
        await("failed", () -> states.contains(6) && queue.queueAdapter.getItemCount() == 0);
        assertEquals(0, files.filesAdapter.getItemCount());
        assertFalse(states.contains(5));
        assertEquals(0, downloads.listFiles().length);
    }
}
