/*
 * Invocation handler behind the ExtractorMediaSource.EventListener proxy. It forwards onLoadError,
 * with its IOException argument, to the SDK's LoadErrorListener, and throws
 * IllegalArgumentException for any other method name.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

final class LoadErrorProxyHandler implements InvocationHandler {

    private final ExtractorMediaSourceFactory.LoadErrorListener loadErrorListener;

    LoadErrorProxyHandler(ExtractorMediaSourceFactory.LoadErrorListener loadErrorListener) {
        this.loadErrorListener = loadErrorListener;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        final String methodName = method.getName();

        if (methodName.equals("onLoadError")) {
            loadErrorListener.onLoadError((IOException) args[0]);
        } else {
            // This branch also covers equals, hashCode and toString, since a proxy routes those
            // methods through its handler as well.
            throw new IllegalArgumentException("Unknown method [" + methodName + "] was called");
        }

        return null;
    }
}
