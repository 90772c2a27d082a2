/*
 * Holds one native ad as immutable core data plus optional VAST data, which is the raw XML and its
 * parsed model. To change an ad, call newBuilder: it turns each part into its own builder, setters
 * edit those builders, and build puts a new AdData together. During build the XML is copied from
 * the core data's VAST tag whenever that tag exists. A null vastTag means the ad has neither XML
 * nor a model.
 */
package com.belbelix.sdk.nativead.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.nativeassets.model.VastTag;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

public class AdData {

    @NonNull
    public final NativeAdData.AdData coreAdData;
    @Nullable
    public final VastTagData vastTag;

    private AdData(@NonNull NativeAdData.AdData adData, @Nullable VastTagData vastTag) {
        this.coreAdData = adData;
        this.vastTag = vastTag;
    }

    @Nullable
    public VastMediaModel getMediaModel() {
        VastModel vastModel = getVastModel();
        return vastModel != null ? vastModel.mediaModel : null;
    }

    @Deprecated
    @Nullable
    public VastModel getVastModel() {
        return vastTag != null ? vastTag.vastModel : null;
    }

    @NonNull
    public AdData.Builder newBuilder() {
        return new AdData.Builder(this);
    }

    public static class VastTagData implements VastTag {
        @Nullable
        public final String xml;
        @Nullable
        public final VastModel vastModel;

        private VastTagData(@Nullable String xml, @Nullable VastModel vastModel) {
            this.xml = xml;
            this.vastModel = vastModel;
        }

        @NonNull
        public VastTagData.Builder newBuilder() {
            return new VastTagData.Builder(this);
        }

        @Nullable
        @Override
        public String getXml() {
            return xml;
        }

        public static class Builder {

            @Nullable
            private String xml;
            @Nullable
            private VastModel.Builder vastModelBuilder;

            public Builder() {
            }

            public Builder(@NonNull VastTagData vastTag) {
                this.xml = vastTag.xml;
                // The model is held as a builder rather than a finished model, so setters applied
                // later can edit it before build.
                this.vastModelBuilder = vastTag.vastModel != null
                        ? vastTag.vastModel.newBuilder() : null;
            }

            @NonNull
            public Builder setXml(@Nullable String xml) {
                this.xml = xml;
                return this;
            }

            @NonNull
            public Builder setVastModel(@Nullable VastModel vastModel) {
                this.vastModelBuilder = vastModel != null ? vastModel.newBuilder() : null;
                return this;
            }

            @NonNull
            public Builder applyVastModelSetter(@NonNull VastModel.Setter<VastModel.Builder> setter) {
                // A missing model builder is replaced by an empty one, so the setter always
                // receives a non-null builder.
                if (vastModelBuilder == null) {
                    vastModelBuilder = new VastModel.Builder();
                }

                // The builder the setter returns replaces the current one, so a setter may return
                // a different builder than the one it was given.
                vastModelBuilder = setter.set(vastModelBuilder);
                return this;
            }

            @Nullable
            public VastTagData build() {
                // For example, xml "" with no model gives null, while xml "<VAST/>" with no model
                // gives tag data whose vastModel is null.
                if (vastModelBuilder == null && TextUtils.isEmpty(xml)) {
                    return null;
                }

                return new VastTagData(
                        xml,
                        vastModelBuilder != null ? vastModelBuilder.build() : null);
            }
        }
    }

    public static class Builder {

        @NonNull
        private final com.belbelix.sdk.nativeassets.model.NativeAdData.AdData.Builder coreBuilder;
        @NonNull
        private VastTagData.Builder vastTagBuilder;

        public Builder() {
            coreBuilder = new com.belbelix.sdk.nativeassets.model.NativeAdData.AdData.Builder();
            vastTagBuilder = new VastTagData.Builder();
        }

        public Builder(@NonNull AdData coreAdData) {
            coreBuilder = coreAdData.coreAdData.newBuilder();
            vastTagBuilder = coreAdData.vastTag != null
                    ? coreAdData.vastTag.newBuilder() : new VastTagData.Builder();
        }

        public Builder(@NonNull NativeAdData.AdData adData) {
            coreBuilder = adData.newBuilder();
            vastTagBuilder = new VastTagData.Builder();
        }

        @NonNull
        public Builder applyVastTagSetter(@NonNull NativeAdData.Setter<VastTagData.Builder> setter) {
            // The setter's return value becomes the builder used by build.
            vastTagBuilder = setter.set(vastTagBuilder);
            return this;
        }

        @NonNull
        public AdData build() {
            com.belbelix.sdk.nativeassets.model.NativeAdData.AdData coreAdData = coreBuilder.build();
            // Core XML wins over any XML set through a setter. When the core data has no VAST tag,
            // the XML copied from the earlier VastTagData is kept.
            if (coreAdData.vastTag != null) {
                vastTagBuilder.setXml(coreAdData.vastTag.xml);
            }

            VastTagData vastTag = vastTagBuilder.build();
            return new AdData(coreAdData, vastTag);
        }
    }

}
