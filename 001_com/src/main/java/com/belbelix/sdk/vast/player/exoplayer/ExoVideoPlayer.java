/*
 * Adapts ExoPlayerHandle to the SDK's VideoPlayer interface. setVideoUri only asks the resolver
 * for a media source supplier, and prepare hands that supplier to the player, which creates the
 * actual media source. setVideoUri must therefore come before prepare. Listener registration
 * splits one PlayerListener across a state handler and a video size handler.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import android.net.Uri;
import android.view.Surface;

import com.belbelix.sdk.vast.player.VideoPlayer;

final class ExoVideoPlayer implements VideoPlayer {

    private final ExoPlayerHandle player;
    private final MediaSourceResolver mediaSourceResolver;

    /**
     * Null until setVideoUri is called, replaced on each later call, and not cleared by release.
     */
    private ReflectiveFactories.MediaSourceSupplier mediaSource;

    interface MediaSourceResolver {

        ReflectiveFactories.MediaSourceSupplier createMediaSource(Uri uri);
    }

    ExoVideoPlayer(ExoPlayerHandle player,
                   MediaSourceResolver mediaSourceResolver) {
        this.player = player;
        this.mediaSourceResolver = mediaSourceResolver;
    }

    @Override
    public final float getVolume() {
        return player.getVolume();
    }

    @Override
    public final void setVolume(float volume) {
        player.setVolume(volume);
    }

    @Override
    public final void seekTo(long position) {
        player.seekTo(position);
    }

    @Override
    public final void setVideoUri(Uri uri) {
        mediaSource = mediaSourceResolver.createMediaSource(uri);
    }

    @Override
    public final void setSurface(Surface surface) {
        player.setVideoSurface(surface);
    }

    @Override
    public final void setPlayerListener(PlayerListener listener) {
        // Each call wraps the listener in a new PlayerEventHandler, whose one-time prepared
        // notification starts armed again.
        player.addListener(new PlayerEventHandler(listener));
        player.setVideoListener(new VideoSizeListener(listener));
    }

    @Override
    public final void prepare() {
        if (mediaSource != null) {
            player.prepare(mediaSource);
        } else {
            throw new IllegalStateException("MediaSource is not initialized. You need to call setVideoUri method first");
        }
    }

    @Override
    public final void start() {
        player.setPlayWhenReady(true);
    }

    @Override
    public final void pause() {
        player.pause();
    }

    @Override
    public final void release() {
        // The player is released first, and then both listeners are detached by passing null,
        // which ExoPlayerHandle forwards as a null listener argument.
        player.release();
        player.addListener(null);
        player.setVideoListener(null);
    }

    @Override
    public final void reset() {
    }

    @Override
    public final long getCurrentPosition() {
        return player.getPosition();
    }

    @Override
    public final long getDuration() {
        return player.getDuration();
    }
}
