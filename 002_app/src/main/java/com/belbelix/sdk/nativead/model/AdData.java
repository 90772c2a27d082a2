package com.belbelix.sdk.nativead.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.nativeassets.model.VastTag;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

/** Aggregated ad data model. */
public class AdData {
  /** The ad's vast tag */
  @Nullable
  public final AdVastTag vastTag;
  /** Core ad data */
  @NonNull
  public final NativeAdData.AdData coreAdData;

  /**
   * Private; instances come from AdDataBuilder.build(), which fills vastTag only when
   * AdVastTagBuilder.build() finds an xml or a model builder.
   */
  private AdData(@NonNull NativeAdData.AdData coreAdData, @Nullable AdVastTag vastTag) {
    this.coreAdData = coreAdData;
    this.vastTag = vastTag;
  }

  /**
   * Returns the ad's VAST document, otherwise null.
   *
   * @deprecated use {@link #getMediaModel()}
   */
  @Deprecated
  @Nullable
  public VastModel getVastModel() {
    return vastTag != null ? vastTag.model : null;
  }

  /** Returns the ad's VAST media model, otherwise null. */
  @Nullable
  public VastMediaModel getMediaModel() {
    // Goes through the deprecated accessor so both getters return null in the same cases.
    final VastModel vastModel = getVastModel();
    return vastModel != null ? vastModel.mediaModel : null;
  }

  /**
   * Return a {@link AdDataBuilder}.
   *
   * @return AdDataBuilder instance
   */
  @NonNull
  public AdDataBuilder newBuilder() {
    return new AdDataBuilder(this);
  }

  /** The ad's aggregated VAST tag, including original string and vast model if available. */
  public static final class AdVastTag implements VastTag {

    /** Ad vast tag xml in a string */
    @Nullable
    public final String xml;
    /** Model of ad vast tag xml. */
    @Nullable
    public final VastModel model;

    private AdVastTag(@Nullable String xml, @Nullable VastModel model) {
      this.xml = xml;
      this.model = model;
    }

    @Override
    @Nullable
    public final String getXml() {
      return xml;
    }

    /** {@link AdVastTag} builder class */
    public static final class AdVastTagBuilder {

      @Nullable
      String xml;
      @Nullable
      public VastModel.Builder modelBuilder;

      public AdVastTagBuilder() {}

      public AdVastTagBuilder(@NonNull AdVastTag vastTag) {
        this.xml = vastTag.xml;
        // The model is copied into a fresh builder, so later edits don't touch the source tag's
        // model.
        this.modelBuilder = vastTag.model == null ? null : vastTag.model.newBuilder();
      }

      @Nullable
      public final AdVastTag build() {
        // An empty xml counts as absent, so a tag is built only when it carries an xml string or a
        // model.
        if (modelBuilder == null && TextUtils.isEmpty(xml)) {
          return null;
        }
        return new AdVastTag(xml, modelBuilder != null ? modelBuilder.build() : null);
      }
    }
  }

  /** {@link AdData} builder class */
  public static final class AdDataBuilder {

    @NonNull
    private final NativeAdData.AdData.Builder coreBuilder;
    @NonNull
    private AdVastTag.AdVastTagBuilder vastTagBuilder;

    public AdDataBuilder() {
      coreBuilder = new NativeAdData.AdData.Builder();
      vastTagBuilder = new AdVastTag.AdVastTagBuilder();
    }

    /**
     * Starts with an empty VAST tag builder even if the core data has a tag; build() copies that
     * tag's xml across.
     */
    public AdDataBuilder(@NonNull NativeAdData.AdData coreAdData) {
      coreBuilder = coreAdData.newBuilder();
      vastTagBuilder = new AdVastTag.AdVastTagBuilder();
    }

    public AdDataBuilder(@NonNull AdData adData) {
      coreBuilder = adData.coreAdData.newBuilder();
      vastTagBuilder = adData.vastTag == null ? new AdVastTag.AdVastTagBuilder()
          : new AdVastTag.AdVastTagBuilder(adData.vastTag);
    }

    @NonNull
    public final AdDataBuilder updateVastTag(
        @NonNull NativeAdData.Setter<AdVastTag.AdVastTagBuilder> setter) {
      // The setter's return value replaces the builder, so it must return a non-null builder.
      vastTagBuilder = setter.set(vastTagBuilder);
      return this;
    }

    @NonNull
    public final AdData build() {
      final NativeAdData.AdData coreAdData = coreBuilder.build();
      // The core data's tag xml overwrites any xml set through updateVastTag; the model builder is
      // left as it was.
      if (coreAdData.vastTag != null) {
        vastTagBuilder.xml = coreAdData.vastTag.xml;
      }
      return new AdData(coreAdData, vastTagBuilder.build());
    }
  }
}
