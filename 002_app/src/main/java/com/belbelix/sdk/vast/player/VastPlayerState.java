package com.belbelix.sdk.vast.player;

import androidx.annotation.NonNull;

/**
 * A {@link VastPlayer} state machine implementation
 */
public interface VastPlayerState {

    /**
     * Accepts a {@link VastPlayer.StateListener} and proceeds with an action
     *
     * @param visitor A valid {@link VastPlayer.StateListener}
     */
    void accept(@NonNull VastPlayer.StateListener visitor);

    /**
     * Someone called {@link VastPlayer#release()}
     */
    class End implements VastPlayerState {

        /**
         * StateListener has no overload for End, so this does nothing and release() is never
         * announced.
         */
        @Override
        public void accept(@NonNull VastPlayer.StateListener visitor) {
            // no-op
        }

    }

    /**
     * A video error occurred
     */
    class Error implements VastPlayerState {

        /**
         * The VAST error code: 401 from a null uri in setUri(), otherwise the value mapped in
         * VastPlayer.onError.
         */
        public final int errorCode;

        /**
         * Instantiates a new {@link Error}
         *
         * @param errorCode The error code
         */
        public Error(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public void accept(@NonNull VastPlayer.StateListener visitor) {
            visitor.proceed(this);
        }

    }

    /**
     * A {@link VastMediaPlayer} completed playback
     */
    class Completed implements VastPlayerState {

        @Override
        public void accept(@NonNull VastPlayer.StateListener visitor) {
            visitor.proceed(this);
        }

    }

    /**
     * A {@link VastMediaPlayer} is in pause mode
     */
    class Paused implements VastPlayerState {

        @Override
        public void accept(@NonNull VastPlayer.StateListener visitor) {
            visitor.proceed(this);
        }

    }

    /**
     * A {@link VastMediaPlayer} is playing a media source
     */
    class Playing implements VastPlayerState {

        /**
         * True only when the state before start() was Paused.
         */
        public final boolean resuming;

        /**
         * Instantiates a new {@link Playing}
         *
         * @param resuming true if the player state is resuming, otherwise false
         */
        Playing(boolean resuming) {
            this.resuming = resuming;
        }

        @Override
        public void accept(@NonNull VastPlayer.StateListener visitor) {
            visitor.proceed(this);
        }

    }

    /**
     * A {@link VastMediaPlayer} is ready to play a media source
     */
    class Prepared implements VastPlayerState {

        @Override
        public void accept(@NonNull VastPlayer.StateListener visitor) {
            visitor.proceed(this);
        }

    }

    /**
     * A {@link VastMediaPlayer} is loading a media source.
     */
    class Loading implements VastPlayerState {

        @Override
        public void accept(@NonNull VastPlayer.StateListener visitor) {
            visitor.proceed(this);
        }

    }

    /**
     * A {@link VastMediaPlayer} with no attached resources
     */
    class Idle implements VastPlayerState {

        /**
         * This is the initial state. StateListener has no overload for it, so entering Idle
         * notifies nobody.
         */
        @Override
        public void accept(@NonNull VastPlayer.StateListener visitor) {
            // no-op
        }

    }

}
