/*
 * A loader task that turns a VAST XML string into a VastModel: it parses the XML, runs media, icon
 * and companion pickers over it, then asks MediaStorage whether the chosen media is already
 * cached. load runs on the loader's thread and writes result. getResult is read afterwards by the
 * callback, so both result and the cancel flag are volatile. Cancelling only sets the flag that
 * isLoadCanceled reports.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.CompanionAdPicker;
import com.belbelix.sdk.vast.domain.IconPicker;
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
  @Nullable
  private volatile VastModel result;
  private volatile boolean canceled;

  public VastLoadable(@NonNull Context context,
                      @NonNull MediaStorage mediaStorage,
                      @NonNull String vastXml) {
    this.context = context;
    this.mediaStorage = mediaStorage;
    this.vastXml = vastXml;
  }

  @Nullable
  public VastModel getResult() {
    return result;
  }

  @Override
  public void cancelLoad() {
    canceled = true;
  }

  @Override
  public boolean isLoadCanceled() {
    return canceled;
  }

  @Override
  public void load() throws IOException, InterruptedException {
    // If parsing or preparing throws, the exception leaves load and result stays null.
    final VastModel vastModel = VastModel.Processor.prepare(
            Vast.process(vastXml),
            new MediaPicker(context),
            new IconPicker(),
            new CompanionAdPicker(context));

    final String cacheUrl = resolveCacheUrl(vastModel);
    // When the media is cached, the model is rebuilt so its cache status reads LOADED with the
    // local URL. Otherwise the prepared model is kept exactly as it is.
    if (cacheUrl != null) {
      // Media is already in storage: mark it loaded with the local cache url
      result = vastModel.newBuilder()
              .setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                @Override
                public VastMediaModel.Builder set(VastMediaModel.Builder builder) {
                  return builder.setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, cacheUrl));
                }
              })
              .build();
    } else {
      result = vastModel;
    }
  }

  @Nullable
  private String resolveCacheUrl(@Nullable VastModel vastModel) {
    // Storage is consulted only when there is a model, it has media, and that media is still
    // marked IS_LOADING. A null from getCacheUrl leaves the model unchanged in load.
    if (vastModel != null
            && vastModel.mediaModel != null
            && vastModel.mediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING) {
      return mediaStorage.getCacheUrl(vastModel.mediaModel.mediaUrl);
    }

    return null;
  }
}
