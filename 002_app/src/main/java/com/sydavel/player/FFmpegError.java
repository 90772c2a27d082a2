package com.sydavel.player;

/**
 * Why a player operation failed. The listener gets null instead when the operation succeeded.
 */
public class FFmpegError {

    /**
     * NETWORK_ERROR must stay first: the players show their connection error for ordinal 0.
     */
    public enum ErrorState {
        NETWORK_ERROR, OFFLINE, UNKNOWN, NOT_PLAYING
    }

    private final ErrorState errorState;

    public FFmpegError(ErrorState errorState) {
        this.errorState = errorState;
    }

    public ErrorState getErrorState() {
        return errorState;
    }
}
