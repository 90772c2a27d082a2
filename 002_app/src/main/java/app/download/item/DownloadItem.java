/*
 * Wraps one download for a service. The constructor hands this item to a new DownloadRunnable as
 * its callback. updateState maps the item's state codes to service message codes: one adds the
 * item to the service's activeDownloads, one publishes progress to clients and rebuilds the
 * foreground notification, and the rest are posted to the service handler with the item attached.
 * The info map supplies name, description, category and language, with string-resource fallbacks
 * when it is null.
 */
package app.download.item;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.eldabex.AppUtils;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.downloader.DownloadRunnable;
import com.sydavel.downloader.DownloadService;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;

public class DownloadItem implements DownloadRunnable.DownloadCallback {
    public final DownloadService service;
    public DownloadRunnable runnable;
    public Bitmap icon;

    public Thread thread;
    /**
     * Volatile, so a write made on another thread is visible to whichever thread calls updateState
     * and reads it as a percentage.
     */
    public volatile double progress;
    public long totalBytes;
    public HashMap<String, String> info;
    public String path;
    public String sizeText;
    public String sourceUrl;
    public String url;
    public DateFormat dateFormat;

    public DownloadItem(DownloadService service, HashMap<String, String> info, String url, long totalBytes, int id) {
        runnable = new DownloadRunnable(this);
        this.service = service;
        this.info = info;
        this.sizeText = url;
        this.totalBytes = totalBytes;
        dateFormat = DateFormat.getDateInstance();
    }

    /**
     * Maps the state of this item to a service message and passes it to the downloading service.
     * @param state the new state of the download.
     */
    public void updateState(int state) {
        // Starts at 6 for any state without a case, so inputs 4, 5 and unknown values are all
        // posted to the handler as 6.
        int newState = 6;
        switch (state) {
            case 0:
                newState = 5;
                break;
            case 1:
                newState = 4;
                break;
            case 2:
                newState = 7;
                break;
            case 3:
                newState = 8;
                break;
            case 6:
                newState = 3;
                break;
            case 7:
                newState = 9;
                break;
            default:
                break;
        }

        // Neither 4 nor 9 reaches the handler: 4 only joins activeDownloads, 9 updates the
        // notification.
        if (newState == 4) {
            service.activeDownloads.add(this);
        } else if (newState == 9) {
            // Progress update: publish it and refresh the foreground notification.
            int percent = (int) progress;
            if (info != null) {
                info.put("progress", String.valueOf(percent));
                service.notifyClients(9, AppUtils.buildQuery(info));
            }
            Bitmap largeIcon = icon;
            String title = info != null ? info.get("name") : null;
            Intent intent = new Intent(service, DashBoardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("com.sydavel.download.ACTION_OPEN_DOWNLOAD");
            // Request code 0 and an identical intent make every item reuse the same PendingIntent,
            // which FLAG_UPDATE_CURRENT updates in place.
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String text = String.format(Locale.US, "%s %d%%", service.getString(R.string.downloading), percent);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "sydavel_notifications_013");
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setOnlyAlertOnce(true);
            builder.setLargeIcon(largeIcon);
            // A finished download shows an indeterminate bar.
            if (percent == 100) {
                builder.setProgress(100, 100, true);
            } else {
                builder.setProgress(100, percent, false);
            }
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(true);
            builder.build();
            // Reusing service.serviceId as the notification id means each progress update replaces
            // the one foreground notification instead of adding another.
            service.startForeground(service.serviceId, builder.build());
        } else {
            // The item itself is the message object, so the handler receives both the mapped code
            // and the download it concerns.
            service.handler.obtainMessage(newState, this).sendToTarget();
        }
    }

    public String getDescription() {
        // Falls back to category when description is empty or missing. With no info map at all, it
        // uses a default string resource.
        return info != null ?
                !TextUtils.isEmpty(info.get("description")) ? info.get("description") : info.get(("category"))
                : service.getString(R.string.download_default_description);
    }

    public int getSize() {
        return AppUtils.fileNameHash(sizeText);
    }

    public String getLanguage() {
        return info != null && !TextUtils.isEmpty(info.get("language")) ?
                info.get("language") : service.getString(R.string.default_language);
    }

    public String toJson() {
        return AppUtils.buildQuery(info);
    }

    public void setThread(Thread thread) {
        // Locks on the service object, so this write is ordered with any other code that
        // synchronizes on the same service.
        synchronized(service) {
            this.thread = thread;
        }
    }
}
