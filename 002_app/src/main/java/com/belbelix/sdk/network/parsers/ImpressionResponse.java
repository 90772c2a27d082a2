/*
 * Response to an impression report, holding only the base status, message and handshake. The
 * Builder passes rawJson to BaseResponse.Builder for parsing and validation, and the base build
 * ends in create, which just wraps the checked values in an ImpressionResponse.
 */
package com.belbelix.sdk.network.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.base.Handshake;
import com.belbelix.sdk.mediation.ResponseStatus;

public class ImpressionResponse extends BaseResponse {

    /**
     * Private, so Builder.create is the only way to get an instance.
     */
    private ImpressionResponse(@NonNull ResponseStatus status,
                               @Nullable String message,
                               @Nullable Handshake handshake) {
        super(status, message, handshake);
    }

    public static class Builder extends BaseResponse.Builder<ImpressionResponse> {

        public Builder(@NonNull String rawJson) throws ResponseParsingException {
            super(rawJson);
        }

        @Override
        protected @NonNull ImpressionResponse create(@NonNull ResponseStatus status,
                                                     @Nullable String message,
                                                     @Nullable Handshake handshake) {
            return new ImpressionResponse(status, message, handshake);
        }
    }
}
