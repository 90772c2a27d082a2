package com.sydavel.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppUtils;
import unnamed.DownloadDatabase;
import unnamed.DownloadSettings;
import unnamed.DownloadTask;
import unnamed.ServiceStateTracker;

public class DownloadService extends Service {
    static final String className = DownloadService.class.getName();
    /**
     * Splits a path into a lazy prefix, an optional trailing number and an optional extension that
     * starts at the first dot after the prefix. For example, "Show-2.mp4" splits into "Show-", "2"
     * and ".mp4".
     */
    private static final Pattern namePattern = Pattern.compile("(.*?)(\\d+)?(\\..*)?");
    /**
     * Downloads go to Sydavel/Downloads on external storage, the same directory that
     * checkEnvironment creates.
     */
    private static final String pathFormat = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Sydavel/Downloads" + File.separator + "%s.mp4";
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    /**
     * File names of downloads handed to the executor and not yet recycled. It is used to avoid
     * choosing the same output name twice.
     */
    private final ArrayList<String> pendingNames = new ArrayList<>();
    private final ServiceStateTracker stateTracker = new ServiceStateTracker();
    // Public members
    public final ArrayList<DownloadTask> activeDownloads = new ArrayList<>();
    // Work queue of the download thread pool
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    // Finished tasks, until the next start takes one off
    private final Queue<DownloadTask> idleTasks = new LinkedBlockingQueue<>();
    private final ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Four core and four maximum threads over an unbounded queue. At most four downloads run at
     * once and the rest wait in taskQueue. Because core equals maximum, the 30 second keep-alive
     * has no effect.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30L, keepAliveUnit, taskQueue);
    // Receives requests from bound clients
    final Messenger messenger = new Messenger(new ClientHandler(this));
    public DownloadService.ServiceHandler serviceHandler;
    private NotificationManager notificationManager;
    DownloadDatabase downloadDb;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }


    @Override
    public void onCreate() {
        // Download results are handled on this background looper, not on the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper looper = thread.getLooper();
        serviceHandler = new ServiceHandler(this, looper);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        downloadDb = DownloadDatabase.getInstance();
    }


    /**
     * Each start with an "item" extra queues one download. START_NOT_STICKY means the system does
     * not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String raw = extras.getString("item");
            HashMap<String, String> item = AppUtils.parseItem(raw);

            // A recycled task, when one is available, is taken off the idle queue; the new item
            // gets a task of its own below.
            DownloadTask stream = idleTasks.poll();

            // Get the filename
            String itemName = item.get("name");
            // Get the image URL
            String imageURL = item.get("img");

            // Strip slashes and hyphens from the name
            String tempName = itemName.replaceAll("/|-|^-$", "");
            String outputFile = String.format(pathFormat, tempName);
            Matcher downloadMatcher;
            // The body runs before the first existence check, so even a free name gets a suffix.
            // "Show" becomes Show-1.mp4, and Show-2.mp4 follows if that file exists. A name that
            // ends in digits has them incremented instead: "Channel5" gives Channel6.mp4.
            do {
                // Split the path into name, numeric suffix and extension
                downloadMatcher = namePattern.matcher(outputFile);
                // Increment an existing numeric suffix, otherwise append "-1"
                if (downloadMatcher.matches()) {
                    // parseInt throws NumberFormatException for a run of digits beyond int range.
                    outputFile = downloadMatcher.group(1)
                            + (downloadMatcher.group(2) == null ? "-1" :
                            Integer.parseInt(downloadMatcher.group(2)) + 1)
                            + (downloadMatcher.group(3) == null ? "" : downloadMatcher.group(3));
                }
                // Also avoid the names of downloads that are already pending
                if (!pendingNames.isEmpty()) {
                    // Each pending name contained in the candidate's prefix and number bumps the
                    // suffix once more; the result is checked against disk again.
                    for (String name : pendingNames) {
                        downloadMatcher = namePattern.matcher(outputFile);
                        if (downloadMatcher.matches()) {
                            if ((downloadMatcher.group(1) + downloadMatcher.group(2)).contains(name)) {
                                outputFile = downloadMatcher.group(1)
                                        + (downloadMatcher.group(2) == null ? "-1" :
                                        Integer.parseInt(downloadMatcher.group(2)) + 1)
                                        + (downloadMatcher.group(3) == null ? "" : downloadMatcher.group(3));
                            }
                        }
                    }
                }
            } while ((new File(outputFile)).exists());
            itemName = outputFile;
            // language
            String lang = item.get("language");

            // If there was a description tag provided, then use that,
            // otherwise fallback on category
            String description;
            if (TextUtils.isEmpty(item.get("description")))
                description = item.get("category");
            else
                description = item.get("description");

            String filename = AppUtils.getFileName(itemName);
            // The string form of the file name's hashCode keys the database rows. Cancel requests
            // and progress updates compute the same int from the file name.
            String hash = String.valueOf(filename.hashCode());

            // Duration is in milliseconds; a missing one counts as 0, and text throws
            // NumberFormatException. For example, 3725000 ms is formatted as 01:02:05, and hours
            // are not capped at 24.
            long value = Long.valueOf(item.get("duration") != null ? item.get("duration") : "0");
            String duration = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(value),
                    TimeUnit.MILLISECONDS.toMinutes(value) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(value)),
                    TimeUnit.MILLISECONDS.toSeconds(value) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(value)));

            // A recycled task keeps the old file path and has its item data cleared, so it is not
            // run again.
            stream = new DownloadTask(this, item, itemName, value, DownloadSettings.getInstance());

            // Recorded so that later starts avoid this name; recycleTask drops this entry when
            // the download ends.
            pendingNames.add(filename);

            // Execute the download
            executor.execute(stream.runnable);

            HashMap<String, Object> data = new HashMap<>();
            data.put("hash", hash);
            data.put("img", imageURL);
            data.put("name", filename);
            data.put("description", description);
            data.put("language", lang);
            data.put("duration", duration);
            data.put("progress", 0);

            // The row starts at progress 0; DownloadService$1 later updates it by the same hash.
            DownloadDatabase.insertActive(getContentResolver(), data);

            // Post an empty message to the service handler
            serviceHandler.sendMessage(serviceHandler.obtainMessage());
        }
        // Runs for every start, including one without extras.
        stateTracker.register(this);
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clients receive code 2 before any download is cancelled.
        notifyClients(2);

        // Both queues are copied before locking, and the loops below work on these snapshots.
        DownloadRunnable[] pendingTask = new DownloadRunnable[taskQueue.size()];
        DownloadTask[] completed = new DownloadTask[idleTasks.size()];
        taskQueue.toArray(pendingTask);
        idleTasks.toArray(completed);

        synchronized (this) {
            for (DownloadTask dl : activeDownloads) {
                dl.runnable.cancel();
            }
            activeDownloads.clear();
            // Removing a queued runnable from the executor keeps it from ever starting.
            for (DownloadRunnable downloadRunnable : pendingTask)
                executor.remove(downloadRunnable);
            for (DownloadTask task : completed) {
                if (task != null) {
                    // Idle tasks are cancelled only while they still hold a thread.
                    Thread downloadThread = task.getThread();
                    // Cancels the download
                    if (downloadThread != null) {
                        task.runnable.cancel();
                    }
                }
            }
        }
        activeDownloads.clear();
        stateTracker.unregister();
        pendingNames.clear();
        executor.shutdown();
        serviceHandler.getLooper().quit();
    }


    // Sends the code to every bound client, dropping the ones that are gone
    private void notifyClients(int what) {
        // Walks backward so that removing a dead client does not skip the next one.
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).send(Message.obtain(null, what));
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }


    private void showNotification(String text, int titleRes, int iconRes, int id) {
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getText(titleRes))
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(iconRes);

        Intent notificationIntent = new Intent(this, DashBoardActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DashBoardActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to the dashboard.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        final Notification notification = builder.build();

        // The old notification with this id is removed before the new one is posted.
        notificationManager.cancel(id);
        notificationManager.notify(id, notification);
    }


    // Deletes the file of a failed download and its database entries
    private void deleteDownload(DownloadTask currentStream) {
        if (currentStream != null) {
            File file = new File(currentStream.filePath);
            if (file.exists() && !file.delete()) {
                (new StringBuilder("Error deleting file: ")).append(file.getAbsolutePath());
            }

            // Also removes the completed row, so a failed download leaves no record in either
            // table.
            activeDownloads.remove(currentStream);
            downloadDb.removeActive(getContentResolver(), currentStream.getHash());
            downloadDb.removeCompleted(getContentResolver(), currentStream.getHash());
        }

        // With no downloads pending, every remaining active row is cleared as well.
        if (pendingNames.size() == 0) {
            downloadDb.clearActive(getContentResolver());
        }
    }


    // Returns a finished task to the idle queue and stops the service when nothing is left
    private void recycleTask(DownloadTask currentStream) {
        // The item map and thumbnail are released, so an idle task keeps nothing of the
        // previous item.
        if (currentStream != null) {
            if (currentStream.itemData != null) {
                currentStream.itemData.clear();
                currentStream.itemData = null;
            }
            currentStream.thumbnail = null;
            idleTasks.offer(currentStream);
        }
        if (currentStream != null && !pendingNames.isEmpty()) {
            // Drops the pending name of this task.
            pendingNames.remove(AppUtils.getFileName(currentStream.filePath));
        }

        // The service stops itself only when no thread is running a task and none is queued.
        if (executor.getActiveCount() == 0 && taskQueue.isEmpty()) {
            stopSelf();
        }
    }

    // A generic handler to receive messages from the download tasks
    public static final class ServiceHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep a destroyed service alive.
         */
        private final WeakReference<DownloadService> serviceRef;

        ServiceHandler(DownloadService service, Looper looper) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        // Handle the message
        @Override
        public final void handleMessage(Message message) {
            final DownloadService service = serviceRef.get();

            // If the service is dead already, there's nothing to do
            if (service == null) return;

            DownloadTask currentStream;
            switch (message.what) {
                // Removes the download from the active list and table, notifies clients, and
                // recycles the task.
                case 3:
                    currentStream = (DownloadTask) message.obj;

                    service.showNotification(AppUtils.getFileName(currentStream.filePath), R.string.download_stream,
                            android.R.drawable.stat_sys_download_done, currentStream.notificationId);

                    // Remove the download from the active downloads in the database
                    service.downloadDb.removeActive(serviceRef.get().getContentResolver(), currentStream.getHash());

                    synchronized (service) {
                        service.activeDownloads.remove(currentStream);
                    }

                    service.notifyClients(3);

                    service.recycleTask(currentStream);
                    return;
                // The download has completed
                case 5:
                    currentStream = (DownloadTask) message.obj;

                    service.showNotification(AppUtils.getFileName(currentStream.filePath), R.string.download_stream,
                            android.R.drawable.stat_sys_download_done, currentStream.notificationId);

                    // Remove the download from the active downloads in the database
                    service.downloadDb.removeActive(serviceRef.get().getContentResolver(), currentStream.getHash());

                    service.activeDownloads.remove(currentStream);

                    HashMap<String, Object> data = new HashMap<>();
                    data.put("hash", currentStream.getHash());
                    data.put("name", AppUtils.getFileName(currentStream.filePath));
                    File file = new File(currentStream.filePath);
                    // Size in MiB with two decimals and a dot as separator. For example, 5242880
                    // bytes gives "5.00 MB", and a missing file gives "0 MB".
                    String size = file.exists() ?
                            String.format(Locale.US, "%.2f", (float) file.length() / (1024 * 1024)
                            ) + " MB" : "0 MB";
                    data.put("size", size);
                    data.put("path", currentStream.filePath);
                    data.put("language", currentStream.getLanguage());
                    data.put("description", currentStream.getDescription());
                    data.put("duration", null);

                    service.downloadDb.insertCompleted(serviceRef.get().getContentResolver(), data);

                    service.notifyClients(5);

                    // Recycling may stop the service, so it comes after the database and client
                    // updates.
                    service.recycleTask(currentStream);
                    return;
                // The download has failed
                case 6:
                    currentStream = (DownloadTask) message.obj;

                    service.showNotification(AppUtils.getFileName(currentStream.filePath), R.string.download_error,
                            android.R.drawable.stat_notify_error, currentStream.notificationId);

                    // Remove the download from the active downloads in the database
                    service.downloadDb.removeActive(serviceRef.get().getContentResolver(), currentStream.getHash());

                    service.activeDownloads.remove(currentStream);

                    // deleteDownload removes the active row again, and also removes the completed
                    // row and the file.
                    service.deleteDownload(currentStream);

                    service.notifyClients(6);

                    service.recycleTask(currentStream);
                    return;
                // Like 6, except that the active row is removed only inside deleteDownload;
                // clients are sent 6.
                case 7:
                    currentStream = (DownloadTask) message.obj;

                    service.showNotification(AppUtils.getFileName(currentStream.filePath), R.string.download_error,
                            android.R.drawable.stat_notify_error, currentStream.notificationId);

                    service.deleteDownload(currentStream);

                    service.notifyClients(6);

                    service.recycleTask(currentStream);
                    return;
                // Not enough storage for the download
                case 8:
                    currentStream = (DownloadTask) message.obj;

                    service.showNotification(AppUtils.getFileName(currentStream.filePath), R.string.insufficient_storage,
                            android.R.drawable.stat_notify_error, currentStream.notificationId);

                    service.deleteDownload(currentStream);

                    service.notifyClients(6);

                    service.recycleTask(currentStream);
                    return;
                default:
                    // Otherwise, calls the super method
                    super.handleMessage(message);
            }
        }
    }

    /**
     * No looper is passed, so messages run on the looper of the thread that constructs this
     * handler.
     */
    static final class ClientHandler extends Handler {
        private final WeakReference<DownloadService> serviceRef;

        public ClientHandler(DownloadService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public final void handleMessage(Message message) {
            final DownloadService service = serviceRef.get();
            switch (message.what) {
                // Register a client
                case 1:
                    // replyTo is the client's Messenger; notifyClients drops it once sending to it
                    // fails.
                    service.clients.add(message.replyTo);
                    break;

                // Unregister a client
                case 2:
                    service.clients.remove(message.replyTo);
                    break;

                // Cancel a download
                case 3:
                    // arg1 is the database row id. arg2 is the hashCode of the file name, and is
                    // compared with the task id for queued runnables.
                    service.downloadDb.removeActiveById(serviceRef.get().getContentResolver(), message.arg1);
                    DownloadRunnable[] pendingTask = new DownloadRunnable[service.taskQueue.size()];
                    DownloadTask[] completed = new DownloadTask[service.idleTasks.size()];
                    service.taskQueue.toArray(pendingTask);
                    service.idleTasks.toArray(completed);

                    synchronized (service) {
                        // Go over the list of active downloads
                        for (DownloadTask dl : service.activeDownloads) {
                            // If the file was found
                            if (AppUtils.getFileName(dl.filePath).hashCode() == message.arg2) {
                                // Cancels the download
                                dl.runnable.cancel();
                                // Removes it from the active downloads
                                service.activeDownloads.remove(dl);
                                // Breaking right after remove keeps the for-each from throwing
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                        for (DownloadRunnable downloadRunnable : pendingTask) {
                            // A slot stays null if a worker took a task between size() and
                            // toArray().
                            if (downloadRunnable != null && downloadRunnable.callback.getTaskId() == message.arg2) {
                                service.executor.remove(downloadRunnable);
                            }
                        }
                        // Matching idle tasks are cancelled whether or not they still hold a
                        // thread.
                        for (DownloadTask task : completed) {
                            if (task != null && AppUtils.getFileName(task.filePath).hashCode() == message.arg2) {
                                DownloadRunnable runnable = task.runnable;
                                if (runnable != null) {
                                    // Cancels the download
                                    runnable.cancel();
                                }
                            }
                        }
                    }
                    break;
                // Otherwise, calls the superclass
                default:
                    super.handleMessage(message);
            }
        }
    }
}
