/*
 * Assembles and carries the playable result of a parsed VAST document: an optional video, a flat
 * ordered list of tracking entries, an optional companion ad and an optional icon.
 * Processor.prepare walks the parsed ads, picks one media file, icon and companion through
 * optional pickers, and gathers trackers from the parent ad, the creative, the icon and the
 * companion into one list. Builder copies an existing model so callers can rework its media part
 * through a Setter and rebuild. Parceling writes each nested model through the nullable helpers in
 * a fixed order that the Parcel constructor reads back.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.belbelix.sdk.vast.util.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
public class VastModel implements Parcelable {

    @Nullable
    public final VastMediaModel mediaModel;

    @NonNull
    public final List<Tracking> trackings;

    @Nullable
    public final VastCompanionAdModel companionAdModel;

    @Nullable
    public final VastIconModel iconModel;

    /**
     * Must read in writeToParcel's order: media, trackings, companion, then icon.
     */
    private VastModel(@NonNull Parcel in) {
        this.mediaModel = ParcelUtils.readNullableParcelable(in, VastMediaModel.CREATOR);
        this.trackings = Collections.unmodifiableList(in.createTypedArrayList(Tracking.CREATOR));
        this.companionAdModel = ParcelUtils.readNullableParcelable(in, VastCompanionAdModel.CREATOR);
        this.iconModel = ParcelUtils.readNullableParcelable(in, VastIconModel.CREATOR);
    }

    @VisibleForTesting
    VastModel(@Nullable VastMediaModel mediaModel,
              @NonNull List<Tracking> trackings,
              @Nullable VastCompanionAdModel companionAdModel,
              @Nullable VastIconModel iconModel) {
        this.mediaModel = mediaModel;
        // Wrapped so that holders of the model cannot add or remove trackers through this list.
        this.trackings = Collections.unmodifiableList(trackings);
        this.companionAdModel = companionAdModel;
        this.iconModel = iconModel;
    }

    public boolean hasCompanionAd() {
        return companionAdModel != null;
    }

    public boolean hasVideo() {
        return mediaModel != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelUtils.writeNullableParcelable(dest, flags, this.mediaModel);
        dest.writeTypedList(this.trackings);
        ParcelUtils.writeNullableParcelable(dest, flags, this.companionAdModel);
        ParcelUtils.writeNullableParcelable(dest, flags, this.iconModel);
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    static final class VastModelCreator implements Creator {
        @NonNull
        @Override
        public Object createFromParcel(@NonNull Parcel in) {
            return new VastModel(in);
        }

        @NonNull
        @Override
        public Object[] newArray(int size) {
            return new VastModel[size];
        }
    }

    @NonNull
    public static final Parcelable.Creator<VastModel> CREATOR = new VastModelCreator();

    public static class Builder {

        @Nullable
        private VastMediaModel.Builder mediaBuilder;

        @Nullable
        private List<Tracking> trackings;

        @Nullable
        private VastIconModel iconModel;

        @Nullable
        private VastCompanionAdModel companionAdModel;

        public Builder() {
        }

        /**
         * Reuses the existing tracking, icon and companion values and turns the media model back
         * into its own builder, so build runs the media checks again.
         */
        Builder(@NonNull VastModel vastModel) {
            if (vastModel.mediaModel != null) {
                mediaBuilder = vastModel.mediaModel.newBuilder();
            }
            trackings = vastModel.trackings;
            iconModel = vastModel.iconModel;
            companionAdModel = vastModel.companionAdModel;
        }

        /**
         * Creates an empty media builder when none exists, then keeps whatever the setter returns,
         * so the setter must return a builder for later calls and build to see its changes.
         */
        @NonNull
        public Builder setVastMediaModel(@NonNull Setter<VastMediaModel.Builder> setter) {
            if (mediaBuilder == null) {
                mediaBuilder = new VastMediaModel.Builder();
            }
            mediaBuilder = setter.set(mediaBuilder);
            return this;
        }

        /**
         * Trackings are required, and without them the result is null. A media builder that fails
         * its own checks only leaves the model without video; it does not fail the whole build.
         */
        @Nullable
        public VastModel build() {
            if (trackings == null) {
                return null;
            }
            VastMediaModel mediaModel = null;
            if (mediaBuilder != null) {
                mediaModel = mediaBuilder.build();
            }
            return new VastModel(mediaModel, trackings, companionAdModel, iconModel);
        }

    }

    public interface Setter<T> {
        T set(@NonNull T object);
    }

    @Keep
    public static final class Processor {

        @Nullable
        public static VastModel prepare(@NonNull final Vast vast,
                                        @Nullable final MediaFiles.Picker mediaFilePicker,
                                        @Nullable final Icon.Picker iconPicker,
                                        @Nullable final Companion.Picker companionPicker) {
            /* Get list with all available media file. */
            final List<MediaFile> mediaFiles = new ArrayList<>(vast.ads.size());
            // Ads whose isSkipped is true contribute nothing; every other ad adds its media files
            // in ad order, and that order decides the fallback choice below.
            for (final Ad ad : vast.ads) {
                if (!ad.isSkipped()) {
                    mediaFiles.addAll(ad.getMediaFiles());
                }
            }

            final MediaFile mediaFile;

            // A supplied picker decides even when the list is empty; with no picker the first
            // collected file wins, or there is none when nothing was collected.
            if (mediaFilePicker != null) {
                mediaFile = mediaFilePicker.pickMediaFile(mediaFiles);
            } else if (mediaFiles.isEmpty()) {
                mediaFile = null;
            } else {
                mediaFile = mediaFiles.get(0);
            }

            final List<Tracking> trackers = new ArrayList<>();

            // Process MediaFile
            final VastMediaModel mediaModel;
            if (mediaFile != null) {
                // Only STREAMING delivery starts as streaming; any other delivery starts as
                // IS_LOADING, which makes the media model report that an event subscriber is
                // required.
                final CacheStatus cacheStatus = mediaFile.delivery == MediaFile.Delivery.STREAMING ?
                        new CacheStatus(CacheStatus.Status.STREAMING) : new CacheStatus(CacheStatus.Status.IS_LOADING);

                mediaModel = new VastMediaModel(mediaFile, cacheStatus);

                // Trackers are appended in a fixed order: the parent ad impression (the only entry
                // created with true as its last argument), the parent's impression URLs, the
                // creative's click trackings, then its tracking events; icon and companion
                // trackers follow later.
                if (mediaFile.creative != null) {
                    // Add trackers of the parent ad
                    if (mediaFile.creative.parentAd != null) {
                        if (mediaFile.creative.parentAd.impression != null) {
                            trackers.add(new Tracking(1, mediaFile.creative.parentAd.impression.url, null, true));
                        }

                        for (ImpressionUrl impressionUrl : mediaFile.creative.parentAd.impressionUrls) {
                            trackers.add(new Tracking(2, impressionUrl.url, null, false));
                        }
                    }

                    // Add click trackers from the creative.
                    if (mediaFile.creative.videoClicks != null) {
                        for (ClickTracking tracker : mediaFile.creative.videoClicks.clickTrackings) {
                            trackers.add(new Tracking(3, tracker.url, null, false));
                        }
                    }

                    // Add tracking event trackers of the creative
                    if (!mediaFile.creative.trackingEvents.isEmpty()) {
                        for (TrackingUrl trackingUrl : mediaFile.creative.trackingEvents) {
                            trackers.add(Tracking.from(trackingUrl));
                        }
                    }
                }
            } else {
                mediaModel = null;
            }

            // Process Icon
            final Icon icon;
            // Icons come only from the chosen file's creative, so with no media file there is
            // never an icon.
            if (mediaFile != null && mediaFile.creative != null && !mediaFile.creative.icons.isEmpty()) {
                if (iconPicker != null) {
                    icon = iconPicker.pick(mediaFile.creative.icons);
                } else {
                    icon = mediaFile.creative.icons.get(0);
                }
            } else {
                icon = null;
            }

            final VastIconModel iconModel = (icon == null) ? null : new VastIconModel(icon);

            // Process Companion
            final Companion companion;
            // Without a media file the companion is picked across the whole document; with one it
            // comes only from that file's parent ad, and a file lacking a creative or parent ad
            // gets no companion.
            if (mediaFile == null) {
                companion = vast.pickCompanion(companionPicker);
            } else if (mediaFile.creative != null && mediaFile.creative.parentAd != null) {
                companion = mediaFile.creative.parentAd.pickCompanion(companionPicker);
            } else {
                companion = null;
            }

            final VastCompanionAdModel companionAdModel = (companion == null) ? null : new VastCompanionAdModel(companion);

            // Add view and click tracking urls for icon.
            if (iconModel != null) {
                for (String url : iconModel.viewTrackingUrls) {
                    trackers.add(new Tracking(4, url, null, false));
                }
                for (String url : iconModel.clickTrackingUrls) {
                    trackers.add(new Tracking(5, url, null, false));
                }
            }

            // Add view and click tracking urls for companion ad.
            if (companionAdModel != null) {
                for (String url : companionAdModel.viewTrackingUrls) {
                    trackers.add(new Tracking(19, url, null, false));
                }
                for (String url : companionAdModel.clickTrackingUrls) {
                    trackers.add(new Tracking(6, url, null, false));
                }
            }

            // Nothing to show: no video URL and no companion ad
            final String mediaFileUrl;
            if (mediaFile == null) {
                mediaFileUrl = null;
            } else {
                mediaFileUrl = mediaFile.url;
            }
            // Returns null only when there is neither a video URL nor a companion; for example, a
            // companion-only response with no media files still yields a model.
            if ((TextUtils.isEmpty(mediaFileUrl) && companionAdModel == null)) {
                return null;
            }

            // A chosen file with an empty URL loses its media model here but keeps the trackers
            // already gathered from it.
            return new VastModel(TextUtils.isEmpty(mediaFileUrl) ? null : mediaModel, trackers, companionAdModel, iconModel);
        }

        private Processor() {
        }
    }
}
