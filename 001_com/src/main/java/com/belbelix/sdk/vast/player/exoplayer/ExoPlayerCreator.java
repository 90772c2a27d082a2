/*
 * Creates the ExoPlayer instance by calling the static ExoPlayerFactory.newSimpleInstance(Context,
 * TrackSelector) through reflection, and wraps the result in an ExoPlayerHandle.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import android.content.Context;

import com.belbelix.sdk.vast.util.ReflectionHelper;

final class ExoPlayerCreator {

    static ExoPlayerHandle create(Context context,
                                  ReflectiveFactories.TrackSelectorSupplier trackSelectorSupplier) {
        if (!isAvailable()) {
            return null;
        }

        // Every failure is swallowed and reported as null, which PlayerFactory treats as no
        // player. That includes an unavailable TrackSelector class and any exception from the
        // track selector supplier.
        try {
            ReflectionHelper.MethodCall methodCall = new ReflectionHelper.MethodCall(null, "newSimpleInstance")
                    .inClass(Class.forName("com.google.android.exoplayer2.ExoPlayerFactory"))
                    .withArgument(Context.class, context)
                    .withArgument(Class.forName("com.google.android.exoplayer2.trackselection.TrackSelector"), trackSelectorSupplier.createInstance());

            return new ExoPlayerHandle(methodCall.invoke());
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isAvailable() {
        return ReflectionHelper.isClassAvailable("com.google.android.exoplayer2.ExoPlayerFactory");
    }
}
