/*
 * Invocation handler for the Player.EventListener proxy, dispatching each ExoPlayer callback by
 * method name to a PlayerStateListener. Primitive arguments arrive boxed and the casts unbox them,
 * while ExoPlayer-typed arguments pass through as Object. Player errors are wrapped in
 * PlaybackError first.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class PlayerStateListenerProxy implements InvocationHandler {

    private final ExoPlayerHandle.PlayerStateListener listener;

    PlayerStateListenerProxy(ExoPlayerHandle.PlayerStateListener listener) {
        this.listener = listener;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final String methodName = method.getName();
        switch (methodName) {
            case "onPositionDiscontinuity":
                listener.onPositionDiscontinuity();
                break;

            case "onRepeatModeChanged":
                listener.onRepeatModeChanged((int) args[0]);
                break;

            case "onPlayerError":
                // The argument is cast to Exception and wrapped, so PlaybackError can later read
                // its type field reflectively.
                listener.onPlayerError(new PlaybackError((Exception) args[0]));
                break;

            case "onPlaybackParametersChanged":
                listener.onPlaybackParametersChanged(args[0]);
                break;

            case "onTimelineChanged":
                listener.onTimelineChanged(args[0], args[1]);
                break;

            case "onLoadingChanged":
                listener.onLoadingChanged((boolean) args[0]);
                break;

            case "onPlayerStateChanged":
                listener.onPlayerStateChanged((boolean) args[0], (int) args[1]);
                break;

            case "onTracksChanged":
                listener.onTracksChanged(args[0], args[1]);
                break;

            // Object methods are answered here because a proxy routes them through its handler.
            // Equality is proxy identity, and the hash is the proxy's identity hash so the two
            // stay consistent.
            case "equals":
                return args != null && args.length == 1 && proxy == args[0];

            case "hashCode":
                return System.identityHashCode(proxy);

            case "toString":
                return "PlayerStateListenerProxy@" + Integer.toHexString(System.identityHashCode(proxy));

            default:
                // Other void callbacks are ignored; any other name throws.
                if (method.getReturnType() == void.class) {
                    return null;
                }
                throw new IllegalArgumentException("Unknown method [" + methodName + "] was called");
        }
        // Every handled callback is void, so null is returned.
        return null;
    }
}
