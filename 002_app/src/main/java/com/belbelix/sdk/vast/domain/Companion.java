/*
 * Holds one companion creative parsed from a VAST Companion element. It also defines a Builder
 * that fills itself either from an XmlPullParser positioned on that element or from an existing
 * Companion, and a Picker callback for choosing one companion out of several. The parser-driven
 * Builder reads every attribute first. It then walks the child elements, gathering resource kinds
 * into a lazily created Resources2.Builder, click trackings into a ClickTrackingList.Builder and
 * tracking events into a TrackingEvents.Builder. The Companion constructor stores every argument
 * as given, so the lists it receives are the caller's own instances, not copies.
 */
package com.belbelix.sdk.vast.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class represents Companion model
 */
public final class Companion {

    /**
     * id
     */
    @Nullable
    final String id;

    /**
     * width
     */
    final int width;

    /**
     * height
     */
    final int height;

    /**
     * assetWidth
     */
    @Nullable
    final Integer assetWidth;

    /**
     * assetHeight
     */
    @Nullable
    final Integer assetHeight;

    /**
     * expandedWidth
     */
    @Nullable
    final Integer expandedWidth;

    /**
     * expandedHeight
     */
    @Nullable
    final Integer expandedHeight;

    /**
     * apiFramework
     */
    @Nullable
    final String apiFramework;

    /**
     * Ad slot id of the Companion ad
     */
    @Nullable
    final String adSlotId;

    /**
     * resources
     */
    @NonNull
    final Resources2 resources;

    /**
     * alt text
     */
    @Nullable
    final String altText;

    /**
     * clickThrough
     */
    @Nullable
    final String clickThrough;

    /**
     * clickTrackings
     */
    @NonNull
    final List<ClickTracking> clickTrackings;

    /**
     * trackingEvents
     */
    @NonNull
    final List<TrackingUrl> trackingEvents;

    /**
     * Test Constructor
     */
    @VisibleForTesting
    Companion(
            @Nullable String id,
            int width,
            int height,
            @Nullable Integer assetWidth,
            @Nullable Integer assetHeight,
            @Nullable Integer expandedWidth,
            @Nullable Integer expandedHeight,
            @Nullable String apiFramework,
            @Nullable String adSlotId,
            @NonNull Resources2 resources,
            @Nullable String altText,
            @Nullable String clickThrough,
            @NonNull List<ClickTracking> clickTrackings,
            @NonNull List<TrackingUrl> trackingEvents) {
        // Each argument is assigned directly. Width and height are primitive here, so any missing
        // size must be settled before this call. The two lists stay the same objects the caller
        // passed, so changing them later also changes this Companion.
        this.id = id;
        this.width = width;
        this.height = height;
        this.assetWidth = assetWidth;
        this.assetHeight = assetHeight;
        this.expandedWidth = expandedWidth;
        this.expandedHeight = expandedHeight;
        this.apiFramework = apiFramework;
        this.adSlotId = adSlotId;
        this.resources = resources;
        this.altText = altText;
        this.clickThrough = clickThrough;
        this.clickTrackings = clickTrackings;
        this.trackingEvents = trackingEvents;
    }

    /**
     * Class responsible to build new instance of {@link Companion} class
     */
    static final class Builder {

        /**
         * id
         */
        @Nullable
        final String id;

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
         * assetWidth
         */
        @Nullable
        final Integer assetWidth;

        /**
         * assetHeight
         */
        @Nullable
        final Integer assetHeight;

        /**
         * expandedWidth
         */
        @Nullable
        final Integer expandedWidth;

        /**
         * expandedHeight
         */
        @Nullable
        final Integer expandedHeight;

        /**
         * apiFramework
         */
        @Nullable
        final String apiFramework;

        /**
         * Ad slot id of the Companion ad
         */
        @Nullable
        final String adSlotId;

        /**
         * resources
         */
        @Nullable
        Resources2.Builder resources;

        /**
         * alt text
         */
        @Nullable
        String altText;

        /**
         * clickThrough
         */
        @Nullable
        String clickThrough;

        /**
         * clickTrackings
         */
        @Nullable
        ClickTrackingList.Builder clickTrackings;

        /**
         * trackingEvents
         */
        @Nullable
        TrackingEvents.Builder trackingEvents;

        /**
         * Constructor
         *
         * @param parser xml parser
         * @throws IOException            if something went wrong during the extraction
         * @throws XmlPullParserException if something went wrong during the extraction
         */
        Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Throws XmlPullParserException unless the parser sits on a Companion start tag. All
            // attributes are read before the first next() call because XmlPullParser only exposes
            // attributes while positioned on the start tag. Attribute lookups use a null namespace
            // and exact names, so adSlotID must appear with that casing, even though child element
            // names below are compared case-insensitively.
            parser.require(XmlPullParser.START_TAG, null, "Companion");

            // id
            this.id = parser.getAttributeValue(null, "id");
            // width
            this.width = XmlUtils.readIntegerAttribute(parser, "width");
            // height
            this.height = XmlUtils.readIntegerAttribute(parser, "height");
            // assetWidth
            this.assetWidth = XmlUtils.readIntegerAttribute(parser, "assetWidth");
            // assetHeight
            this.assetHeight = XmlUtils.readIntegerAttribute(parser, "assetHeight");
            // expandedWidth
            this.expandedWidth = XmlUtils.readIntegerAttribute(parser, "expandedWidth");
            // expandedHeight
            this.expandedHeight = XmlUtils.readIntegerAttribute(parser, "expandedHeight");
            // apiFramework
            this.apiFramework = parser.getAttributeValue(null, "apiFramework");
            // adSlotId
            this.adSlotId = parser.getAttributeValue(null, "adSlotID");

            // parsing
            int eventType;
            // The loop ends at the next END_TAG. That is this Companion's own closing tag only
            // because every branch below consumes its child element up to that child's end tag. A
            // handler that stopped early would end this loop at a child's closing tag and leave
            // the rest of the Companion unread. Text, comments and other non-start events are
            // ignored.
            while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if ("StaticResource".equalsIgnoreCase(name)) {
                        // The resources builder is created on the first resource child of any
                        // kind, so a companion with no StaticResource, IFrameResource or
                        // HTMLResource leaves it null.
                        if (resources == null) {
                            resources = new Resources2.Builder();
                        }
                        // A second StaticResource replaces the first, so only the last element of
                        // each resource kind is kept. The three kinds can coexist on one builder.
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
                    } else if ("AltText".equalsIgnoreCase(name)) {
                        // AltText and CompanionClickThrough keep only their text, and a repeated
                        // element overwrites the earlier value.
                        this.altText = XmlUtils.readText(parser, name);
                    } else if ("CompanionClickThrough".equalsIgnoreCase(name)) {
                        this.clickThrough = XmlUtils.readText(parser, name);
                    } else if ("CompanionClickTracking".equalsIgnoreCase(name)) {
                        // Unlike resources, click trackings accumulate: each
                        // CompanionClickTracking element is appended in document order to one list
                        // builder created on first use.
                        if (clickTrackings == null) {
                            clickTrackings = new ClickTrackingList.Builder(Collections.emptyList());
                        }
                        clickTrackings.add(new ClickTracking.Builder(parser, name));
                    } else if ("TrackingEvents".equalsIgnoreCase(name)) {
                        // TrackingEvents is parsed by its own builder, and a repeated
                        // TrackingEvents element replaces the earlier one rather than merging with
                        // it.
                        trackingEvents = new TrackingEvents.Builder(parser);
                    } else {
                        // Unknown children, including any markup nested inside them, are skipped
                        // so the loop stays at this element's depth.
                        XmlUtils.skip(parser);
                    }
                }
            }
        }

        /**
         * Constructor
         *
         * @param companion The input {@link Companion}
         */
        Builder(@NonNull Companion companion) {
            // Rebuilds an editable builder from a finished Companion. Scalar fields are copied as
            // they are, while resources, click trackings and tracking events are wrapped in fresh
            // builders seeded from the companion's values.
            this.id = companion.id;
            this.width = companion.width;
            this.height = companion.height;
            this.assetWidth = companion.assetWidth;
            this.assetHeight = companion.assetHeight;
            this.expandedWidth = companion.expandedWidth;
            this.expandedHeight = companion.expandedHeight;
            this.apiFramework = companion.apiFramework;
            this.adSlotId = companion.adSlotId;
            this.resources = companion.resources.copy();
            this.altText = companion.altText;
            this.clickThrough = companion.clickThrough;
            this.clickTrackings = new ClickTrackingList.Builder(companion.clickTrackings);
            this.trackingEvents = new TrackingEvents.Builder(companion.trackingEvents);
        }
    }

    /**
     * Gives the opportunity to pick the desired {@link Companion}.
     */
    public interface Picker {

        /**
         * Selects desired {@link Companion} instance from the given collection
         *
         * @param companions the list of existing {@link Companion}
         * @return picked {@link Companion} instance
         */
        @Nullable
        Companion pick(@NonNull Collection<Companion> companions);
    }

}
