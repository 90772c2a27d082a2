package com.belbelix.sdk.vast.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract class, base for corresponding VAST element.
 * Used to manipulate media file descriptions.
 */
public abstract class MediaFiles {

    /**
     * Gives the opportunity to pick the desired {@link MediaFile}.
     */
    public interface Picker {

        /**
         * Selects desired {@link MediaFile} instance from the given collection
         *
         * @param items list of existing {@link MediaFile}
         * @return picked {@link MediaFile} instance
         */
        @Nullable
        MediaFile pickMediaFile(@NonNull List<MediaFile> items);
    }

    /**
     * Class responsible to build new instance of {@link MediaFiles} class
     */
    static final class Builder {

        /**
         * The list of available {@link MediaFile}
         */
        @Nullable
        List<MediaFile.Builder> files;

        /**
         * MediaFileList
         */
        @Nullable
        MediaFileList mediaFileList;

        /**
         * Constructor
         *
         * @param parser xml parser
         * @throws IOException            if something went wrong during the extraction
         * @throws XmlPullParserException if something went wrong during the extraction
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            int eventType;
            parser.require(XmlPullParser.START_TAG, null, "MediaFiles");

            // parsing
            while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("MediaFile".equalsIgnoreCase(parser.getName())) {
                        if (this.files == null) {
                            this.files = new ArrayList<>();
                        }
                        this.files.add(new MediaFile.Builder(parser));
                    } else {
                        XmlUtils.skip(parser);
                    }
                }
            }
        }

        /**
         * Constructor
         *
         * @param ads The input list of {@link MediaFile}
         */
        Builder(@NonNull List<MediaFile> ads) {
            // Each file is turned back into an editable builder, in the original order.
            this.files = new ArrayList<>(ads.size());
            for (MediaFile ad : ads) {
                this.files.add(ad.copy());
            }
        }
    }
}
