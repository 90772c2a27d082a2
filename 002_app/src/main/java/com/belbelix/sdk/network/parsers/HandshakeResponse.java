/*
 * Parses a handshake reply that, on top of the base status, message and handshake, may carry an
 * endpoint string and a settings object of SDK-wide options. The Builder reads both after the base
 * constructor has validated the JSON; the base build then calls create, which keeps the endpoint
 * only for ok responses and turns the Settings.Builder into Settings. Settings.Builder parses each
 * known sub-object into its own builder, Settings.build fills defaults for in-feed positioning,
 * and CoolDown converts second values to milliseconds and drops negative ones. The getters return
 * null when no settings were sent.
 */
package com.belbelix.sdk.network.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.belbelix.sdk.base.AdPoolSettings;
import com.belbelix.sdk.base.DoNotDisturb;
import com.belbelix.sdk.base.Handshake;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.base.RemoteLoggerSettings;
import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativead.StreamAdPositioning;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

public class HandshakeResponse extends BaseResponse {

    /**
     * Set only for ok responses and null otherwise; see create.
     */
    @Nullable
    private final String endpoint;

    /**
     * Null when the response had no settings object, which is why each getter below checks it
     * before reading a field.
     */
    @Nullable
    public final Settings settings;

    @Nullable
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Like the other settings getters, returns null both when settings is missing and when that
     * section was absent from it.
     */
    @Nullable
    public DoNotDisturb getDoNotDisturb() {
        return settings == null ? null : settings.doNotDisturb;
    }

    @Nullable
    public StreamAdPositioning getStreamAdPositioning() {
        return settings == null ? null : settings.streamAdPositioning;
    }

    @Nullable
    public AdPoolSettings getAdPoolSettings() {
        return settings == null ? null : settings.adPoolSettings;
    }

    @Nullable
    public InFeedAdPoolSettings getInFeedAdPoolSettings() {
        return settings == null ? null : settings.inFeedAdPoolSettings;
    }

    /**
     * remoteLoggerSettings is package-private in Settings, so this getter is its public route.
     */
    @Nullable
    public RemoteLoggerSettings getRemoteLoggerSettings() {
        return settings == null ? null : settings.remoteLoggerSettings;
    }

    /**
     * Package-private and marked for tests; other code obtains instances through Builder.
     */
    @VisibleForTesting
    HandshakeResponse(@NonNull ResponseStatus status,
                      @Nullable String message,
                      @Nullable Handshake handshake,
                      @Nullable String endpoint,
                      @Nullable Settings settings) {
        super(status, message, handshake);
        this.endpoint = endpoint;
        this.settings = settings;
    }

    /**
     * The base constructor runs first, so json is already parsed and the status and handshake
     * checked before endpoint and settings are read here.
     */
    public static class Builder extends BaseResponse.Builder<HandshakeResponse> {

        @Nullable
        private String endpoint;

        @Nullable
        private Settings.Builder settings;

        /**
         * @param rawJson - {
         *                "status": "ok",
         *                "handshake": {
         *                "token": "string",
         *                "version": 0
         *                },
         *                "settings": {
         *                "DO_NOT_DISTURB": true,
         *                "IN_FEED": {
         *                "positions": [
         *                1
         *                ],
         *                "interval": 0
         *                },
         *                "COOLDOWN": {
         *                "impression": 1,
         *                "click": 1,
         *                "responseEmpty": 1,
         *                "responseError": 1
         *                }
         *                }
         *                }
         */
        public Builder(@NonNull String rawJson) throws ResponseParsingException {
            super(rawJson);
            // optString returns an empty string, not null, when the key is missing, so an ok
            // response without an endpoint ends up with "" here.
            this.endpoint = json.optString(JsonKeys.ENDPOINT);

            // Settings are read only when the value is a JSON object; any other type or a missing
            // key leaves settings null and the response has no Settings.
            if (json.optJSONObject(JsonKeys.SETTINGS) != null) {
                settings = new Settings.Builder(json.optJSONObject(JsonKeys.SETTINGS));
            }
        }

        /**
         * Runs from the base build after it has cleared the handshake for error responses and
         * defaulted its version, so only endpoint and settings are handled here.
         */
        @Override
        @NonNull
        protected HandshakeResponse create(@NonNull ResponseStatus status,
                                           @Nullable String message,
                                           @Nullable Handshake handshake) {
            // only ok responses keep their endpoint
            if (status != ResponseStatus.OK) {
                // Applies to both empty and error statuses, whereas settings are built whatever
                // the status.
                endpoint = null;
            }

            return new HandshakeResponse(status,
                    message,
                    handshake,
                    endpoint,
                    settings == null ? null : settings.build());
        }
    }

    /**
     * Immutable bundle of the parsed sections; each field is null when its key was missing or not
     * a JSON object, except that a non-object DO_NOT_DISTURB value still goes through
     * DoNotDisturb.Builder.
     */
    public static class Settings {

        @Nullable
        public final DoNotDisturb doNotDisturb;

        @Nullable
        public final StreamAdPositioning streamAdPositioning;

        @Nullable
        public final AdPoolSettings adPoolSettings;

        @Nullable
        public final InFeedAdPoolSettings inFeedAdPoolSettings;

        @Nullable
        public final CoolDown coolDown;

        /**
         * Package-private unlike its siblings; outside code reads it through
         * getRemoteLoggerSettings.
         */
        @Nullable
        final RemoteLoggerSettings remoteLoggerSettings;

        /**
         * Taken from the TEMPLATE object's url, so it is an empty string when TEMPLATE exists
         * without a url and null when TEMPLATE is absent.
         */
        @Nullable
        public final String dynamicLayoutTemplateUrl;

        @Nullable
        public final ImpressionOptions impressionOptions;

        Settings(@Nullable DoNotDisturb doNotDisturb,
                 @Nullable StreamAdPositioning streamAdPositioning,
                 @Nullable AdPoolSettings adPoolSettings,
                 @Nullable InFeedAdPoolSettings inFeedAdPoolSettings,
                 @Nullable CoolDown coolDown,
                 @Nullable RemoteLoggerSettings remoteLoggerSettings,
                 @Nullable ImpressionOptions impressionOptions,
                 @Nullable String dynamicLayoutTemplateUrl) {
            this.doNotDisturb = doNotDisturb;
            this.streamAdPositioning = streamAdPositioning;
            this.adPoolSettings = adPoolSettings;
            this.inFeedAdPoolSettings = inFeedAdPoolSettings;
            this.coolDown = coolDown;
            this.remoteLoggerSettings = remoteLoggerSettings;
            this.dynamicLayoutTemplateUrl = dynamicLayoutTemplateUrl;
            this.impressionOptions = impressionOptions;
        }

        /**
         * Reduces the TEMPLATE object to a single url string; it has no instance form of its own.
         */
        static class Template {

            interface JsonKeys {
                String URL = "url";
            }

            static class Builder {

                @Nullable
                private final String url;

                Builder(@NonNull JSONObject jsonObject) {
                    // optString gives "" when url is missing, so build can return an empty string
                    // but not null from here.
                    url = jsonObject.optString(JsonKeys.URL);
                }

                @Nullable
                String build() {
                    return url;
                }
            }
        }

        /**
         * Holds one optional sub-builder per recognised key; the constructor fills them from JSON
         * and build turns each present one into its finished value.
         */
        static final class Builder {

            @Nullable
            private DoNotDisturb.Builder doNotDisturb;

            @Nullable
            private StreamAdPositioning.Builder streamAdPositioning;

            @Nullable
            private AdPoolSettings.Builder adPoolSettings;

            @Nullable
            private InFeedAdPoolSettings.Builder adPoolInFeedSettings;

            @Nullable
            private CoolDown.Builder coolDown;

            @Nullable
            private RemoteLoggerSettings.Builder remoteLoggerSettings;

            @Nullable
            private Template.Builder template;

            @Nullable
            private ImpressionOptions.Builder impressionOptions;

            /**
             * @param json - the settings object of the response
             */
            private Builder(@NonNull JSONObject json) {
                // Each section is parsed only when its value is a JSON object, so a wrong type is
                // ignored rather than failing the whole response.
                if (json.optJSONObject(JsonKeys.REMOTE_LOGGER) != null) {
                    remoteLoggerSettings = new RemoteLoggerSettings.Builder(json.optJSONObject(JsonKeys.REMOTE_LOGGER));
                }
                if (json.optJSONObject(JsonKeys.DO_NOT_DISTURB) != null) {
                    doNotDisturb = new DoNotDisturb.Builder(json.optJSONObject(JsonKeys.DO_NOT_DISTURB));
                } else if (json.has(JsonKeys.DO_NOT_DISTURB)) {
                    // A DO_NOT_DISTURB given as a plain value instead of an object, such as
                    // "DO_NOT_DISTURB": true in the sample above, gets a default
                    // DoNotDisturb.Builder with only enabled set.
                    final DoNotDisturb.Builder enabledDoNotDisturb = new DoNotDisturb.Builder();
                    // optBoolean accepts true/false and the strings "true"/"false"; any other
                    // value, JSON null included, falls back to true.
                    enabledDoNotDisturb.enabled = json.optBoolean(JsonKeys.DO_NOT_DISTURB, true);
                    doNotDisturb = enabledDoNotDisturb;
                }
                if (json.optJSONObject(JsonKeys.IN_FEED) != null) {
                    streamAdPositioning = new StreamAdPositioning.Builder(json.optJSONObject(JsonKeys.IN_FEED));
                }
                if (json.optJSONObject(JsonKeys.AD_POOL) != null) {
                    adPoolSettings = new AdPoolSettings.Builder(json.optJSONObject(JsonKeys.AD_POOL));
                }
                if (json.optJSONObject(JsonKeys.AD_POOL_IN_FEED) != null) {
                    adPoolInFeedSettings = new InFeedAdPoolSettings.Builder(json.optJSONObject(JsonKeys.AD_POOL_IN_FEED));
                }
                if (json.optJSONObject(JsonKeys.COOLDOWN) != null) {
                    coolDown = new CoolDown.Builder(json.optJSONObject(JsonKeys.COOLDOWN));
                }
                if (json.optJSONObject(JsonKeys.TEMPLATE) != null) {
                    template = new Template.Builder(json.optJSONObject(JsonKeys.TEMPLATE));
                }
                if (json.optJSONObject(JsonKeys.IMPRESSION_CHECKING) != null) {
                    impressionOptions = new ImpressionOptions.Builder(json.optJSONObject(JsonKeys.IMPRESSION_CHECKING));
                }
            }

            /**
             * Assembles Settings from whichever sub-builders exist, building each one and passing
             * null for the rest.
             */
            private Settings build() {
                final DoNotDisturb builtDoNotDisturb = doNotDisturb == null ? null : doNotDisturb.build();

                // positioning is only built when positions or interval were given
                final StreamAdPositioning positioning;
                if (streamAdPositioning != null
                        && (streamAdPositioning.positions != null || streamAdPositioning.interval != null)) {
                    // Defaults are written back into the builder fields: IN_FEED {"interval": 3}
                    // gets positions {0}; {"positions": [1]} gets interval 0; {"positions": [2],
                    // "interval": -4} keeps {2} and resets the interval to 0.
                    if (streamAdPositioning.positions == null) {
                        streamAdPositioning.positions = new HashSet<>(Collections.singletonList(0));
                    }
                    // A negative interval is treated like a missing one and clamped to 0.
                    if (streamAdPositioning.interval == null || streamAdPositioning.interval < 0) {
                        streamAdPositioning.interval = 0;
                    }
                    positioning = new StreamAdPositioning(streamAdPositioning.positions, streamAdPositioning.interval);
                } else {
                    positioning = null;
                }

                // Argument order must match the constructor, where impression options come before
                // the template url, the reverse of the field order in this Builder.
                return new Settings(
                        builtDoNotDisturb,
                        positioning,
                        adPoolSettings == null ? null : adPoolSettings.build(),
                        adPoolInFeedSettings == null ? null : adPoolInFeedSettings.build(),
                        coolDown == null ? null : coolDown.build(),
                        remoteLoggerSettings == null ? null : remoteLoggerSettings.build(),
                        impressionOptions == null ? null : impressionOptions.build(),
                        template == null ? null : template.build());
            }
        }

        /**
         * Cooldown durations in milliseconds, each null when the server gave none or gave a
         * negative value; the fields stay public and mutable.
         */
        @VisibleForTesting
        public static final class CoolDown {

            @Nullable
            @VisibleForTesting
            public Long impressionMillis;

            @Nullable
            @VisibleForTesting
            public Long clickMillis;

            @Nullable
            @VisibleForTesting
            public Long responseEmptyMillis;

            @Nullable
            @VisibleForTesting
            public Long responseErrorMillis;

            private CoolDown(@Nullable Long impressionMillis, @Nullable Long clickMillis,
                             @Nullable Long responseEmptyMillis, @Nullable Long responseErrorMillis) {
                this.impressionMillis = impressionMillis;
                this.clickMillis = clickMillis;
                this.responseEmptyMillis = responseEmptyMillis;
                this.responseErrorMillis = responseErrorMillis;
            }

            @VisibleForTesting
            static final class Builder {

                @Nullable
                private Long impressionMillis;

                @Nullable
                private Long clickMillis;

                @Nullable
                private Long responseEmptyMillis;

                @Nullable
                private Long responseErrorMillis;

                /**
                 * Leaves all four fields null, so build then returns a CoolDown with every value
                 * null.
                 */
                @VisibleForTesting
                Builder() {
                    //Nothing to do here
                }

                /**
                 * Reads the cooldowns, given in seconds, as milliseconds.
                 *
                 * @param jsonObject - the json that will be processed
                 */
                @VisibleForTesting
                Builder(@NonNull JSONObject jsonObject) {
                    // -1 doubles as "missing", so a key set to exactly -1 is skipped; other
                    // negatives are converted here and dropped later in build.
                    if (jsonObject.optInt(JsonKeys.IMPRESSION, -1) != -1) {
                        final Integer impressionSeconds = jsonObject.optInt(JsonKeys.IMPRESSION);
                        // The long literal makes the multiplication happen in long, so large
                        // second counts cannot overflow int; 30 seconds becomes 30000 ms.
                        impressionMillis = 1000L * impressionSeconds;
                    }

                    if (jsonObject.optInt(JsonKeys.CLICK, -1) != -1) {
                        final Integer clickSeconds = jsonObject.optInt(JsonKeys.CLICK);
                        clickMillis = 1000L * clickSeconds;
                    }

                    if (jsonObject.optInt(JsonKeys.RESPONSE_EMPTY, -1) != -1) {
                        final Integer responseEmptySeconds = jsonObject.optInt(JsonKeys.RESPONSE_EMPTY);
                        responseEmptyMillis = 1000L * responseEmptySeconds;
                    }

                    if (jsonObject.optInt(JsonKeys.RESPONSE_ERROR, -1) != -1) {
                        final Integer responseErrorSeconds = jsonObject.optInt(JsonKeys.RESPONSE_ERROR);
                        responseErrorMillis = 1000L * responseErrorSeconds;
                    }
                }

                @VisibleForTesting
                @NonNull
                CoolDown build() {
                    // Any negative result becomes null, e.g. "click": -5 gives -5000 in the
                    // constructor and then null here.
                    if (impressionMillis != null && impressionMillis < 0) {
                        impressionMillis = null;
                    }

                    if (clickMillis != null && clickMillis < 0) {
                        clickMillis = null;
                    }

                    if (responseEmptyMillis != null && responseEmptyMillis < 0) {
                        responseEmptyMillis = null;
                    }

                    if (responseErrorMillis != null && responseErrorMillis < 0) {
                        responseErrorMillis = null;
                    }

                    // build nulls the fields in place, so calling it again returns the same
                    // values.
                    return new CoolDown(impressionMillis, clickMillis, responseEmptyMillis, responseErrorMillis);
                }
            }

            @VisibleForTesting
            interface JsonKeys {
                String IMPRESSION = "impression";
                String CLICK = "click";
                String RESPONSE_EMPTY = "responseEmpty";
                String RESPONSE_ERROR = "responseError";
            }
        }

        /**
         * JSONObject lookups are case-sensitive, so the settings object must use these exact
         * upper-case names.
         */
        interface JsonKeys {
            String DO_NOT_DISTURB = "DO_NOT_DISTURB";
            String IN_FEED = "IN_FEED";
            String AD_POOL = "AD_POOL";
            String AD_POOL_IN_FEED = "AD_POOL_IN_FEED";
            String COOLDOWN = "COOLDOWN";
            String REMOTE_LOGGER = "REMOTE_LOGGER";
            String DEBUG = "DEBUG";
            String TEMPLATE = "TEMPLATE";
            String IMPRESSION_CHECKING = "IMPRESSION_CHECKING";
        }
    }

    /**
     * Top-level keys of the handshake reply, read next to the base status, handshake and message
     * keys.
     */
    interface JsonKeys {
        String ENDPOINT = "endpoint";
        String SETTINGS = "settings";
    }
}
