/*
 * Stand-in for the Google Cast framework's RemoteMediaClient (not served); see CastContext. The
 * receiver is plain: load() reads the content URL once over HTTP on a background thread, as a
 * receiver would, then reports PLAYING (or PAUSED without autoplay), or IDLE when the read failed.
 * play, pause and stop change the state. Listeners hear every change on the main thread.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {

    /** A receiver starts playing once its buffer has this much; the read stops there. */
    private static final int START_BUFFER_BYTES = 64 * 1024;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private int loadCount;

    public interface Listener {
        void onStatusUpdated();

        default void onMetadataUpdated() {
        }

        default void onQueueStatusUpdated() {
        }

        default void onPreloadStatusUpdated() {
        }

        default void onSendingRemoteMediaRequest() {
        }

        default void onAdBreakStatusUpdated() {
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPlaying() {
        return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public void load(MediaLoadRequestData request) {
        final int load = ++loadCount;
        final boolean autoplay = !Boolean.FALSE.equals(request.getAutoplay());
        mediaInfo = request.getMediaInfo();
        final String url = mediaInfo.getContentId();
        setState(MediaStatus.PLAYER_STATE_BUFFERING);
        new Thread(() -> {
            final boolean read = readOnce(url);
            mainHandler.post(() -> {
                if (load == loadCount) {
                    setState(!read ? MediaStatus.PLAYER_STATE_IDLE
                            : autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
                }
            });
        }, "cast-receiver").start();
    }

    public void play() {
        if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PLAYING);
        }
    }

    public void pause() {
        if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
            setState(MediaStatus.PLAYER_STATE_PAUSED);
        }
    }

    /** Also drops the answer of a load still reading. */
    public void stop() {
        loadCount++;
        if (mediaStatus != null) {
            setState(MediaStatus.PLAYER_STATE_IDLE);
        }
    }

    private void setState(int playerState) {
        mediaStatus = new MediaStatus(playerState);
        for (Listener listener : listeners) {
            listener.onStatusUpdated();
        }
    }

    /** True when the URL answers 2xx and its first bytes can be read. */
    private static boolean readOnce(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    for (int n; total < START_BUFFER_BYTES && (n = in.read(buffer)) != -1; ) {
                        total += n;
                    }
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
