/*
 * Builds an ExoPlayer DefaultDataSourceFactory by reflection from a Context, a transfer listener
 * and an upstream DataSource.Factory, fetching each one from its supplier at creation time.
 * PlayerFactory passes the shared bandwidth meter as the listener and an HttpDataSourceFactory as
 * the upstream source. create returns null when the target class is unavailable.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import android.content.Context;

import com.belbelix.sdk.vast.util.ReflectionHelper;

final class DataSourceFactory implements ReflectiveFactories.DataSourceSupplier {

    private final Context context;
    private final ReflectiveFactories.TransferListenerSupplier transferListenerSupplier;
    /**
     * Supplier of the upstream DataSource.Factory. PlayerFactory gives it an
     * HttpDataSourceFactory, so this factory wraps the HTTP one.
     */
    private final ReflectiveFactories.DataSourceSupplier dataSourceSupplier;

    private DataSourceFactory(Context context,
                              ReflectiveFactories.TransferListenerSupplier transferListenerSupplier,
                              ReflectiveFactories.DataSourceSupplier dataSourceSupplier) {
        this.context = context;
        this.transferListenerSupplier = transferListenerSupplier;
        this.dataSourceSupplier = dataSourceSupplier;
    }

    static DataSourceFactory create(Context context,
                                    ReflectiveFactories.TransferListenerSupplier transferListenerSupplier,
                                    ReflectiveFactories.DataSourceSupplier dataSourceSupplier) {
        if (!isAvailable()) {
            return null;
        }
        return new DataSourceFactory(context, transferListenerSupplier, dataSourceSupplier);
    }

    private static boolean isAvailable() {
        return ReflectionHelper.isClassAvailable("com.google.android.exoplayer2.upstream.DefaultDataSourceFactory");
    }

    @Override
    public final Object createInstance()
            throws ReflectiveOperationException {
        // The Class.forName lookups in the type array run before either supplier is called. An
        // unavailable listener or factory interface therefore throws ClassNotFoundException before
        // anything is created. Each call also builds a new upstream factory.
        return ReflectionHelper.newInstance("com.google.android.exoplayer2.upstream.DefaultDataSourceFactory",
                new Class[]{
                        Context.class,
                        Class.forName("com.google.android.exoplayer2.upstream.TransferListener"),
                        Class.forName("com.google.android.exoplayer2.upstream.DataSource$Factory")
                },
                new Object[]{
                        context,
                        transferListenerSupplier.createInstance(),
                        dataSourceSupplier.createInstance()
                });
    }
}
