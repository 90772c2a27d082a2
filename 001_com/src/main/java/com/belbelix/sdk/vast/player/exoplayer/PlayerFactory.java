/*
 * Entry point that assembles an ExoPlayer-backed VideoPlayer entirely through reflection. It
 * returns null when the platform is below API 16 or when any required ExoPlayer class or value
 * cannot be obtained. It first builds a player handle from a bandwidth meter, an adaptive track
 * selection factory and a default track selector. It then builds a media source resolver from a
 * user agent, HTTP and default data source factories, and an extractors factory. One
 * BandwidthMeterFactory feeds both chains, so its single cached meter serves as both bandwidth
 * meter and transfer listener.
 */
package com.belbelix.sdk.vast.player.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.belbelix.sdk.vast.player.VideoPlayer;

public final class PlayerFactory {

    /*  ============================================================
        ===============    ExtractorMediaSource creation   =========
        ============================================================ */

    private static ExoVideoPlayer.MediaSourceResolver createMediaSourceFactory(
            Context context,
            ReflectiveFactories.TransferListenerSupplier transferListenerSupplier) {
        // A null user agent, which comes from an unavailable Util class or a failed call, stops
        // media source setup.
        String userAgent = UserAgentProvider.getUserAgent(context, "Example_Player");
        if (userAgent == null) {
            return null;
        }

        final HttpDataSourceFactory httpDataSourceFactory = HttpDataSourceFactory.create(userAgent, transferListenerSupplier);
        if (httpDataSourceFactory == null) {
            return null;
        }

        final DataSourceFactory dataSourceFactory = DataSourceFactory.create(
                context,
                transferListenerSupplier,
                httpDataSourceFactory
        );
        final ExtractorsFactory extractorFactory = ExtractorsFactory.create();
        if (dataSourceFactory != null && extractorFactory != null) {
            // Load events are posted on a main-looper Handler, and no load error listener is
            // attached.
            return new MediaSourceFactory(dataSourceFactory, extractorFactory, new Handler(Looper.getMainLooper()), null);
        } else {
            return null;
        }
    }

    /*  ============================================================
        ===============            Player creation          =========
        ============================================================ */

    private static ExoPlayerHandle createPlayerHandle(Context context,
                                                      ReflectiveFactories.BandwidthMeterSupplier bandwidthMeterSupplier) {
        final AdaptiveTrackSelectionFactory trackSelectionFactory = AdaptiveTrackSelectionFactory.create(bandwidthMeterSupplier);
        if (trackSelectionFactory == null) {
            return null;
        }
        final TrackSelectorFactory trackSelectorFactory = TrackSelectorFactory.create(trackSelectionFactory);
        if (trackSelectorFactory != null) {
            // ExoPlayerCreator swallows reflective failures and returns null, so this method
            // yields null on any failure in the player chain.
            return ExoPlayerCreator.create(context, trackSelectorFactory);
        } else {
            return null;
        }
    }

    public static VideoPlayer create(final Context context) {
        if (Build.VERSION.SDK_INT < 16) {
            return null;
        }

        final BandwidthMeterFactory bandwidthMeterFactory = BandwidthMeterFactory.create();
        if (bandwidthMeterFactory == null) {
            return null;
        }

        // Each step returns null when its ExoPlayer class is unavailable, and the first null ends
        // creation with null.
        final ExoPlayerHandle player = createPlayerHandle(context, bandwidthMeterFactory);
        if (player == null) {
            return null;
        }

        // The bandwidth meter factory is passed here in its role as transfer listener supplier.
        final ExoVideoPlayer.MediaSourceResolver mediaSourceResolver = createMediaSourceFactory(context, bandwidthMeterFactory);
        if (mediaSourceResolver == null) {
            return null;
        }

        return new ExoVideoPlayer(player, mediaSourceResolver);
    }

    /**
     * Resolves each URI to a new ExtractorMediaSourceFactory that shares the same data source,
     * extractors, handler and load error listener.
     */
    static class MediaSourceFactory implements ExoVideoPlayer.MediaSourceResolver {

        private final ReflectiveFactories.DataSourceSupplier dataSourceSupplier;
        private final ReflectiveFactories.ExtractorsSupplier extractorsSupplier;
        private final Handler handler;
        private final ExtractorMediaSourceFactory.LoadErrorListener loadErrorListener;

        private MediaSourceFactory(ReflectiveFactories.DataSourceSupplier dataSourceSupplier, ReflectiveFactories.ExtractorsSupplier extractorsSupplier, Handler handler, ExtractorMediaSourceFactory.LoadErrorListener loadErrorListener) {
            this.dataSourceSupplier = dataSourceSupplier;
            this.extractorsSupplier = extractorsSupplier;
            this.handler = handler;
            this.loadErrorListener = loadErrorListener;
        }

        @Override
        public ReflectiveFactories.MediaSourceSupplier createMediaSource(Uri uri) {
            final ExtractorMediaSourceFactory sourceFactory = ExtractorMediaSourceFactory.create(
                    uri, dataSourceSupplier,
                    extractorsSupplier, handler,
                    loadErrorListener
            );
            if (sourceFactory != null) {
                return sourceFactory;
            }
            // Reached only when the ExtractorMediaSource class is unavailable. The
            // NullPointerException propagates out of ExoVideoPlayer.setVideoUri.
            throw new NullPointerException("Couldn't instantiate MediaSource");
        }
    }
}
