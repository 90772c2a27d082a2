/*
 * Supplies a fresh ExoPlayer DefaultExtractorsFactory on each createInstance call, built by
 * reflection with its no-argument constructor. create returns null when the class is unavailable,
 * and PlayerFactory then gives up on media source setup.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import com.belbelix.sdk.vast.util.ReflectionHelper;

final class ExtractorsFactory implements ReflectiveFactories.ExtractorsSupplier {

    private ExtractorsFactory() {
    }

    static ExtractorsFactory create() {
        if (!isAvailable()) {
            return null;
        }
        return new ExtractorsFactory();
    }

    private static boolean isAvailable() {
        return ReflectionHelper.isClassAvailable("com.google.android.exoplayer2.extractor.DefaultExtractorsFactory");
    }

    @Override
    public final Object createInstance()
            throws ReflectiveOperationException {
        return ReflectionHelper.newInstance("com.google.android.exoplayer2.extractor.DefaultExtractorsFactory");
    }
}
