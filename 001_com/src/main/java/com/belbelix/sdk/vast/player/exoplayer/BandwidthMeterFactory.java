/*
 * Supplies one ExoPlayer DefaultBandwidthMeter, reached by reflection, and serves it both as a
 * bandwidth meter and as a transfer listener. The meter is created on the first createInstance
 * call and cached in a field, so every later caller gets the same object.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import com.belbelix.sdk.vast.util.ReflectionHelper;

import java.lang.reflect.InvocationTargetException;

final class BandwidthMeterFactory
        implements ReflectiveFactories.BandwidthMeterSupplier,
        ReflectiveFactories.TransferListenerSupplier {

    /**
     * Null until the first createInstance call, and from then on holds the shared meter.
     */
    private Object meter;

    private BandwidthMeterFactory() {
    }

    static BandwidthMeterFactory create() {
        if (!isAvailable()) {
            return null;
        }
        return new BandwidthMeterFactory();
    }

    private static boolean isAvailable() {
        return ReflectionHelper.isClassAvailable("com.google.android.exoplayer2.upstream.DefaultBandwidthMeter");
    }

    @Override
    public final Object createInstance()
            throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // Uses the no-argument constructor. The same meter is returned on every call.
        if (meter == null) {
            meter = ReflectionHelper.newInstance("com.google.android.exoplayer2.upstream.DefaultBandwidthMeter");
        }
        return meter;
    }
}
