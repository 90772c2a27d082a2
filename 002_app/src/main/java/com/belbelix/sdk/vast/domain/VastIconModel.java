/*
 * Holds the icon overlay chosen for a VAST creative as flat values: its size, display offset,
 * resource value, view tracking URLs and optional click data. The processor in VastModel builds it
 * from a parsed Icon and then turns its view and click URL lists into tracking entries. It is
 * passed around as a Parcelable whose write order and read order must stay aligned field by field.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.vast.util.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VastIconModel implements Parcelable {

    @NonNull
    public static final Parcelable.Creator<VastIconModel> CREATOR = new VastIconModelCreator();

    public final int width;

    public final int height;

    public final int offset;

    @NonNull
    public final String resource;

    @NonNull
    public final List<String> viewTrackingUrls;

    @Nullable
    public final String clickThroughUrl;

    @NonNull
    public final List<String> clickTrackingUrls;

    VastIconModel(@NonNull Icon icon) {
        this.width = icon.width;
        this.height = icon.height;
        // A missing offset becomes 0, and parceling writes a plain int, so after a round trip an
        // absent offset cannot be told apart from an explicit zero.
        this.offset = icon.offset != null ? icon.offset.intValue() : 0;
        this.resource = icon.resource.value;

        this.viewTrackingUrls = Collections.unmodifiableList(icon.viewTrackingUrls);

        // Without a clicks element the icon gets a null click-through and an empty immutable click
        // list, so callers can iterate clickTrackingUrls without a null check.
        if (icon.clicks != null) {
            this.clickThroughUrl = icon.clicks.clickThroughUrl;
            List<String> clickTrackingUrls = new ArrayList<>(icon.clicks.clickTrackings.size());
            for (ClickTracking tracker : icon.clicks.clickTrackings) {
                clickTrackingUrls.add(tracker.url);
            }
            this.clickTrackingUrls = Collections.unmodifiableList(clickTrackingUrls);
        } else {
            this.clickThroughUrl = null;
            this.clickTrackingUrls = Collections.emptyList();
        }
    }

    /**
     * Mirrors writeToParcel: width, height, offset, resource, view list, nullable click-through,
     * then click list.
     */
    private VastIconModel(@NonNull Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.offset = in.readInt();
        this.resource = in.readString();

        this.viewTrackingUrls = Collections.unmodifiableList(in.createStringArrayList());

        this.clickThroughUrl = ParcelUtils.readNullableString(in);
        this.clickTrackingUrls = Collections.unmodifiableList(in.createStringArrayList());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(offset);
        dest.writeString(resource);
        dest.writeStringList(viewTrackingUrls);
        ParcelUtils.writeNullableString(dest, clickThroughUrl);
        dest.writeStringList(clickTrackingUrls);
    }

    static final class VastIconModelCreator implements Creator {

        @NonNull
        @Override
        public Object createFromParcel(@NonNull Parcel in) {
            return new VastIconModel(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new VastIconModel[size];
        }
    }
}
