/*
 * Callbacks through which FFmpegPlayer reports native events and the results of its background
 * tasks. They run on the player's event-handler looper or in AsyncTask main-thread callbacks.
 */
package com.sydavel.player;

public interface FFmpegListener {
    void onFFBuffering(int p);

    void onFFUpdateTime(long c, long t);

    void onFFDataSourceLoaded(FFmpegError err, FFmpegStreamInfo[] streamsInfo);

    void onFFPause(FFmpegError err);

    void onFFResume(FFmpegError err);

    void onFFSeeked(FFmpegError err);

    void onFFStop(FFmpegError err);

    void onFFSizeChanged(int w, int h);

    void onFFInitListener();

    void onFFFinished();
}
