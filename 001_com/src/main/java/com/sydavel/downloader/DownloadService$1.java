/*
 * Polls one task's progress on its own thread and writes it to the download database every three
 * seconds, keyed by the hash of the task's file name. It stops once the task has no thread,
 * progress reaches 100, or the sleep is interrupted.
 */
package com.sydavel.downloader;

import unnamed.AppUtils;
import unnamed.DownloadTask;

public final class DownloadService$1 implements Runnable {
    final DownloadService service;
    final DownloadTask task;

    public DownloadService$1(DownloadService service, DownloadTask task) {
        this.service = service;
        this.task = task;
    }


    @Override
    public final void run() {
        // Store the progress every three seconds while the download is running
        for (int progress = 0; progress < 100; ) {
            Thread downloadThread = task.getThread();
            boolean isDownloadActive = downloadThread != null;

            progress = (int) task.progress;

            // Progress 99.9 truncates to 99 and is stored; a value of 100 ends the loop without
            // being written here.
            if (isDownloadActive && progress != 100) {
                service.downloadDb.updateProgress(service.getContentResolver(),
                        AppUtils.getFileName(task.filePath).hashCode(),
                        progress);

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                break;
            }
        }
    }
}
