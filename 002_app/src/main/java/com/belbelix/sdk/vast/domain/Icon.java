/*
 * Holds one icon parsed from a VAST Icon element: its size, offset and duration, its resources,
 * optional click data and view-tracking texts. A Builder fills itself from an XmlPullParser
 * positioned on the Icon start tag, reading attributes first and then child elements. copy() turns
 * a finished Icon back into a Builder through a private constructor so it can be edited. A Picker
 * callback lets callers choose one icon out of several.
 */
package com.belbelix.sdk.vast.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class represents Icon model
 */
public final class Icon {

    /**
     * width
     */
    final int width;

    /**
     * height
     */
    final int height;

    /**
     * offset
     */
    @Nullable
    final Integer offset;

    /**
     * duration
     */
    @Nullable
    final Integer duration;

    /**
     * resources
     */
    @NonNull
    final Resources2 resources;

    /**
     * clicks
     */
    @Nullable
    final IconClicks clicks;

    /**
     * viewTracking
     */
    @NonNull
    final List<String> viewTracking;

    /**
     * Class responsible to build new instance of {@link Icon} class.
     */
    static final class Builder {

        /**
         * width
         */
        @Nullable
        final Integer width;

        /**
         * height
         */
        @Nullable
        final Integer height;

        /**
         * offset
         */
        @Nullable
        final Integer offset;

        /**
         * duration
         */
        @Nullable
        final Integer duration;

        /**
         * resources
         */
        @Nullable
        Resources2.Builder resources;

        /**
         * clicks
         */
        @Nullable
        IconClicks.Builder clicks;

        /**
         * viewTracking
         */
        @Nullable
        List<String> viewTracking;

        /**
         * Constructor
         *
         * @param parser xml parser
         * @throws IOException            if something went wrong during the extraction
         * @throws XmlPullParserException if something went wrong during the extraction
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Requires the parser to be on an Icon start tag. The four attributes must be read
            // here, before next() moves off the tag, because XmlPullParser only exposes attributes
            // at the start tag. Offset and duration go through the time-attribute reader rather
            // than the integer one.
            parser.require(XmlPullParser.START_TAG, null, "Icon");

            // width
            this.width = XmlUtils.readIntegerAttribute(parser, "width");
            // height
            this.height = XmlUtils.readIntegerAttribute(parser, "height");
            // offset
            this.offset = XmlUtils.readTimeAttribute(parser, "offset");
            // duration
            this.duration = XmlUtils.readTimeAttribute(parser, "duration");

            // parsing
            int eventType;
            // The loop stops at the first END_TAG at this level. That is Icon's closing tag only
            // as long as each branch consumes its child up to that child's own end tag.
            while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if ("StaticResource".equalsIgnoreCase(name)) {
                        // The resource builder is created on the first resource child, and each
                        // later child of the same kind overwrites that kind.
                        if (resources == null) {
                            resources = new Resources2.Builder();
                        }
                        resources.staticResource = new StaticResource.Builder(parser);
                    } else if ("IFrameResource".equalsIgnoreCase(name)) {
                        if (resources == null) {
                            resources = new Resources2.Builder();
                        }
                        resources.iFrameResource = XmlUtils.readText(parser, name);
                    } else if ("HTMLResource".equalsIgnoreCase(name)) {
                        if (resources == null) {
                            resources = new Resources2.Builder();
                        }
                        resources.htmlResource = XmlUtils.readText(parser, name);
                    } else if ("IconClicks".equalsIgnoreCase(name)) {
                        // A repeated IconClicks element replaces the earlier one.
                        this.clicks = new IconClicks.Builder(parser);
                    } else if ("IconViewTracking".equalsIgnoreCase(name)) {
                        // View-tracking texts accumulate in document order. With no
                        // IconViewTracking child the list stays null.
                        if (this.viewTracking == null) {
                            this.viewTracking = new ArrayList<>();
                        }
                        this.viewTracking.add(XmlUtils.readText(parser, name));
                    } else {
                        XmlUtils.skip(parser);
                    }
                }
            }
        }

        /**
         * Constructor
         *
         * @param icon The input {@link Icon}
         */
        private Builder(@NonNull Icon icon) {
            this.width = icon.width;
            this.height = icon.height;
            this.offset = icon.offset;
            this.duration = icon.duration;
            this.resources = icon.resources.copy();
            // Clicks stay null when the icon had none. The view-tracking list is copied into a new
            // ArrayList, so edits to the builder do not reach the icon's list.
            this.clicks = icon.clicks == null ? null : new IconClicks.Builder(icon.clicks);
            this.viewTracking = new ArrayList<>(icon.viewTracking);
        }
    }

    /**
     * Test Constructor
     */
    @VisibleForTesting
    Icon(int width,
         int height,
         @Nullable Integer offset,
         @Nullable Integer duration,
         @NonNull Resources2 resources,
         @Nullable IconClicks clicks,
         @NonNull List<String> viewTracking) {
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.duration = duration;
        this.resources = resources;
        this.clicks = clicks;
        // The stored list is an unmodifiable view of the argument, not a copy. Writes through
        // viewTracking fail, while later changes to the passed list still show through.
        this.viewTracking = Collections.unmodifiableList(viewTracking);
    }

    /**
     * Create "editable" copy of current {@link Icon} object
     *
     * @return see {@link Builder}
     */
    @NonNull
    final Builder copy() {
        // Returns a builder seeded with this icon's values by way of the private copying
        // constructor.
        return new Builder(this);
    }

    /**
     * Gives the opportunity to pick the desired {@link Icon}.
     */
    public interface Picker {

        /**
         * Selects desired {@link Icon} instance from the given collection
         *
         * @param items list of existing {@link Icon}
         * @return picked {@link Icon} instance
         */
        @Nullable
        Icon pick(@NonNull Collection<Icon> items);
    }
}
