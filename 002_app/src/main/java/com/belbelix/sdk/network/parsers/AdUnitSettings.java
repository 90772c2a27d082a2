/*
 * Holds three per-ad-unit values read from a JSON object and fills in defaults for whatever the
 * JSON leaves out: refresh interval -1, delay interval 0, native video not allowed. The Builder
 * either starts empty or reads the JSON, and build supplies the defaults before creating the
 * immutable result.
 */
package com.belbelix.sdk.network.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class AdUnitSettings {

    public final int refreshInterval;
    public final int delayInterval;
    public final boolean nativeVideoAllowed;

    public AdUnitSettings(int refreshInterval, int delayInterval, boolean nativeVideoAllowed) {
        this.refreshInterval = refreshInterval;
        this.delayInterval = delayInterval;
        this.nativeVideoAllowed = nativeVideoAllowed;
    }

    public static class Builder {

        @Nullable
        private Integer refreshInterval;

        @Nullable
        private Integer delayInterval;

        @Nullable
        private Boolean nativeVideoAllowed;

        public Builder() {
        }

        /**
         * @param jsonObject - the json that will be processed
         */
        public Builder(@NonNull JSONObject jsonObject) {
            // -1 serves as the "missing" marker, so a key whose value is exactly -1 counts as
            // absent and build later puts in the default; {"refreshInterval":30} gives 30, while
            // {} gives -1.
            if (jsonObject.optInt(JsonKeys.REFRESH_INTERVAL, -1) != -1) {
                refreshInterval = jsonObject.optInt(JsonKeys.REFRESH_INTERVAL);
            }
            if (jsonObject.optInt(JsonKeys.DELAY_INTERVAL, -1) != -1) {
                delayInterval = jsonObject.optInt(JsonKeys.DELAY_INTERVAL);
            }
            // optBoolean yields false when the key is missing, so after this constructor the field
            // is never null and the default in build only matters for the empty Builder.
            nativeVideoAllowed = jsonObject.optBoolean(JsonKeys.NATIVE_VIDEO_ALLOWED);
        }

        public AdUnitSettings build() {
            if (refreshInterval == null) {
                refreshInterval = -1;
            }
            if (delayInterval == null) {
                delayInterval = 0;
            }
            if (nativeVideoAllowed == null) {
                nativeVideoAllowed = false;
            }
            return new AdUnitSettings(refreshInterval, delayInterval, nativeVideoAllowed);
        }
    }

    interface JsonKeys {
        String REFRESH_INTERVAL = "refreshInterval";
        String DELAY_INTERVAL = "delayInterval";
        String NATIVE_VIDEO_ALLOWED = "nativeVideoAllowed";
    }
}
