/*
 * Downloads a VAST media file into the native-ad media storage on a shared loader thread and
 * reports the outcome through VastMediaLoadingEventSubscriber. load wraps the model's media URL in
 * a MediaStorageLoadable and queues it. MediaStorageCallback turns the loader's completed,
 * canceled and error outcomes into either onMediaLoaded with the stored file's URL or onFailed
 * with a message.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativead.network.MediaStorageLoadable;
import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderStaticThreadDispatcher;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.VastMediaModel;

import java.io.IOException;

@Keep
public class NativeAdVastCacheLoader {

    @NonNull
    private final Context context;
    @NonNull
    private final LoaderStaticThreadDispatcher mediaLoader;
    @NonNull
    private final MediaStorage mediaStorage;

    public NativeAdVastCacheLoader(@NonNull Context context) {
        this.context = context;
        mediaLoader = new LoaderStaticThreadDispatcher("Belbelix_Loader_NativeAdMediaCache");
        // Stored media expire after the native ad type's TTL.
        mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void load(@NonNull final VastMediaModel model) {
        final MediaStorageLoadable mediaLoadable = new MediaStorageLoadable(mediaStorage, model.mediaUrl);
        // The request is queued under the media URL; the loaded event carries both the original
        // URL and the one the storage returned.
        mediaLoader.enqueue(model.mediaUrl, mediaLoadable, new MediaStorageCallback() {

            @Override
            protected final void onMediaLoaded(@NonNull String mediaUrl) {
                VastMediaLoadingEventSubscriber.sendLoaded(context, model.mediaUrl, mediaUrl);
            }

            @Override
            public final void onFailed(@NonNull String message) {
                VastMediaLoadingEventSubscriber.sendError(context, model.mediaUrl, message);
            }
        });
    }

    @Keep
    abstract static class MediaStorageCallback implements Loader.Callback {

        /**
         * A completed load with no result counts as a failure, so subscribers get exactly one of
         * loaded or error for each outcome the loader reports.
         */
        @Override
        public final void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            final String mediaUrl = ((MediaStorageLoadable) loadable).getResult();

            if (mediaUrl == null) {
                this.onFailed("Vast media url is null");
            } else {
                this.onMediaLoaded(mediaUrl);
            }
        }

        @Override
        public final void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            this.onFailed("Load canceled");
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException error) {
            this.onFailed(error.getMessage());
        }

        protected abstract void onMediaLoaded(@NonNull String mediaUrl);

        protected abstract void onFailed(@NonNull String message);
    }
}
