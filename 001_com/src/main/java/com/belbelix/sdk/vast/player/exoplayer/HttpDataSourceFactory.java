/*
 * Supplies an ExoPlayer DefaultHttpDataSourceFactory built by reflection from a user agent string
 * and a transfer listener. PlayerFactory uses it as the upstream source inside DataSourceFactory,
 * with the user agent from UserAgentProvider and the shared bandwidth meter as the listener.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import com.belbelix.sdk.vast.util.ReflectionHelper;

final class HttpDataSourceFactory implements ReflectiveFactories.DataSourceSupplier {

    /**
     * Non-null when PlayerFactory builds this factory, because PlayerFactory stops before this
     * point if no user agent was obtained.
     */
    private final String userAgent;
    private final ReflectiveFactories.TransferListenerSupplier transferListenerSupplier;

    private HttpDataSourceFactory(String userAgent, ReflectiveFactories.TransferListenerSupplier transferListenerSupplier) {
        this.userAgent = userAgent;
        this.transferListenerSupplier = transferListenerSupplier;
    }

    static HttpDataSourceFactory create(String userAgent,
                                        ReflectiveFactories.TransferListenerSupplier transferListenerSupplier) {
        if (!isAvailable()) {
            return null;
        }
        return new HttpDataSourceFactory(userAgent, transferListenerSupplier);
    }

    private static boolean isAvailable() {
        return ReflectionHelper.isClassAvailable("com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory");
    }

    @Override
    public final Object createInstance()
            throws ReflectiveOperationException {
        // Each call makes a new HTTP factory. The listener, however, is the same cached meter when
        // the supplier is BandwidthMeterFactory.
        return ReflectionHelper.newInstance("com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory",
                new Class[]{
                        String.class,
                        Class.forName("com.google.android.exoplayer2.upstream.TransferListener")
                },
                new Object[]{
                        userAgent,
                        transferListenerSupplier.createInstance()
                });
    }
}
