/*
 * Runs downloads requested through start intents and reports their progress to bound clients over
 * Messenger. onStartCommand parses the request's query string and picks a free .mp4 path with
 * uniqueFileName. It reuses or creates a DownloadItem, queues its runnable on a one-thread
 * executor and stores a QueueEntity. ServiceHandler handles result codes posted to the main looper
 * and updates the queue and file repositories. IncomingHandler registers clients and cancels
 * downloads by size. queuedNames, activeDownloads, pendingTasks and recycledDownloads are shared
 * and read under the service monitor; finishDownload stops the service once all four are idle.
 */
package com.sydavel.downloader;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.data.db.FileEntity;
import app.data.db.QueueEntity;
import app.download.item.DownloadItem;
import app.eldabex.AppUtils;
import app.eldabex.LockHolder;
import app.eldabex.RequestCounter;
import app.library.FileRepository;
import app.library.QueueInsertTask;
import app.library.QueueRepository;

import com.sydavel.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadService extends Service {

    public static final String TAG = DownloadService.class.getName();
    /**
     * Group 1 is the shortest prefix, group 2 the digits just before the extension, and group 3
     * everything from the first dot onward; since group 1 can take the whole string, matches()
     * succeeds on any input.
     */
    public static final Pattern FILENAME_PATTERN = Pattern.compile("(.*?)(\\d+)?(\\..*)?");
    /**
     * Built once, when the class loads, under the external storage root; %s receives the name
     * after uniqueFileName strips its slashes and hyphens.
     */
    public static final String FILE_PATH_FORMAT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
            + "Sydavel/Downloads" + File.separator + "%s.mp4";

    public static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;

    static final String ACTION_START_DOWNLOAD = "com.sydavel.download.ACTION_START_DOWNLOAD";
    private static final String INFO_DOWNLOAD = "item";

    /**
     * Assigned in onCreate from the same counter that numbers new DownloadItems.
     */
    public int serviceId;

    /**
     * Base names of requests accepted and not yet finished or cancelled, which uniqueFileName
     * treats as taken even though no file exists yet.
     */
    public final ArrayList<String> queuedNames = new ArrayList<>();
    /**
     * Locks are acquired on every start command that has an action and released in onDestroy.
     */
    public final LockHolder notifier = new LockHolder();
    public final ArrayList<DownloadItem> activeDownloads = new ArrayList<>();
    /**
     * The executor's work queue; cancel and onDestroy copy it to an array before walking it.
     */
    public final BlockingQueue<Runnable> pendingTasks = new LinkedBlockingQueue<>();

    /**
     * Polled by onStartCommand so a spare DownloadItem is reused before a new one is built.
     */
    public final Queue<DownloadItem> recycledDownloads = new LinkedBlockingQueue<>();
    /**
     * One core thread, so downloads run one at a time in FIFO order and the rest wait in
     * pendingTasks.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TIME_UNIT, pendingTasks);

    /**
     * replyTo messengers added by code 1 and dropped by code 2 or when a send throws
     * RemoteException.
     */
    public final ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Its binder is what onBind returns, so client messages arrive at IncomingHandler.
     */
    public final Messenger messenger = new Messenger(new IncomingHandler(this));
    public ServiceHandler handler;

    /**
     * Applies download results on the main looper: 3 drops a record, 5 stores a finished file, 6
     * deletes one, and 7 and 8 discard one; it holds the service weakly and ignores messages once
     * the service is collected.
     */
    public static final class ServiceHandler extends Handler {

        public final WeakReference<DownloadService> serviceRef;

        public ServiceHandler(DownloadService service, Looper looper) {
            super(looper);
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            DownloadService service = serviceRef.get();
            QueueRepository queueRepository = QueueRepository.getInstance();
            FileRepository fileRepository = FileRepository.getInstance();
            if (service == null) return;
            switch (msg.what) {
                // Records are keyed by the item's getSize value, so the queue row and the file row
                // go together.
                case 3:
                    DownloadItem download = (DownloadItem) msg.obj;
                    queueRepository.removeFromQueue(download.getSize());
                    fileRepository.removeFile(download.getSize(), download.sizeText);
                    // Remove from active downloads if already exists
                    service.activeDownloads.remove(download);
                    service.notifyClients(msg.what, download.toJson());
                    break;
                // Completion: the item leaves the active list and the queue, and a FileEntity
                // describing the file on disk is stored.
                case 5:
                    download = (DownloadItem) msg.obj;
                    service.activeDownloads.remove(download);
                    queueRepository.removeFromQueue(download.getSize());
                    FileEntity entity = new FileEntity();
                     entity.language = download.getLanguage();
                     entity.name = AppUtils.fileBaseName(download.sizeText);
                     entity.description = download.getDescription();

                    File file = new File(download.sizeText);
                    // Bytes are shown in MiB with two decimals: 5,242,880 bytes gives 5242880 /
                    // 1048576 = "5.00 MB".
                    if (file.exists())
                        entity.size = String.format(Locale.US, "%.2f",  (float) file.length() / (1024 * 1024))+" MB";
                    else entity.size =  "0 MB";

                    // The request's category is kept when present and non-empty; otherwise the
                    // default string resource is used.
                    entity.category = download.info != null && !TextUtils.isEmpty(download.info.get("category"))
                            ? download.info.get("category")
                            : download.service.getString(R.string.download_default_category);

                    File file2 = new File(download.sizeText);

                    // The file's last-modified time is used when it exists, else the epoch, both
                    // formatted with the item's dateFormat.
                    entity.date = file2.exists()
                            ? download.dateFormat.format(new Date(file2.lastModified()))
                            : download.dateFormat.format(new Date(0));

                    entity.path = download.sizeText; // File absolute path string
                     entity.hash = String.valueOf(download.getSize());
                     entity.id = download.getSize();
                    fileRepository.addFile(entity);

                    // Clients are told before finishDownload runs, since that call clears the
                    // item's info map, runnable and icon.
                    service.notifyClients(msg.what, download.toJson());
                    DownloadService.finishDownload(service, download);
                    break;
                // Besides dropping both records and the file, deleteDownload sends code 6 to
                // clients itself.
                case 6:
                    download = (DownloadItem) msg.obj;
                    service.activeDownloads.remove(download);
                    queueRepository.removeFromQueue(download.getSize());
                     fileRepository.removeFile(download.getSize(), download.sizeText);
                    DownloadService.deleteDownload(service, download);
                    DownloadService.finishDownload(service, download);
                    break;
                // Both codes delete the file and notify with a null payload, leaving the
                // repositories as they are.
                case 8:
                case 7:
                    download = (DownloadItem) msg.obj;
                    DownloadService.deleteDownload(service, download);
                    service.notifyClients(msg.what, null);
                    DownloadService.finishDownload(service, download);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Built without a looper argument, so it uses the looper of the thread that creates the
     * service's messenger; it serves register, unregister and cancel requests.
     */
    public static class IncomingHandler extends Handler {

        public final WeakReference<DownloadService> serviceRef;

        public IncomingHandler(DownloadService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService service = serviceRef.get();
            switch (msg.what) {
                case 1:
                    service.clients.add(msg.replyTo);
                    break;
                case 2:
                    service.clients.remove(msg.replyTo);
                    break;
                // Cancel: arg2 holds the size key. Both queues are copied before taking the lock,
                // so the loops below walk snapshots.
                case 3:
                    int itemSize = msg.arg2;
                    service.notifyClients(3, msg.obj);
                    DownloadItem item;
                    int size = service.pendingTasks.size();
                    DownloadRunnable[] tasks = new DownloadRunnable[size];
                    int downloadsSize = service.recycledDownloads.size();
                    DownloadItem[] downloadList = new DownloadItem[downloadsSize];

                    service.pendingTasks.toArray(tasks);
                    service.recycledDownloads.toArray(downloadList);

                    synchronized (service) {
                        // The loop breaks straight after removing, so the list is not iterated
                        // again after it changes.
                        for (DownloadItem download : service.activeDownloads) {
                            if (download.getSize() == itemSize) {
                                download.runnable.stop();
                                service.activeDownloads.remove(download);
                                service.queuedNames.remove(AppUtils.fileBaseName(download.sizeText));
                                break;
                            }
                        }
                        for (int i = 0; i < size; i++) {
                            DownloadRunnable task = tasks[i];
                            // Slots stay null if the worker took a task between size() and
                            // toArray().
                            if (task == null) continue;
                            item = (DownloadItem) task.callback;
                            if (item.getSize() == itemSize) {
                                // Removing from the executor takes the runnable out of
                                // pendingTasks, so it never starts.
                                service.executor.remove(task);
                                service.queuedNames.remove(AppUtils.fileBaseName(item.sizeText));
                            }
                        }
                        for (int i = 0; i < downloadsSize; i++) {
                            item = downloadList[i];
                            if (item == null) continue;
                            if (item.getSize() == itemSize) {
                                if (item.runnable != null)
                                    item.runnable.stop();
                            }
                        }
                    }

                    // With a null item this only runs the idle check, which may stop the service.
                    DownloadService.finishDownload(service, null);
                    NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null)
                        notificationManager.cancelAll();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * The result handler runs on the main looper, the same thread as IncomingHandler, so both
     * handlers change the lists from one thread.
     */
    @Override
    public void onCreate() {
        serviceId = RequestCounter.counter.incrementAndGet();
        Looper looper = Looper.getMainLooper();
        this.handler = new ServiceHandler(this, looper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);

        // Clients are told with code 2 before downloads are torn down: active runnables are
        // stopped, queued tasks removed, and recycled items with a live thread stopped.
        notifyClients(2, null);
        int size = pendingTasks.size();
        DownloadRunnable[] tasks = new DownloadRunnable[size];

        int downloadsSize = recycledDownloads.size();
        DownloadItem[] downloadList = new DownloadItem[downloadsSize];

        pendingTasks.toArray(tasks);
        recycledDownloads.toArray(downloadList);

        synchronized (this) {
            for (DownloadItem download : activeDownloads)
                download.runnable.stop();

            activeDownloads.clear();
            DownloadItem item;
            for (int i = 0; i < size; i++) {
                DownloadRunnable task = tasks[i];
                executor.remove(task);
            }

            for (int i = 0; i < downloadsSize; i++) {
                item = downloadList[i];
                if (item == null) continue;
                Thread thread = null;
                // The item's thread is read while holding the monitor of the service the item
                // belongs to.
                synchronized (item.service) {
                    thread = item.thread;
                }
                if (thread != null)
                    item.runnable.stop();
            }
        }

        notifier.releaseLocks();
        queuedNames.clear();
        executor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;

        String action = intent.getAction();
        if (ACTION_START_DOWNLOAD.equals(action)) {
            Bundle info = intent.getExtras();
            if (info != null) {
                HashMap<String, String> map = AppUtils.parseQuery(info.getString(INFO_DOWNLOAD));

                synchronized (this) {
                    String name = map.get("name");
                    String poster = map.get("img");
                    String category = map.get("category");
                    if (name != null && poster != null && category != null) {

                        String path = uniqueFileName(name);
                        String language = map.get("language");
                        // Uses the description when non-empty, otherwise the category value.
                        String desc = map.get(TextUtils.isEmpty(map.get("description")) ? "category" : "description");

                        String fileName = AppUtils.fileBaseName(path);
                        // The hash is the base name's String hashCode; the same int becomes the
                        // queue row's id.
                        String hash = String.valueOf(fileName.hashCode());

                        String durationString = map.get("duration");
                        // A missing duration counts as "0". Non-numeric text throws
                        // NumberFormatException. 3,725,000 ms formats as "01:02:05".
                        long durationNumber = Long.parseLong(durationString != null ? durationString : "0");
                        String duration = String.format(Locale.US, "%02d:%02d:%02d", TIME_UNIT.toHours(durationNumber),
                                TimeUnit.MILLISECONDS.toMinutes(durationNumber) - TimeUnit.HOURS.toMinutes(TIME_UNIT.toHours(durationNumber)),
                                TimeUnit.MILLISECONDS.toSeconds(durationNumber) - TimeUnit.MINUTES.toSeconds(TIME_UNIT.toMinutes(durationNumber)));

                        map.put("description", desc);
                        map.put("duration", duration);
                        map.put("progress", String.valueOf(0));
                        map.put("hash", hash);

                        DownloadItem item = recycledDownloads.poll();
                        if (item == null)
                            item = new DownloadItem(this, map, path, durationNumber, RequestCounter.counter.incrementAndGet());

                        // Added before execute so a request that follows at once gets a distinct
                        // file name. finishDownload, or a cancel, removes this name.
                        queuedNames.add(fileName);
                        executor.execute(item.runnable);

                         QueueEntity queueEntity = new QueueEntity();
                         queueEntity.category = category;
                         queueEntity.duration = duration;
                         queueEntity.name = name;
                         queueEntity.description = desc;
                         queueEntity.language = language;
                         queueEntity.img = poster;
                         queueEntity.hash = hash;
                         queueEntity.id = fileName.hashCode();
                         queueEntity.date = System.currentTimeMillis();

                        QueueRepository queueRepository = QueueRepository.getInstance();
                        // The queue row is written on the repository's disk executor, off the
                        // calling thread.
                        queueRepository.executors.diskIo.execute(new QueueInsertTask(queueRepository, queueEntity));
                    }
                }
            }
        }
        notifier.acquireLocks(this);
        return START_STICKY;
    }

    /**
     * Deletes the item's file at sizeText, ignoring a failed delete, drops it from the active list
     * and sends code 6 to clients; a null item does nothing.
     */
    public static void deleteDownload(DownloadService service, DownloadItem item) {
        if (item == null) return;
        File file = new File(item.sizeText);
        if (file.exists()) {
            if (!file.delete())
                file.getAbsolutePath();
        }
        service.activeDownloads.remove(item);
        service.notifyClients(6, item.toJson());
    }

    /**
     * Stops and detaches the item's runnable, clears its info map and icon, and releases its
     * queued name, all under the service monitor; a null item only runs the idle check.
     */
    public static void finishDownload(DownloadService service, DownloadItem item) {
        synchronized (service) {
            if (item != null) {
                AppUtils.fileBaseName(item.path);
                if (item.runnable != null) {
                    item.runnable.stop();
                    item.runnable = null;
                }
                if (item.info != null) {
                    item.info.clear();
                    item.info = null;
                }
                item.icon = null;
            }
            // The finished item's own name is dropped. A cancel passes null and has already
            // dropped the cancelled name.
            if (item != null)
                service.queuedNames.remove(AppUtils.fileBaseName(item.sizeText));
            // When nothing is running, queued, recycled or active, this leaves foreground and
            // stops the service; a bound client keeps it until onUnbind.
            if (service.executor.getActiveCount() == 0 && service.pendingTasks.isEmpty() && service.recycledDownloads.isEmpty() && service.activeDownloads.size() == 0) {
                service.executor.getActiveCount();
                service.pendingTasks.size();
                service.stopForeground(true);
                service.stopSelf();
            }
        }
    }

    /**
     * Walks clients from the end so removing a dead one does not skip the next; each send gets a
     * fresh Message because one Message cannot be sent twice.
     */
    public final void notifyClients(int message, Object info) {
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                Message msg = Message.obtain(null, message, 0, 0, info);
                clients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                clients.remove(i);
            }
        }
    }

    /**
     * Returns a free path. "clip" gives ".../clip.mp4", and the first pass always bumps it to
     * "clip-1.mp4". If that file exists the next pass makes "clip-2.mp4". A name ending in digits
     * increments them instead, so "ep2" gives "ep3.mp4". Any dot in the directory part would be
     * read as the extension start.
     */
    public final String uniqueFileName(String name) {
        String formatPath = String.format(FILE_PATH_FORMAT, name.replaceAll("/|-|^-$", ""));
        Matcher matcher;
        do {
            matcher = FILENAME_PATTERN.matcher(formatPath);
            boolean matches = matcher.matches();
            if (matches) {
                formatPath = matcher.group(1) + ((matcher.group(2) == null) ? "-1" : "" + (Integer.parseInt(Objects.requireNonNull(matcher.group(2))) + 1))
                        + ((matcher.group(3) == null) ? "" : matcher.group(3));
            }

            // Names still waiting in the executor have no file on disk yet. Each queued name
            // contained in the stem bumps the number once more, and the result is checked against
            // disk again.
            for (String queuedName : queuedNames) {
                matcher = FILENAME_PATTERN.matcher(formatPath);
                matches = matcher.matches();
                if (matches && (matcher.group(1) + matcher.group(2)).contains(queuedName)) {
                    formatPath = matcher.group(1) + ((matcher.group(2) == null) ? "-1" : "" + (Integer.parseInt(Objects.requireNonNull(matcher.group(2))) + 1))
                            + ((matcher.group(3) == null) ? "" : matcher.group(3));
                }
            }
        } while (new File(formatPath).exists());
        return formatPath;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Stops the service when nothing is running, queued, recycled or active; returning the
     * superclass result means onRebind is not used.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (executor.getActiveCount() == 0 && pendingTasks.isEmpty() && recycledDownloads.isEmpty() && activeDownloads.size() == 0) {
            int size = executor.getActiveCount();
            size = pendingTasks.size();
            stopSelf();
        }
        return super.onUnbind(intent);
    }
}
