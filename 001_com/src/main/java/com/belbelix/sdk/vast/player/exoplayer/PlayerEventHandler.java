/*
 * Turns ExoPlayer player events into SDK PlayerListener calls. Errors become PlayerError, the
 * first ready state becomes onVideoPrepared, and the ended state becomes onPlaybackCompleted.
 * Every other callback is only logged. It receives calls from PlayerStateListenerProxy once
 * ExoVideoPlayer registers it.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import com.belbelix.sdk.vast.player.PlayerError;
import com.belbelix.sdk.vast.player.VideoPlayer;
import com.belbelix.sdk.vast.util.VASTLog;

final class PlayerEventHandler implements ExoPlayerHandle.PlayerStateListener {

    private final VideoPlayer.PlayerListener listener;

    /**
     * Set to false after the first ready state, so onVideoPrepared is sent only once per handler,
     * even when later buffering returns the player to ready.
     */
    private boolean awaitingVideoPrepared = true;

    PlayerEventHandler(VideoPlayer.PlayerListener listener) {
        this.listener = listener;
    }

    private static void logState(String state) {
        VASTLog.d("ExoPlayer", "[onPlayerStateChanged] was called. New state is " + state);
    }

    @Override
    public final void onPositionDiscontinuity() {
        VASTLog.d("ExoPlayer", "[onPositionDiscontinuity] callback was called");
    }

    @Override
    public final void onRepeatModeChanged(int repeatMode) {
        VASTLog.d("ExoPlayer", "[onRepeatModeChanged] callback was called");
    }

    @Override
    public final void onPlayerError(PlaybackError error) {
        VASTLog.d("ExoPlayer", "[onPlayerError] callback was called");
        listener.onError(new PlayerError(error));
    }

    @Override
    public final void onPlaybackParametersChanged(Object playbackParameters) {
        VASTLog.d("ExoPlayer", "[onPlaybackParametersChanged] callback was called");
    }

    @Override
    public final void onTimelineChanged(Object timeline, Object manifest) {
        VASTLog.d("ExoPlayer", "[onTimelineChanged] callback was called");
    }

    @Override
    public final void onLoadingChanged(boolean isLoading) {
        VASTLog.d("ExoPlayer", "[onLoadingChanged] callback was called. Loading is " + (isLoading ? "started" : "stopped"));
    }

    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The numeric cases are the playback state values named in the log text: 1 idle, 2
        // buffering, 3 ready and 4 ended.
        switch (playbackState) {
            case 1:
                logState("STATE_IDLE");
                break;
            case 2:
                logState("STATE_BUFFERING");
                break;
            case 3:
                if (awaitingVideoPrepared) {
                    // The listener is notified before the flag is cleared, so if onVideoPrepared
                    // throws, the next ready state notifies again.
                    listener.onVideoPrepared();
                    awaitingVideoPrepared = false;
                }
                logState("STATE_READY");
                break;
            case 4:
                // Unlike the prepared event, completion is reported every time the ended state
                // arrives.
                listener.onPlaybackCompleted();
                logState("STATE_ENDED");
                break;
            default:
                VASTLog.d("ExoPlayer", "[onPlayerStateChanged] was called with unknown state [" + playbackState + "]");
                break;
        }
    }

    @Override
    public final void onTracksChanged(Object trackGroups, Object trackSelections) {
        VASTLog.d("ExoPlayer", "[onTracksChanged] callback was called");
    }
}
