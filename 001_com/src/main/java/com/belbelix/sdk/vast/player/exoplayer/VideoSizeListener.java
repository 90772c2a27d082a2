/*
 * Receives ExoPlayer video callbacks through VideoListenerProxy and forwards only size changes to
 * the SDK listener, dropping the rotation and pixel ratio. The first-frame and tracks-disabled
 * events are only logged.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import com.belbelix.sdk.vast.player.VideoPlayer;
import com.belbelix.sdk.vast.util.VASTLog;

class VideoSizeListener implements ExoPlayerHandle.VideoListener {

    private final VideoPlayer.PlayerListener listener;

    VideoSizeListener(VideoPlayer.PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRenderedFirstFrame() {
        VASTLog.d("ExoPlayer", "[VideoListener#onRenderedFirstFrame] callback was called");
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        VASTLog.d("ExoPlayer", "[VideoListener#onVideoSizeChanged] callback was called");
        // The SDK listener gets the raw width and height, without the pixel aspect ratio applied.
        listener.onVideoSizeChanged(width, height);
    }

    @Override
    public void onVideoTracksDisabled() {
        VASTLog.d("ExoPlayer", "[VideoListener#onVideoTracksDisabled] callback was called");
    }
}
