/*
 * Invocation handler for the SimpleExoPlayer.VideoListener proxy. It dispatches the three video
 * callbacks by name to an ExoPlayerHandle.VideoListener and unboxes the size arguments. Unlike
 * PlayerStateListenerProxy, it throws on any unknown method, whether void or not.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class VideoListenerProxy implements InvocationHandler {

    private final ExoPlayerHandle.VideoListener listener;

    VideoListenerProxy(ExoPlayerHandle.VideoListener listener) {
        this.listener = listener;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final String methodName = method.getName();
        switch (methodName) {
            case "onRenderedFirstFrame":
                listener.onRenderedFirstFrame();
                break;

            case "onVideoSizeChanged":
                // The arguments are width, height, unapplied rotation in degrees and pixel aspect
                // ratio, in that order, and the casts unbox them.
                listener.onVideoSizeChanged((int) args[0], (int) args[1], (int) args[2], (float) args[3]);
                break;

            case "onVideoTracksDisabled":
                listener.onVideoTracksDisabled();
                break;

            // Object methods reach the handler too. equals compares proxy identity, which matches
            // the identity hash.
            case "equals":
                return proxy == args[0];

            case "hashCode":
                return System.identityHashCode(proxy);

            case "toString":
                return "VideoListenerProxy@" + Integer.toHexString(System.identityHashCode(proxy));

            default:
                // Any other method name is unexpected and throws.
                throw new IllegalArgumentException("Unknown method [" + methodName + "] was called");
        }
        return null;
    }
}
