/*
 * Implements VideoPlayer over a single MediaPlayer, passing most calls straight through. It keeps
 * the last volume set so getVolume can answer without asking the player. setListener registers one
 * MediaPlayerListener for four callbacks, and setDataSource reports I/O failure through the same
 * listener. For that failure to reach anyone, setListener must come before setDataSource.
 */
package com.belbelix.sdk.vast.player.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.belbelix.sdk.vast.player.PlayerError;
import com.belbelix.sdk.vast.player.VideoPlayer;

import java.io.IOException;

/**
 * MediaPlayer decorator.
 * Provides more convenient and typed interface to control playback.
 */
final class MediaPlayerWrapper implements VideoPlayer {

    private final MediaPlayer mediaPlayer;
    private final Context context;
    /**
     * Starts at full volume (1f) and changes only through setVolume.
     */
    private       float      volume;
    private       PlayerListener listener;

    /**
     * Constructor
     *
     * @param context the context used to resolve data sources
     * @param mediaPlayer the {@link MediaPlayer} which this class wraps
     */
    MediaPlayerWrapper(final Context context, final MediaPlayer mediaPlayer) {
        this.volume = 1f;
        this.context = context;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public final float getVolume() {
        return this.volume;
    }

    @Override
    public final void setVolume(final float volume) {
        this.volume = volume;
        // The same gain goes to both channels, so the stored single value fully describes the
        // player's volume.
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public final void seekTo(final long position) {
        // MediaPlayer.seekTo takes int milliseconds, so positions outside int range wrap when
        // narrowed.
        mediaPlayer.seekTo((int) position);
    }

    @Override
    public final void setDataSource(final Uri uri) {
        try {
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException e1) {
            if (listener != null) {
                // With no listener set yet, this failure goes unreported.
                listener.onError(new PlayerError(new MediaPlayerError(-1003)));
            }
        }
    }

    @Override
    public final void setSurface(final Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public final void setListener(final PlayerListener listener) {
        this.listener = listener;
        // One adapter instance serves all four callbacks, and each call replaces any earlier
        // registration.
        final MediaPlayerListener mpListener = new MediaPlayerListener(listener);
        mediaPlayer.setOnVideoSizeChangedListener(mpListener);
        mediaPlayer.setOnCompletionListener(mpListener);
        mediaPlayer.setOnErrorListener(mpListener);
        mediaPlayer.setOnPreparedListener(mpListener);
    }

    @Override
    public final void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public final void start() {
        mediaPlayer.start();
    }

    @Override
    public final void pause() {
        mediaPlayer.pause();
    }

    @Override
    public final void release() {
        mediaPlayer.release();
        // Clearing the callbacks drops the player's references to the adapter and, through it, to
        // the PlayerListener.
        mediaPlayer.setOnVideoSizeChangedListener(null);
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.setOnErrorListener(null);
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnSeekCompleteListener(null);
    }

    @Override
    public final void reset() {
        mediaPlayer.reset();
    }

    @Override
    public final long getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public final long getDuration() {
        // MediaPlayer returns int milliseconds, widened here to long; Android reports -1 when no
        // duration is available.
        return mediaPlayer.getDuration();
    }
}
