package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.vast.util.ParcelUtils;

/**
 * CacheStatus model
 */
public class CacheStatus implements Parcelable {

    /**
     * Creator
     */
    @NonNull
    public static final Parcelable.Creator<CacheStatus> CREATOR = new Creator();

    /**
     * Cache status
     */
    @NonNull
    public final Status status;

    /**
     * Url
     */
    @Nullable
    public final String url;

    /**
     * Status enum
     */
    public enum Status {
        STREAMING,
        IS_LOADING,
        LOADED,
        ERROR
    }

    /**
     * Constructor
     *
     * @param status status
     */
    public CacheStatus(@NonNull Status status) {
        this(status, null);
    }

    /**
     * Constructor
     *
     * @param status status
     * @param url    url
     */
    public CacheStatus(@NonNull Status status, @Nullable String url) {
        this.status = status;
        this.url = url;
    }

    /**
     * Constructor reading from a parcel
     *
     * @param in source
     */
    protected CacheStatus(@NonNull Parcel in) {
        // Reads in the same order writeToParcel writes: status name first, then the nullable url.
        // The enum constant names are the stored form, so renaming a constant makes valueOf throw
        // on a parcel written with the old name.
        this.status = Status.valueOf(in.readString());
        this.url = ParcelUtils.readNullableString(in);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes the constant name rather than the ordinal, so reordering the Status constants
        // does not change how a parcel is read back.
        dest.writeString(status.name());
        ParcelUtils.writeNullableString(dest, url);
    }

    /**
     * Builds instances through the parcel constructor; used through CREATOR by the Parcelable
     * machinery.
     */
    static final class Creator implements Parcelable.Creator<CacheStatus> {

        @Override
        public CacheStatus createFromParcel(Parcel in) {
            return new CacheStatus(in);
        }

        @Override
        public CacheStatus[] newArray(int size) {
            return new CacheStatus[size];
        }
    }
}
