/*
 * Parses an ad's VAST XML on a background loader and hands back a copy of the ad with the parsed
 * VAST model attached. load wraps the XML in a VastLoadable and enqueues it with a VastCallback.
 * The callback folds the loader's three outcomes (completed, canceled, error) into the two
 * LoadListener methods, so a caller only ever sees onLoaded or onFailed. Every load made through
 * one instance shares the same dispatcher and the same MediaStorage, and cancel acts on that
 * shared dispatcher.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativead.model.AdData;
import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderSingleThreadDispatcher;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep
public class NativeAdVastLoader {

    @NonNull
    private final Context context;
    @NonNull
    private final LoaderSingleThreadDispatcher loader;
    @NonNull
    private final MediaStorage mediaStorage;

    public NativeAdVastLoader(@NonNull Context context) {
        this.context = context;
        this.loader = new LoaderSingleThreadDispatcher("Belbelix_Loader_NativeAdMedia");
        // Media cached through this storage is kept for the native ad type's time-to-live in
        // milliseconds, and VastLoadable uses the same instance to look up already-cached media.
        this.mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void load(@NonNull final AdData adData, @NonNull final LoadListener listener) {
        // TextUtils.isEmpty treats null and "" alike, so a missing tag, a null XML and an empty
        // XML all fail at once without touching the loader.
        if (adData.vastTag != null && !TextUtils.isEmpty(adData.vastTag.xml)) {
            loader.enqueue(
                    new VastLoadable(context, mediaStorage, adData.vastTag.xml),
                    new VastCallback() {
                        @Override
                        void onVastLoaded(@NonNull final VastModel model) {
                            // The copy is rebuilt from the original ad, so the core data and the
                            // XML carry over and only the VAST model is replaced with the freshly
                            // parsed one.
                            AdData data = adData.newBuilder()
                                    .applyVastTagSetter(new NativeAdData.Setter<AdData.VastTagData.Builder>() {
                                        @Override
                                        public AdData.VastTagData.Builder set(AdData.VastTagData.Builder builder) {
                                            return builder.setVastModel(model);
                                        }
                                    })
                                    .build();

                            listener.onLoaded(data);
                        }

                        @Override
                        void onFailed(@NonNull IOException e) {
                            listener.onFailed(e);
                        }
                    });
        } else {
            // In this branch the listener is called on the caller's own thread, before load
            // returns, rather than from the loader.
            listener.onFailed(new IOException("coreAdData doesn't contains VAST xml"));
        }
    }

    public void cancel() {
        loader.cancel();
    }

    public interface LoadListener {
        void onLoaded(@NonNull AdData adData);

        void onFailed(@NonNull IOException e);
    }

    @Keep
    abstract static class VastCallback implements Loader.Callback {
        private VastCallback() {
        }

        @Override
        public final void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            // The cast holds because load registers this callback only together with a
            // VastLoadable. Pairing it with any other Loadable would throw ClassCastException
            // here.
            final VastLoadable vastLoadable = (VastLoadable) loadable;
            VastModel vastModel = vastLoadable.getResult();
            // A load that completes without setting a result is reported as a failure, not as a
            // success with no model.
            if (vastModel != null) {
                onVastLoaded(vastModel);
            } else {
                onFailed(new IOException("Vast is null"));
            }
        }

        @Override
        public final void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            onFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
            onFailed(e);
        }

        abstract void onFailed(@NonNull IOException e);

        abstract void onVastLoaded(@NonNull VastModel vastModel);
    }

}
