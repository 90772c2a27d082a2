/*
 * Wraps an untyped ExoPlayer object and forwards playback calls to it by reflection. Each method
 * builds a ReflectionHelper.MethodCall naming the target method and its parameter types, and
 * rethrows any failure as an IllegalStateException that names the method. The listener methods
 * bridge the other way. They wrap the package's own listener interfaces in java.lang.reflect.Proxy
 * instances that implement ExoPlayer's listener interfaces, and PlayerStateListenerProxy and
 * VideoListenerProxy translate the callbacks.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import android.view.Surface;

import com.belbelix.sdk.vast.util.ReflectionHelper;

import java.lang.reflect.Proxy;

final class ExoPlayerHandle {

    /**
     * The object returned by newSimpleInstance, used as the target of every reflective call in
     * this class.
     */
    private final Object player;

    /**
     * Receives the Player.EventListener callbacks under the same method names, with
     * ExoPlayer-typed parameters reduced to Object. PlayerStateListenerProxy maps calls onto it by
     * name, and onPlayerError gets a PlaybackError wrapping the ExoPlayer exception.
     */
    interface PlayerStateListener {

        void onPositionDiscontinuity();

        void onRepeatModeChanged(int repeatMode);

        void onPlayerError(PlaybackError error);

        void onPlaybackParametersChanged(Object playbackParameters);

        void onTimelineChanged(Object timeline, Object manifest);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onTracksChanged(Object trackGroups, Object trackSelections);
    }

    /**
     * Receives the SimpleExoPlayer.VideoListener callbacks, delivered by VideoListenerProxy.
     */
    interface VideoListener {
        void onRenderedFirstFrame();

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onVideoTracksDisabled();
    }

    ExoPlayerHandle(Object player) {
        this.player = player;
    }

    /**
     * Keeps the reflective failure as the cause, so the underlying exception stays visible in the
     * stack trace.
     */
    private static IllegalStateException newCallException(String methodName, Exception cause) {
        return new IllegalStateException("Failed to call [" + methodName + "] method", cause);
    }

    final void pause() {
        setPlayWhenReady(false);
    }

    final void setVolume(float volume) {
        try {
            // The argument is declared as primitive float.class so the lookup matches
            // setVolume(float). The boxed Float only carries the value.
            new ReflectionHelper.MethodCall(player, "setVolume")
                    .withArgument(float.class, Float.valueOf(volume))
                    .invoke();
        } catch (Exception e) {
            throw newCallException("setVolume", e);
        }
    }

    final void seekTo(long position) {
        try {
            new ReflectionHelper.MethodCall(player, "seekTo")
                    .withArgument(long.class, Long.valueOf(position))
                    .invoke();
        } catch (Exception e) {
            throw newCallException("seekTo", e);
        }
    }

    final void setVideoSurface(Surface surface) {
        try {
            new ReflectionHelper.MethodCall(player, "setVideoSurface")
                    .withArgument(Surface.class, surface)
                    .invoke();
        } catch (Exception e) {
            throw newCallException("setVideoSurface", e);
        }
    }

    final void prepare(ReflectiveFactories.MediaSourceSupplier mediaSourceSupplier) {
        try {
            // The supplier's createInstance runs here, so a new media source object is made on
            // each prepare call.
            new ReflectionHelper.MethodCall(player, "prepare")
                    .withArgument(Class.forName("com.google.android.exoplayer2.source.MediaSource"), mediaSourceSupplier.createInstance())
                    .invoke();
        } catch (Exception e) {
            throw newCallException("prepare", e);
        }
    }

    final void addListener(PlayerStateListener listener) {
        try {
            final Class eventListenerClass = Class.forName("com.google.android.exoplayer2.Player$EventListener");

            // A null listener is passed on as a null argument instead of a proxy, and
            // ExoVideoPlayer.release relies on this path. The proxy is defined in this class's
            // loader, which must be able to see the ExoPlayer interface.
            final Object proxyInstance = listener == null ? null : Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[]{
                            eventListenerClass
                    },
                    new PlayerStateListenerProxy(listener)
            );

            new ReflectionHelper.MethodCall(player, "addListener")
                    .withArgument(eventListenerClass, proxyInstance)
                    .invoke();
        } catch (Exception e) {
            throw newCallException("addListener", e);
        }
    }

    final void setVideoListener(VideoListener listener) {
        try {
            final Class videoListenerClass = Class.forName("com.google.android.exoplayer2.SimpleExoPlayer$VideoListener");

            final Object listenerProxyInstance = listener == null ? null : Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[]{
                            videoListenerClass
                    },
                    new VideoListenerProxy(listener)
            );

            new ReflectionHelper.MethodCall(player, "setVideoListener")
                    .withArgument(videoListenerClass, listenerProxyInstance)
                    .invoke();
        } catch (Exception e) {
            throw newCallException("setVideoListener", e);
        }
    }

    final void setPlayWhenReady(boolean playWhenReady) {
        try {
            new ReflectionHelper.MethodCall(player, "setPlayWhenReady")
                    .withArgument(boolean.class, Boolean.valueOf(playWhenReady))
                    .invoke();
        } catch (Exception e) {
            throw newCallException("setPlayWhenReady", e);
        }
    }

    public final long getPosition() {
        try {
            // The cast unboxes the Long returned by the reflective call. A null or non-Long result
            // throws inside the try and surfaces as IllegalStateException.
            return (long) new ReflectionHelper.MethodCall(player, "getCurrentPosition").invoke();
        } catch (Exception e) {
            throw newCallException("getCurrentPosition", e);
        }
    }

    final long getDuration() {
        try {
            return (long) new ReflectionHelper.MethodCall(player, "getDuration").invoke();
        } catch (Exception e) {
            throw newCallException("getDuration", e);
        }
    }

    final void release() {
        try {
            new ReflectionHelper.MethodCall(player, "release").invoke();
        } catch (Exception e) {
            throw newCallException("release", e);
        }
    }

    final float getVolume() {
        try {
            return (float) new ReflectionHelper.MethodCall(player, "getVolume").invoke();
        } catch (Exception e) {
            throw newCallException("getVolume", e);
        }
    }
}
