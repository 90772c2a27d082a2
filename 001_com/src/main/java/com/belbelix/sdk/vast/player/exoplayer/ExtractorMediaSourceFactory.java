/*
 * Builds an ExoPlayer ExtractorMediaSource for one URI by reflection. It combines a
 * DataSource.Factory and an ExtractorsFactory from their suppliers with a Handler and an optional
 * load error listener. The nested ExtractorMediaSourceEventProxy turns the SDK's LoadErrorListener
 * into a Proxy implementing ExtractorMediaSource.EventListener, and LoadErrorProxyHandler forwards
 * onLoadError. PlayerFactory.MediaSourceFactory creates one instance per URI, and
 * ExoPlayerHandle.prepare later calls its createInstance.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import android.net.Uri;
import android.os.Handler;

import com.belbelix.sdk.vast.util.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Proxy;

final class ExtractorMediaSourceFactory implements ReflectiveFactories.MediaSourceSupplier {

    private final Uri uri;
    private final ReflectiveFactories.DataSourceSupplier dataSourceSupplier;
    private final ReflectiveFactories.ExtractorsSupplier extractorsSupplier;
    private final Handler handler;
    /**
     * May be null, and PlayerFactory passes null.
     */
    private final LoadErrorListener loadErrorListener;

    private ExtractorMediaSourceFactory(Uri uri,
                                        ReflectiveFactories.DataSourceSupplier dataSourceSupplier,
                                        ReflectiveFactories.ExtractorsSupplier extractorsSupplier,
                                        Handler handler,
                                        LoadErrorListener loadErrorListener) {
        this.uri = uri;
        this.dataSourceSupplier = dataSourceSupplier;
        this.extractorsSupplier = extractorsSupplier;
        this.handler = handler;
        this.loadErrorListener = loadErrorListener;
    }

    static ExtractorMediaSourceFactory create(Uri uri,
                                              ReflectiveFactories.DataSourceSupplier dataSourceSupplier,
                                              ReflectiveFactories.ExtractorsSupplier extractorsSupplier,
                                              Handler handler,
                                              LoadErrorListener loadErrorListener) {
        if (!isAvailable()) {
            return null;
        }
        return new ExtractorMediaSourceFactory(uri, dataSourceSupplier, extractorsSupplier, handler, loadErrorListener);
    }

    private static boolean isAvailable() {
        return ReflectionHelper.isClassAvailable("com.google.android.exoplayer2.source.ExtractorMediaSource");
    }

    @Override
    public final Object createInstance()
            throws ReflectiveOperationException {
        // A new event proxy is made on each call, so each media source gets its own listener
        // object.
        final ExtractorMediaSourceEventProxy eventProxy = new ExtractorMediaSourceEventProxy(loadErrorListener);
        // The parameter type list must match the five-argument ExtractorMediaSource constructor
        // exactly. The listener type is declared even when the listener argument itself is null.
        return ReflectionHelper.newInstance("com.google.android.exoplayer2.source.ExtractorMediaSource",
                new Class[]{
                        Uri.class,
                        Class.forName("com.google.android.exoplayer2.upstream.DataSource$Factory"),
                        Class.forName("com.google.android.exoplayer2.extractor.ExtractorsFactory"),
                        Handler.class,
                        eventProxy.loadEventListenerClass()
                },
                new Object[]{
                        uri,
                        dataSourceSupplier.createInstance(),
                        extractorsSupplier.createInstance(),
                        handler,
                        eventProxy.createProxy()
                });
    }

    /**
     * Receives the IOException that ExoPlayer reports for a failed load. The proxy handler
     * forwards only onLoadError.
     */
    public interface LoadErrorListener {

        void onLoadError(IOException error);
    }

    /**
     * Holds the optional listener and produces both the listener interface class and the proxy
     * instance that createInstance needs.
     */
    static class ExtractorMediaSourceEventProxy {

        private final LoadErrorListener loadErrorListener;

        private ExtractorMediaSourceEventProxy(LoadErrorListener loadErrorListener) {
            this.loadErrorListener = loadErrorListener;
        }

        private Class loadEventListenerClass() throws ClassNotFoundException {
            return Class.forName("com.google.android.exoplayer2.source.ExtractorMediaSource$EventListener");
        }

        public Object createProxy()
                throws ReflectiveOperationException {
            // Without a listener, the constructor receives null instead of a proxy.
            if (loadErrorListener == null) {
                return null;
            }

            // The proxy's class loader is this class's loader, which must be able to load
            // ExtractorMediaSource.EventListener.
            return Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[]{
                            Class.forName("com.google.android.exoplayer2.source.ExtractorMediaSource$EventListener")
                    },
                    new LoadErrorProxyHandler(loadErrorListener)
            );
        }
    }
}
