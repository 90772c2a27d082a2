/*
 * Picks a media file by sorting the given list so files whose pixel area is nearest the screen
 * area come first. It then returns the first file whose MIME type matches the supported-video
 * pattern, or null if none does.
 */
package com.belbelix.sdk.vast.domain;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * MediaPicker picks media file that fits better in size
 */
@Keep
public class MediaPicker implements MediaFiles.Picker {

    /**
     * matches() requires the whole type to fit the pattern. The video/ prefix is case-sensitive,
     * and the type must end in one of the listed names in any case. So video/x-matroska and
     * video/MP4 pass, but any text after those names fails.
     */
    @NonNull
    private static final String SUPPORTED_VIDEO_TYPE_REGEX = "video/.*(?i)(mp4|3gpp|mp2t|webm|matroska)";

    private final int deviceArea;

    public MediaPicker(@NonNull Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.deviceArea = displayMetrics.widthPixels * displayMetrics.heightPixels;
    }

    @Override
    @Nullable
    public MediaFile pickMediaFile(@NonNull List<MediaFile> mediaFiles) {
        // Sorts the caller's list in place, so the caller sees the new order afterwards. The sort
        // is stable, so equally distant files keep their input order.
        Collections.sort(mediaFiles, new SizeComparator());

        for (final MediaFile mediaFile : mediaFiles) {
            if (mediaFile.type.matches(SUPPORTED_VIDEO_TYPE_REGEX)) {
                return mediaFile;
            }
        }
        return null;
    }

    /**
     * Compares the sizes of two media files based on the device's area
     */
    final class SizeComparator implements Comparator<MediaFile> {
        @Override
        public int compare(@NonNull MediaFile mediaFile, @NonNull MediaFile mediaFile1) {
            final int mediaFileArea = mediaFile.width * mediaFile.height;
            final int mediaFile1Area = mediaFile1.width * mediaFile1.height;

            final int diff1 = Math.abs(mediaFileArea - deviceArea);
            final int diff2 = Math.abs(mediaFile1Area - deviceArea);

            if (diff1 < diff2) {
                return -1;
            } else if (diff1 > diff2) {
                return 1;
            }
            return 0;
        }
    }
}
