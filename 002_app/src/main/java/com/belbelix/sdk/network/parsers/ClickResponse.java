/*
 * Click response that adds nothing to the base fields: its Builder only hands rawJson to
 * BaseResponse.Builder, which parses and checks status, handshake and message, and the base build
 * then calls create to wrap those checked values in a ClickResponse.
 */
package com.belbelix.sdk.network.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.base.Handshake;
import com.belbelix.sdk.mediation.ResponseStatus;

public class ClickResponse extends BaseResponse {

    /**
     * Private, so instances come only from Builder.create.
     */
    private ClickResponse(@NonNull ResponseStatus status,
                          @Nullable String message,
                          @Nullable Handshake handshake) {
        super(status, message, handshake);
    }

    public static class Builder extends BaseResponse.Builder<ClickResponse> {

        public Builder(@NonNull String rawJson) throws ResponseParsingException {
            super(rawJson);
        }

        @Override
        protected @NonNull ClickResponse create(@NonNull ResponseStatus status,
                                                @Nullable String message,
                                                @Nullable Handshake handshake) {
            return new ClickResponse(status, message, handshake);
        }
    }
}
