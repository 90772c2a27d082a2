/*
 * Holds the companion ad chosen from a VAST response as flat values: its size, the resource value,
 * an optional click-through URL and two lists of tracking URLs, one for views and one for clicks.
 * The processor in VastModel builds it from a parsed Companion and then turns both URL lists into
 * tracking entries. It is passed around as a Parcelable, where writeToParcel and the private
 * Parcel constructor must handle the same fields in the same order.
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

public class VastCompanionAdModel implements Parcelable {

    @NonNull
    public static final Creator<VastCompanionAdModel> CREATOR = new VastCompanionAdModelCreator();

    public final int width;

    public final int height;

    @NonNull
    public final String resource;

    @Nullable
    public final String clickThroughUrl;

    @NonNull
    final List<String> clickTrackingUrls;

    @NonNull
    List<String> viewTrackingUrls;

    /**
     * Copies the URL of each tracking event into the view list and the URL of each click tracking
     * into the click list, keeping source order; companion.resource must be non-null because its
     * value is read without a check.
     */
    VastCompanionAdModel(@NonNull Companion companion) {
        width = companion.width;
        height = companion.height;
        viewTrackingUrls = new ArrayList<>();
        resource = companion.resource.value;
        for (TrackingUrl tracker : companion.trackingEvents) {
            viewTrackingUrls.add(tracker.url);
        }
        clickThroughUrl = companion.clickThroughUrl;
        List<String> clickTrackingUrls = new ArrayList<>(companion.clickTrackings.size());
        for (ClickTracking tracker : companion.clickTrackings) {
            clickTrackingUrls.add(tracker.url);
        }
        this.clickTrackingUrls = Collections.unmodifiableList(clickTrackingUrls);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: width, height, resource,
     * nullable click-through, click list, then view list; swapping the last two reads would
     * exchange the click and view URLs.
     */
    private VastCompanionAdModel(@NonNull Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.resource = in.readString();
        this.clickThroughUrl = ParcelUtils.readNullableString(in);
        this.clickTrackingUrls = Collections.unmodifiableList(in.createStringArrayList());
        this.viewTrackingUrls = Collections.unmodifiableList(in.createStringArrayList());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.resource);
        ParcelUtils.writeNullableString(dest, this.clickThroughUrl);
        dest.writeStringList(this.clickTrackingUrls);
        dest.writeStringList(this.viewTrackingUrls);
    }

    static final class VastCompanionAdModelCreator implements Creator {

        @NonNull
        @Override
        public Object createFromParcel(@NonNull Parcel in) {
            return new VastCompanionAdModel(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new VastCompanionAdModel[size];
        }

    }
}
