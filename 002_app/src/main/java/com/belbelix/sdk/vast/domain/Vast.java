package com.belbelix.sdk.vast.domain;

import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.vast.util.StreamLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Domain root class
 */
public class Vast {

    /**
     * <p>VAST Specification:</p>
     * A VAST-compliant resource must have version attribute at {@code VAST} node.
     * {@link #version} is nullable. {@code null} indicates bad resource
     */
    @Nullable
    final VastVersion version;

    /**
     * <p>VAST Specification:</p>
     * Optional {@code Error} field represents the error tracking URI template for the document.
     */
    @Nullable
    final VastError error;

    /**
     * <p>VAST Specification:</p>
     * Mandatory {@code Ad} nodes represent a list of the root containers of advertising data
     */
    @NonNull
    final List<Ad> ads;

    /**
     * Reference VAST version the parsed version is checked against.
     */
    @Nullable
    private static final VastVersion MIN_VERSION = VastVersion.parse("3.0");

    /**
     * Initializes the container of advertising data.
     *
     * @param version version [optional]
     * @param error   error [optional]
     * @param ads     ads [mandatory]
     */
    private Vast(@Nullable VastVersion version, @Nullable VastError error, @NonNull List<Ad> ads) {
        this.version = version;
        this.error = error;
        this.ads = Collections.unmodifiableList(ads);
    }

    /**
     * Parses the input stream, resolves wrappers and checks the result.
     *
     * @param inputStream input stream, not {@code null}
     * @return generated {@link Vast} model
     * @throws IOException if something went wrong during the extraction or mandatory components are missing
     */
    @NonNull
    private static Vast parse(@NonNull InputStream inputStream) throws IOException {
        Builder builder;
        try {
            builder = new Builder(inputStream);
        } catch (XmlPullParserException e) {
            throw new VastParseException(e);
        }
        Vast vast = builder.build();

        // Each round replaces wrapper ads with their unwrapped ads. The loop continues while any
        // wrapper remains, including ones produced by the previous round.
        while (vast.hasWrapper()) {
            vast = vast.resolveWrappers();
        }

        // Checked only after unwrapping. A missing version or no ads left is reported as code 101
        // and aborts.
        if (vast.version == null || vast.ads.isEmpty()) {
            trackError(vast.error, 101);
            throw new VastException("Cannot process VAST xml. Some of mandatory components are missing");
        }
        // Code 102 is only reported. The model is still returned.
        if (MIN_VERSION.compareTo(vast.version) > 0) {
            trackError(vast.error, 102);
        }

        return vast;
    }

    /**
     * Static constructor.
     * It parses the source input provided as {@link String} to an object of {@link Vast}.
     *
     * @param source valid input data as string
     * @return {@link Vast} object
     * @throws IOException if something went wrong during the extraction
     */
    @NonNull
    public static Vast process(@NonNull String source) throws IOException {
        // The string is encoded as UTF-8 bytes before parsing.
        final InputStream inputStream = new ByteArrayInputStream(source.getBytes(Charset.forName("UTF-8")));
        try {
            return Vast.parse(inputStream);
        } finally {
            safeClose(inputStream);
        }
    }

    /**
     * Static constructor.
     * It loads the source input as a VAST document and parses it into {@link Vast}.
     *
     * @param url valid url as string
     * @return {@link Vast} object
     * @throws IOException if something went wrong during the extraction
     */
    @NonNull
    public static Vast load(@NonNull String url) throws IOException {
        // Unlike process, this returns the built model without resolving wrappers or checking
        // mandatory components.
        InputStream inputStream = null;
        try {
            inputStream = StreamLoader.open(url);
            Builder builder;
            try {
                builder = new Builder(inputStream);
            } catch (XmlPullParserException e) {
                throw new VastParseException(e);
            }
            return builder.build();
        } finally {
            safeClose(inputStream);
        }
    }

    /**
     * Closes the given stream, ignoring errors on close.
     */
    private static void safeClose(@Nullable InputStream inputStream) {
        if (inputStream != null) {
            try {
                // A failure on close is ignored so that it cannot replace the result or the
                // exception already in flight.
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reports the given error code through the error tracking, if present.
     */
    private static void trackError(@Nullable VastError error, int errorCode) {
        if (error != null) {
            error.track(errorCode);
        }
    }

    private boolean hasWrapper() {
        for (Ad adItem : ads) {
            if (adItem.isWrapper()) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private Vast resolveWrappers() {
        List<Ad> result = new ArrayList<>(ads.size());
        for (Ad adItem : ads) {
            // An ad may unwrap into several ads or none, so the list size can change from round to
            // round.
            result.addAll(adItem.unwrap());
        }

        // Rebuilt from this instance, so the version and error carry over and only the ads are
        // replaced.
        return new Builder(this).setAds(result).build();
    }

    @Nullable
    final Companion pickCompanion(@Nullable Companion.Picker picker) {
        List<Companion> companions = new ArrayList<>(ads.size());

        // go through each of the ads and collect all companion ads
        for (Ad ad : ads) {
            // Ads flagged to skip companions contribute nothing to the candidate list.
            if (!ad.skipCompanions()) {
                companions.addAll(ad.getCompanions());
            }
        }

        // With a picker, its answer is returned as is, even null, and it also receives an empty
        // list. Without a picker, the first companion in ad order is used.
        if (picker != null) {
            return picker.pick(companions);
        } else if (companions.isEmpty()) {
            return null;
        }
        return companions.get(0);
    }

    /**
     * Class responsible to build new instance of {@link Vast} class
     */
    public static final class Builder {

        /**
         * to be assigned to {@link #version}
         */
        @Nullable
        private final String version;

        /**
         * to be assigned to {@link #error}
         */
        @Nullable
        private VastError.Builder error;

        /**
         * to be assigned to {@link #ads}
         */
        @Nullable
        private List<Ad.Builder> ads;

        /**
         * Constructor
         *
         * @param inputStream input stream. not null.
         * @throws IOException            if something went wrong during the extraction
         * @throws XmlPullParserException if something went wrong during the extraction
         */
        public Builder(@NonNull InputStream inputStream) throws IOException, XmlPullParserException {
            this(createParser(inputStream));
        }

        /**
         * Static method for creating instance of {@link XmlPullParser}.
         * @param inputStream a given input stream
         * @return xml parser {@link XmlPullParser}
         */
        private static XmlPullParser createParser(@NonNull InputStream inputStream) throws IOException, XmlPullParserException {
            // http://xmlpull.org/v1/doc/features.html#process-namespaces

            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the name as written, prefix included,
            // so a prefixed element would not match the plain names compared below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(inputStream, null);
            // Moves to the root start tag and throws if non-whitespace text comes first.
            parser.nextTag();
            return parser;
        }

        /**
         * Constructor
         *
         * @param parser xml parser, not null
         * @throws IOException            if something went wrong during the extraction
         * @throws XmlPullParserException if something went wrong during the extraction
         */
        private Builder(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
            // Throws unless the root element is VAST.
            parser.require(XmlPullParser.START_TAG, null, "VAST");

            // Kept as raw text and parsed into a version only in build.
            this.version = parser.getAttributeValue(null, "version");

            int eventType;
            // Each child handler must consume its element through its end tag, since the first
            // END_TAG seen ends the document.
            while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("Error".equalsIgnoreCase(name)) {
                        // A repeated Error element replaces the earlier one.
                        this.error = new VastError.Builder(parser);
                    } else if ("Ad".equalsIgnoreCase(name)) {
                        if (this.ads == null) {
                            this.ads = new ArrayList<>();
                        }
                        this.ads.add(new Ad.Builder(parser));
                    } else {
                        XmlUtils.skip(parser);
                    }
                }
            }
        }

        /**
         * Constructor
         *
         * @param input The input {@link Vast}
         */
        private Builder(@NonNull Vast input) {
            // The version is turned back into text and parsed again in build.
            this.version = input.version == null ? null : input.version.toString();
            this.error = input.error == null ? null : input.error.copy();
            this.ads = new ArrayList<>(input.ads.size());

            for (Ad ad : input.ads) {
                if ((Object) ad instanceof VastError) {
                    this.ads.add(new Ad.Builder(ad));
                }
            }
        }

        /**
         * Internal setter to be used only by {@link Vast}
         */
        @NonNull
        public final Builder setAds(@Nullable List<Ad> ads) {
            this.ads = new ArrayList<>(ads.size());

            for (Ad ad : ads) {
                this.ads.add(new Ad.Builder(ad));
            }
            return this;
        }

        /**
         * @return new instance of outer object see {@link Vast}
         */
        @NonNull
        public final Vast build() {
            // With no ads this yields an empty list. Builders that return null are dropped.
            List<Ad> newAds = new ArrayList<>(ads == null ? 0 : ads.size());
            if (ads != null && !ads.isEmpty()) {
                for (Ad.Builder builder : ads) {
                    Ad ad = builder.build();
                    if (ad != null) {
                        newAds.add(ad);
                    }
                }
            }
            return new Vast(
                    VastVersion.parse(version),
                    error == null ? null : error.build(),
                    newAds
            );
        }
    }
}
