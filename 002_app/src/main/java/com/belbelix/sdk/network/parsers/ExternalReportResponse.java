/*
 * Result of an external report request, carrying only status, message and handshake. All parsing
 * and checking happen in the BaseResponse.Builder constructor; create receives values that build
 * has already validated and simply wraps them.
 */
package com.belbelix.sdk.network.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.base.Handshake;
import com.belbelix.sdk.mediation.ResponseStatus;

public class ExternalReportResponse extends BaseResponse {

    /**
     * Private, so Builder.create is the only way to obtain one.
     */
    private ExternalReportResponse(@NonNull ResponseStatus status,
                                   @Nullable String message,
                                   @Nullable Handshake handshake) {
        super(status, message, handshake);
    }

    public static class Builder extends BaseResponse.Builder<ExternalReportResponse> {

        public Builder(@NonNull String rawJson) throws ResponseParsingException {
            super(rawJson);
        }

        @Override
        protected @NonNull ExternalReportResponse create(@NonNull ResponseStatus status,
                                                         @Nullable String message,
                                                         @Nullable Handshake handshake) {
            return new ExternalReportResponse(status, message, handshake);
        }
    }
}
