package com.belbelix.sdk.network.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.base.Handshake;
import com.belbelix.sdk.mediation.ResponseStatus;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse {

    @Nullable
    private final Handshake handshake;

    @Nullable
    private final String message;

    @NonNull
    private final ResponseStatus status;

    BaseResponse(@NonNull ResponseStatus status,
                 @Nullable String message,
                 @Nullable Handshake handshake) {
        this.status = status;
        this.message = message;
        this.handshake = handshake;
    }

    /**
     * @return the {@link ResponseStatus} of the ad response, indicating if its a valid
     * {@link ResponseStatus#OK}, empty ({@link ResponseStatus#EMPTY}) or error ({@link ResponseStatus#ERROR} response
     */
    @NonNull
    public ResponseStatus getStatus() {
        return status;
    }

    /**
     * @return the {@link Handshake} of the ad response, can be null if the response status was {@link ResponseStatus#ERROR}
     */
    @Nullable
    public Handshake getHandshake() {
        return handshake;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    /**
     * Parses the common status, handshake and message. Subclasses read their extra keys from json
     * after super returns and build the concrete type in create.
     */
    public abstract static class Builder<T> {
        @NonNull
        final JSONObject json;

        @Nullable
        ResponseStatus status;

        @Nullable
        Handshake.Builder handshake;

        @Nullable
        String message;

        /**
         * Throws a {@link ResponseParsingException} if the json is malformed, the status is unknown
         * or an ok/empty response has no handshake.
         *
         * @param rawJson - for instance, rawJson = {"status":"ok","handshake": {"token": "PIGGY_BACK_TOKEN","version": 0}}
         */
        Builder(@NonNull String rawJson) throws ResponseParsingException {
            try {
                json = new JSONObject(rawJson);
                // The null fallback passes null to parse when the key is missing; a null result is
                // rejected below.
                status = ResponseStatus.parse(json.optString(JsonKeys.STATUS, null));

                // A handshake value that is not a json object is ignored, which then fails the
                // check for ok and empty responses.
                if (json.optJSONObject(JsonKeys.HANDSHAKE) != null) {
                    handshake = new Handshake.Builder(json.optJSONObject(JsonKeys.HANDSHAKE));
                }

                message = json.optString(JsonKeys.MESSAGE, null);

            } catch (JSONException e) {
                throw new ResponseParsingException("Couldn't parse response: [" + rawJson + "]", e);
            }

            if (status == null) {
                throw new ResponseParsingException("Received response with [unknown] status");
            }

            if ((status == ResponseStatus.OK || status == ResponseStatus.EMPTY) && handshake == null) {
                throw new ResponseParsingException("Response haven't: [handshake]");
            }
        }

        @NonNull
        protected abstract T create(@NonNull ResponseStatus status,
                                    @Nullable String message,
                                    @Nullable Handshake handshake);

        @NonNull
        public T build() {
            // These fields are not final and can change after the constructor's checks. Because of
            // that, build repeats them and throws IllegalStateException instead of
            // ResponseParsingException.
            if (status == null) {
                throw new IllegalStateException();
            }

            // error responses carry no handshake
            if (status == ResponseStatus.ERROR) {
                handshake = null;
            }

            if ((status == ResponseStatus.OK || status == ResponseStatus.EMPTY) && handshake == null) {
                throw new IllegalStateException();
            }

            // Copied into locals so that create receives the final values after the error and
            // version adjustments.
            final ResponseStatus currentStatus = status;
            final String message = this.message;
            final Handshake handshake;
            if (this.handshake == null) {
                handshake = null;
            } else {
                // a missing version defaults to 0
                if (this.handshake.version == null) {
                    this.handshake.version = 0;
                }
                handshake = new Handshake(this.handshake.token, this.handshake.version, (byte) 0);
            }

            // Subclasses attach their own fields in create, which runs only after every check
            // above has passed.
            return create(currentStatus, message, handshake);
        }
    }

    interface JsonKeys {
        String STATUS = "status";
        String HANDSHAKE = "handshake";
        String MESSAGE = "message";
    }
}
