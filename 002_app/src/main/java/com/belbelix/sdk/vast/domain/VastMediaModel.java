/*
 * Describes the video chosen for playback: its URL, optional click-through URL, cache status and
 * expected duration. Instances come from the VastModel processor or from the Builder, which lets
 * callers copy a model, change fields and rebuild it. Unparceling also goes through the Builder,
 * so the checks and defaults in build apply to every copy restored from a Parcel as well.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.belbelix.sdk.vast.util.ParcelUtils;

public class VastMediaModel implements Parcelable {

    @NonNull
    public static final Parcelable.Creator<VastMediaModel> CREATOR = new VastMediaModelCreator();

    @NonNull
    public final String mediaUrl;

    @Nullable
    public final String videoClickThroughUrl;

    @NonNull
    public final CacheStatus cacheStatus;

    @NonNull
    public final long expectedDurationMillis;

    /**
     * The click-through is taken only when the creative, its video clicks and their click-through
     * all exist; otherwise it stays null. mediaFile.duration must be non-null because its millis
     * are read without a check.
     */
    VastMediaModel(@NonNull MediaFile mediaFile, @NonNull CacheStatus cacheStatus) {
        this(
                mediaFile.url,
                mediaFile.creative != null &&
                mediaFile.creative.videoClicks != null &&
                mediaFile.creative.videoClicks.clickThrough != null ?
                        mediaFile.creative.videoClicks.clickThrough.url :
                        null,
                cacheStatus,
                mediaFile.duration.millis
        );
    }

    @VisibleForTesting
    VastMediaModel(@NonNull String mediaUrl,
                   @Nullable String videoClickThroughUrl,
                   @NonNull CacheStatus cacheStatus,
                   long expectedDurationMillis) {
        this.mediaUrl = mediaUrl;
        this.videoClickThroughUrl = videoClickThroughUrl;
        this.cacheStatus = cacheStatus;
        this.expectedDurationMillis = expectedDurationMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mediaUrl);
        ParcelUtils.writeNullableString(dest, videoClickThroughUrl);
        ParcelUtils.writeNullableParcelable(dest, flags, cacheStatus);
        dest.writeLong(expectedDurationMillis);
    }

    /**
     * True for any status other than STREAMING or LOADED, for example the IS_LOADING status the
     * processor assigns to media that is not delivered by streaming.
     */
    public boolean isVastEventSubscriberRequired() {
        return cacheStatus.status != CacheStatus.Status.STREAMING && cacheStatus.status != CacheStatus.Status.LOADED;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    static final class VastMediaModelCreator implements Creator {

        @Override
        public Object createFromParcel(Parcel in) {
            // Restores through the Builder rather than a constructor, so a parcel holding an empty
            // media URL yields null and a missing cache status comes back as STREAMING.
            return new Builder(in).build();
        }

        @Override
        public Object[] newArray(int size) {
            return new VastMediaModel[size];
        }

    }

    public static class Builder {

        @Nullable
        private String mediaUrl;

        @Nullable
        private String videoClickThroughUrl;

        @Nullable
        private CacheStatus cacheStatus;

        @Nullable
        private Long expectedDurationMillis;

        Builder() {
        }

        /**
         * Reads in the order writeToParcel writes: URL, nullable click-through, nullable cache
         * status, then the duration as a primitive long, which is boxed here and so is never null
         * after reading.
         */
        private Builder(@NonNull Parcel in) {
            this.mediaUrl = in.readString();
            this.videoClickThroughUrl = ParcelUtils.readNullableString(in);
            this.cacheStatus = ParcelUtils.readNullableParcelable(in, CacheStatus.CREATOR);
            this.expectedDurationMillis = in.readLong();
        }

        Builder(@NonNull VastMediaModel mediaModel) {
            mediaUrl = mediaModel.mediaUrl;
            videoClickThroughUrl = mediaModel.videoClickThroughUrl;
            cacheStatus = mediaModel.cacheStatus;
            expectedDurationMillis = mediaModel.expectedDurationMillis;
        }

        @NonNull
        public Builder setMediaUrl(@NonNull String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        @NonNull
        public Builder setVideoClickThroughUrl(@NonNull String videoClickThroughUrl) {
            this.videoClickThroughUrl = videoClickThroughUrl;
            return this;
        }

        @NonNull
        public Builder setCacheStatus(@NonNull CacheStatus cacheStatus) {
            this.cacheStatus = cacheStatus;
            return this;
        }

        @NonNull
        public Builder setDuration(@Nullable Long timeInMills) {
            this.expectedDurationMillis = timeInMills;
            return this;
        }

        /**
         * Returns null when the URL is null or empty or no duration was set; for example, a fresh
         * Builder given only setMediaUrl builds null until setDuration receives a value. An unset
         * cache status defaults to STREAMING and is stored back into the builder.
         */
        @Nullable
        public VastMediaModel build() {
            if (TextUtils.isEmpty(mediaUrl) || expectedDurationMillis == null) {
                return null;
            }
            if (cacheStatus == null) {
                cacheStatus = new CacheStatus(CacheStatus.Status.STREAMING);
            }
            return new VastMediaModel(mediaUrl, videoClickThroughUrl, cacheStatus, expectedDurationMillis);
        }

    }
}
