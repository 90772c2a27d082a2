/*
 * Classifies an ExoPlayer playback exception for the SDK. It reads the exception's public int
 * field type through reflection and compares it with the TYPE_SOURCE and TYPE_RENDERER constants
 * of ExoPlaybackException, which are read once when the class initializes.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import com.belbelix.sdk.vast.player.VideoPlayerError;

public class PlaybackError implements VideoPlayerError {

    private static final int sourceErrorType = readSourceType();
    private static final int rendererErrorType = readRendererType();

    /**
     * Expected to be an ExoPlaybackException. Reading the type field from an object of another
     * class throws IllegalStateException.
     */
    private final Throwable cause;

    PlaybackError(Throwable cause) {
        this.cause = cause;
    }

    private static int readStaticInt(String name, Class clazz) {
        return readIntField(name, clazz, null);
    }

    private static int readIntField(String name, Class clazz, Object instance) {
        try {
            return clazz.getField(name).getInt(instance);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to get value from field [" + name + "]", e);
        }
    }

    private int readErrorType() {
        return readIntField("type", loadExoPlaybackExceptionClass(), cause);
    }

    private static Class loadExoPlaybackExceptionClass() {
        try {
            return Class.forName("com.google.android.exoplayer2.ExoPlaybackException");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Failed to find a class [com.google.android.exoplayer2.ExoPlaybackException]");
        }
    }

    private static int readSourceType() {
        return readStaticInt("TYPE_SOURCE", loadExoPlaybackExceptionClass());
    }

    private static int readRendererType() {
        return readStaticInt("TYPE_RENDERER", loadExoPlaybackExceptionClass());
    }

    /**
     * Example: if the cause's type equals TYPE_RENDERER, the first comparison fails and 1 is
     * returned. Any type other than the two constants yields 4.
     */
    @Override
    public int getType() {
        final int errorType = readErrorType();
        if (errorType == sourceErrorType) {
            return 0;
        } else if (errorType == rendererErrorType) {
            return 1;
        }
        return 4;
    }
}
