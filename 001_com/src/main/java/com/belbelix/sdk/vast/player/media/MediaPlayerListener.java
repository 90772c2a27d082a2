/*
 * Adapts the four MediaPlayer callbacks to one VideoPlayer.PlayerListener. Completion, preparation
 * and size changes are forwarded unchanged, and an error is turned into a PlayerError built from
 * the extra code.
 */
package com.belbelix.sdk.vast.player.media;

import android.media.MediaPlayer;

import com.belbelix.sdk.vast.player.PlayerError;
import com.belbelix.sdk.vast.player.VideoPlayer;
import com.belbelix.sdk.vast.util.VASTLog;

/**
 * Internal MediaPlayer listener implementation.
 * It's only wrapper and delegating to player's listener
 */
class MediaPlayerListener implements MediaPlayer.OnCompletionListener,
                                     MediaPlayer.OnErrorListener,
                                     MediaPlayer.OnPreparedListener,
                                     MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Must be non-null, because every callback uses it without a check.
     */
    private final VideoPlayer.PlayerListener listener;

    /**
     * Constructor
     *
     * @param listener the listener to propagate all events to
     */
    MediaPlayerListener(final VideoPlayer.PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        listener.onPlaybackCompleted();
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        VASTLog.e("MediaPlayer error, what = [" + what + "], extra = [" + extra + "]");
        // Only extra reaches MediaPlayerError; what appears only in the log line.
        listener.onError(new PlayerError(new MediaPlayerError(extra)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and report a completed playback.
        return true;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        listener.onVideoPrepared();
    }

    @Override
    public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
        listener.onVideoSizeChanged(width, height);
    }
}
