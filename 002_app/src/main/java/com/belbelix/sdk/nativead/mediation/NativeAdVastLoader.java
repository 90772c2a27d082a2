/*
 * Parses a native ad's VAST XML off the calling thread and returns a copy of the ad data that
 * carries the parsed model. load checks that the ad has non-empty VAST XML and queues a
 * VastLoadable on a single-thread dispatcher. VastCallback turns the completed, canceled or failed
 * outcome into LoadListener.onAdLoaded or onLoadFailed, and cancel stops the queued work.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativead.model.AdData;
import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderSingleThreadDispatcher;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

/**
 * Class to load native ad vast tag.
 */
@Keep
public class NativeAdVastLoader {

    /**
     * Interface definition for a callback to be invoked when vast lifecycle state changes.
     */
    public interface LoadListener {

        /**
         * Called when native ad will loaded.
         */
        void onAdLoaded(@NonNull AdData adData);

        /**
         * Called when native ad cannot be load.
         */
        void onLoadFailed();
    }

    /**
     * Funnels the loader's three outcomes into two: a completed load whose model is null, a
     * cancellation and an IOException all become onFailed, so the listener sees only loaded or
     * failed.
     */
    @Keep
    abstract static class VastCallback implements Loader.Callback {

        /**
         * The constructor is private, so only classes nested in NativeAdVastLoader, such as the
         * anonymous one in load, can extend this.
         */
        private VastCallback() {
            // no-op
        }

        @Override
        public final void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            final VastModel vastModel = ((VastLoadable) loadable).getResult();

            if (vastModel == null) {
                this.onFailed(new IOException("Vast is null"));
            } else {
                this.onVastLoaded(vastModel);
            }
        }

        @Override
        public final void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            this.onFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException error) {
            this.onFailed(error);
        }

        abstract void onVastLoaded(@NonNull VastModel vastModel);

        abstract void onFailed(@NonNull IOException error);
    }

    @NonNull
    private final Context context;
    @NonNull
    private final LoaderSingleThreadDispatcher loader;
    @NonNull
    private final MediaStorage mediaStorage;

    /**
     * Constructor method for NativeAdVastLoader.
     *
     * @param context         {@link Context}.
     */
    public NativeAdVastLoader(@NonNull Context context) {
        this.context = context;
        loader = new LoaderSingleThreadDispatcher("Belbelix_Loader_NativeAdMedia");
        // Handed to each VastLoadable, which looks up cached media URLs in it; entries use the
        // native ad type's TTL.
        mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    /**
     * NativeAdData will loaded from {@param adData}.
     *
     * @param loadListener {@link LoadListener}.
     */
    public void load(@NonNull final AdData adData, @NonNull final LoadListener loadListener) {
        final AdData.AdVastTag vastTag = adData.vastTag;

        // A missing tag, null XML or empty XML fails at once on the calling thread, without
        // queuing any work.
        if (vastTag != null && !TextUtils.isEmpty(vastTag.xml)) {
            loader.enqueue(new VastLoadable(context, mediaStorage, vastTag.xml), new VastCallback() {

                @Override
                final void onVastLoaded(@NonNull final VastModel vastModel) {
                    // The original AdData is left unchanged; a new one is built whose vast tag
                    // builder receives a builder of the parsed model.
                    final AdData newAdData = adData.newBuilder()
                            .setVastTag(new NativeAdData.Setter() {

                                @Override
                                public final Object set(@NonNull Object object) {
                                    final AdData.AdVastTag.AdVastTagBuilder builder = (AdData.AdVastTag.AdVastTagBuilder) object;
                                    builder.modelBuilder = vastModel == null ? null : vastModel.newBuilder();
                                    return builder;
                                }
                            }).build();

                    loadListener.onAdLoaded(newAdData);
                }

                @Override
                final void onFailed(@NonNull IOException error) {
                    loadListener.onLoadFailed();
                }
            });
        } else {
            new IOException("coreAdData doesn't contains VAST xml");
            loadListener.onLoadFailed();
        }
    }

    /**
     * Cancels all started tasks
     */
    public void cancel() {
        // Delegates to the dispatcher; a cancellation that reaches VastCallback is reported to the
        // listener as onLoadFailed.
        loader.cancel();
    }
}
