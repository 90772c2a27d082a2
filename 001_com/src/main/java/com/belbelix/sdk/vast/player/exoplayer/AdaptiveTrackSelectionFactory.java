/*
 * Supplies, through reflection, an ExoPlayer AdaptiveTrackSelection.Factory built around a
 * bandwidth meter taken from another supplier, with every ExoPlayer type named only as a string.
 * create returns null when ReflectionHelper reports the factory class unavailable. Otherwise
 * createInstance constructs a new factory on each call.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import com.belbelix.sdk.vast.util.ReflectionHelper;

final class AdaptiveTrackSelectionFactory
        implements ReflectiveFactories.TrackSelectionSupplier {

    private final ReflectiveFactories.BandwidthMeterSupplier bandwidthMeterSupplier;

    private AdaptiveTrackSelectionFactory(ReflectiveFactories.BandwidthMeterSupplier bandwidthMeterSupplier) {
        this.bandwidthMeterSupplier = bandwidthMeterSupplier;
    }

    static AdaptiveTrackSelectionFactory create(ReflectiveFactories.BandwidthMeterSupplier bandwidthMeterSupplier) {
        if (!isAvailable()) {
            return null;
        }
        return new AdaptiveTrackSelectionFactory(bandwidthMeterSupplier);
    }

    private static boolean isAvailable() {
        return ReflectionHelper.isClassAvailable("com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection$Factory");
    }

    @Override
    public final Object createInstance()
            throws ReflectiveOperationException {
        // The bandwidth meter supplier is asked for its instance on each call. With
        // BandwidthMeterFactory that is always the one cached meter.
        return ReflectionHelper.newInstance(
                "com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection$Factory",
                new Class[]{
                        Class.forName("com.google.android.exoplayer2.upstream.BandwidthMeter")
                },
                new Object[]{
                        bandwidthMeterSupplier.createInstance()
                }
        );
    }
}
