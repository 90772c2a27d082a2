/*
 * Response to a video report, carrying nothing beyond the base status, message and handshake.
 * BaseResponse.Builder parses and validates rawJson, and its build hands the checked values to
 * create, which only wraps them in a VideoReportResponse.
 */
package com.belbelix.sdk.network.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.base.Handshake;
import com.belbelix.sdk.mediation.ResponseStatus;

public class VideoReportResponse extends BaseResponse {

    /**
     * Private, so instances come only from Builder.create.
     */
    private VideoReportResponse(@NonNull ResponseStatus status,
                                @Nullable String message,
                                @Nullable Handshake handshake) {
        super(status, message, handshake);
    }

    public static class Builder extends BaseResponse.Builder<VideoReportResponse> {

        public Builder(@NonNull String rawJson) throws ResponseParsingException {
            super(rawJson);
        }

        @Override
        protected @NonNull VideoReportResponse create(@NonNull ResponseStatus status,
                                                      @Nullable String message,
                                                      @Nullable Handshake handshake) {
            return new VideoReportResponse(status, message, handshake);
        }
    }
}
