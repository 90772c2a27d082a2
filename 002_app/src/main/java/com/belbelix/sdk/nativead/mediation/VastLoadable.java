/*
 * Loader task that parses VAST XML into a VastModel on a worker thread. When the chosen media file
 * is still marked as loading, it points the model at a cached copy if the media storage already
 * has one. The result is read back through getResult; it is null until load finishes, or when
 * processing yields no model.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.CompanionAdPicker;
import com.belbelix.sdk.vast.domain.IconPicker;
import com.belbelix.sdk.vast.domain.MediaFileMatcherFactory;
import com.belbelix.sdk.vast.domain.MediaPicker;
import com.belbelix.sdk.vast.domain.Vast;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

public class VastLoadable implements Loader.Loadable {

    @NonNull
    private final Context context;
    @NonNull
    private final MediaStorage mediaStorage;
    @NonNull
    private final String vastXml;
    /**
     * Volatile because load writes these fields on a worker thread while other threads read them
     * through getResult and isLoadCanceled.
     */
    @Nullable
    private volatile VastModel model;
    private volatile boolean canceled;

    public VastLoadable(@NonNull Context context, @NonNull MediaStorage mediaStorage, @NonNull String vastXml) {
        this.context = context;
        this.mediaStorage = mediaStorage;
        this.vastXml = vastXml;
    }

    @Nullable
    public VastModel getResult() {
        return model;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {
        final Vast vast = Vast.process(vastXml);
        final MediaPicker mediaPicker = new MediaPicker(context, new MediaFileMatcherFactory());
        VastModel model = VastModel.Processor.prepare(vast, mediaPicker, new IconPicker(), new CompanionAdPicker(context));

        final String cacheUrl;
        // Only a media model whose cache status is IS_LOADING triggers a storage lookup; a null
        // model, missing media or any other status leaves the model unchanged.
        if (model != null && model.mediaModel != null && model.mediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING) {
            cacheUrl = mediaStorage.getCacheUrl(model.mediaModel.mediaUrl);
        } else {
            cacheUrl = null;
        }

        if (cacheUrl != null) {
            // A copy is built with status LOADED and the cache URL, so whenever a cached file
            // exists the stored result points at it rather than the still-loading original.
            this.model = model.newBuilder().setVastMediaModel(new VastModel.Setter() {

                @Override
                public final Object set(@NonNull Object builder) {
                    return ((VastMediaModel.Builder) builder).setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, cacheUrl));
                }
            }).build();
        } else {
            this.model = model;
        }
    }
}
