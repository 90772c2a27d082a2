package com.belbelix.sdk.vast.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.belbelix.sdk.vast.player.VastPlayerState.Completed;
import com.belbelix.sdk.vast.player.VastPlayerState.End;
import com.belbelix.sdk.vast.player.VastPlayerState.Error;
import com.belbelix.sdk.vast.player.VastPlayerState.Idle;
import com.belbelix.sdk.vast.player.VastPlayerState.Loading;
import com.belbelix.sdk.vast.player.VastPlayerState.Paused;
import com.belbelix.sdk.vast.player.VastPlayerState.Playing;
import com.belbelix.sdk.vast.player.VastPlayerState.Prepared;
import com.belbelix.sdk.vast.util.VASTLog;

/**
 * A video player responsible for rendering VAST videos.
 * <p>
 * Acts as a wrapper around {@link VastMediaPlayer} and binds it with the UI (e.g. {@link TextureView})
 * using a state machine approach.
 * <p>
 * The available states include {@link Idle}, {@link Loading}, {@link Prepared}, {@link Playing}, and
 * more. The player progresses through the states based on surface, media player and user events.
 */
public class VastPlayer implements VastMediaPlayer.PlaybackListener {

    /**
     * Created lazily by ensureMediaPlayer() and set to null by release().
     */
    @Nullable
    @VisibleForTesting
    VastMediaPlayer mediaPlayer;
    /**
     * Owned by SurfaceCallbacks, which releases the previous Surface whenever it is replaced or
     * destroyed.
     */
    @Nullable
    @VisibleForTesting
    Surface surface;
    @Nullable
    @VisibleForTesting
    Uri uri;

    @NonNull
    private final SurfaceCallbacks surfaceCallbacks = new SurfaceCallbacks();
    @NonNull
    private final PlayerFactory playerFactory;
    @NonNull
    private final PlayerHelper playerHelper;
    @NonNull
    private final TinyScheduler scheduler;

    /**
     * Starts in Idle. Idle and End do not call any StateListener method.
     */
    @NonNull
    private VastPlayerState state = new Idle();

    @Nullable
    private VideoSizeListener sizeListener;
    @Nullable
    private StateListener stateListener;

    /**
     * Set when start() is called before preparation completes or while uri or surface is missing,
     * and cleared by pause(). It is consumed by the next resumeOrPrepare() past Loading.
     */
    private boolean startPending;

    /**
     * @param playerFactory A {@link PlayerFactory}
     * @param scheduler     A {@link TinyScheduler}
     * @param playerHelper  A {@link PlayerHelper}
     */
    public VastPlayer(@NonNull final PlayerFactory playerFactory,
                      @NonNull final TinyScheduler scheduler,
                      @NonNull final PlayerHelper playerHelper) {
        this.playerFactory = playerFactory;
        this.scheduler = scheduler;
        this.playerHelper = playerHelper;
    }

    /**
     * Prepares or starts the media player based on the current state (explicitly or implicitly
     * triggered by a surface change)
     */
    private void resumeOrPrepare() {
        // While Loading the player is still being prepared; onVideoPrepared() runs the queued start.
        if (startPending && !(state instanceof Loading)) {
            // Cleared before start() so that start() can set it again if uri or surface is still
            // missing.
            startPending = false;
            start();
        } else {
            prepareMediaPlayer();
        }
    }

    /**
     * Sets a state
     *
     * @param state A {@link VastPlayerState} state
     */
    private void setState(@NonNull final VastPlayerState state) {
        // The state is stored before notifying, so a listener that queries the player sees the new
        // state.
        this.state = state;
        if (stateListener == null) {
            return;
        }
        // Idle and End accept() do nothing, so those transitions reach no listener.
        this.state.accept(stateListener);
    }

    /**
     * Instantiates a new {@link VastPlayer}
     *
     * @param context A {@link Context}. This will later be used to instantiate a new
     *                {@link VastMediaPlayer}
     * @return A {@link VastPlayer}
     */
    @NonNull
    public static VastPlayer buildDefault(@NonNull final Context context) {
        return new VastPlayer(new PlayerFactory(context),
                new TinyScheduler(new Handler(Looper.getMainLooper())),
                new PlayerHelper());
    }

    /**
     * Ensures that an underlying {@link VastMediaPlayer} is available
     *
     * @return The underlying {@link VastMediaPlayer} instance
     */
    @NonNull
    @VisibleForTesting
    private VastMediaPlayer ensureMediaPlayer() {
        // The playback listener is attached once, when the player is created.
        if (mediaPlayer == null) {
            mediaPlayer = playerFactory.create();
            mediaPlayer.setPlaybackListener(this);
        }
        return mediaPlayer;
    }

    /**
     * Gets the relative audio volume between the supplied range
     *
     * @return 0.0f-1.0f
     */
    @FloatRange(from = 0.0, to = 1.0)
    public float getVolume() {
        return ensureMediaPlayer().getVolume();
    }

    /**
     * Sets the relative audio volume between the supplied range
     *
     * @param volume 0.0f-1.0f
     */
    @UiThread
    public void setVolume(@FloatRange(from = 0.0, to = 1.0) final float volume) {
        // Ignored in Error and End.
        if (state instanceof Idle ||
                state instanceof Loading ||
                state instanceof Prepared ||
                state instanceof Playing ||
                state instanceof Paused ||
                state instanceof Completed) {
            ensureMediaPlayer().setVolume(volume);
        }
    }

    /**
     * Gets the current position in milliseconds
     *
     * @return The position, or else 0.
     */
    @IntRange(from = 0)
    public long getCurrentPosition() {
        // Returns 0 in Error and End without touching the media player.
        if (state instanceof Idle ||
                state instanceof Loading ||
                state instanceof Prepared ||
                state instanceof Playing ||
                state instanceof Paused ||
                state instanceof Completed) {
            return ensureMediaPlayer().getCurrentPosition();
        }
        return 0;
    }

    /**
     * Gets the duration of the file
     *
     * @return The duration, or else -1.
     */
    @IntRange(from = -1)
    public long getDuration() {
        // Returns -1 until the player has reached Prepared, and also in Error and End.
        if (state instanceof Prepared ||
                state instanceof Playing ||
                state instanceof Paused ||
                state instanceof Completed) {
            return ensureMediaPlayer().getDuration();
        }
        return -1;
    }

    /**
     * Seeks to a specific time position on the timeline
     *
     * @param position to seek the video to
     */
    @UiThread
    public void seekTo(@IntRange(from = 0) long position) {
        if (state instanceof Prepared ||
                state instanceof Playing ||
                state instanceof Paused ||
                state instanceof Completed) {
            ensureMediaPlayer().seekTo(position);
        }
    }

    /**
     * Starts the video without setting the position (e.g. if it has finished playing)
     * <p>
     * NOTE
     * =====
     * Listeners {@link StateListener#proceed(Playing)} will be (re)triggered on every call.
     */
    @UiThread
    public void start() {
        // Before preparation completes the call is queued; onVideoPrepared() replays it.
        if (state instanceof Idle || state instanceof Loading) {
            startPending = true;
            return;
        }
        if (state instanceof Prepared ||
                state instanceof Playing ||
                state instanceof Paused ||
                state instanceof Completed) {

            // start can be called before the surface and uri have been set up, so it is queued
            // for later execution
            if (uri == null || surface == null) {
                // Replayed by resumeOrPrepare(), which runs from setUri() or when a surface
                // becomes available.
                startPending = true;
                return;
            }

            startPending = false;
            // The scheduler ignores start() while a tick is already pending, so repeated calls do
            // not duplicate progress ticks.
            scheduler.start();
            ensureMediaPlayer().start();

            // tells the listener whether playback resumes from a pause
            setState(new Playing(isPaused()));
        }
    }

    /**
     * Pauses the video playback
     */
    @UiThread
    public void pause() {
        startPending = false;
        if (state instanceof Playing ||
                state instanceof Paused ||
                state instanceof Completed) {

            // Stopping the ticks means the progress listener is not called while paused.
            scheduler.stop();
            ensureMediaPlayer().pause();
            setState(new Paused());
        }
    }

    /**
     * Replays the video
     */
    @UiThread
    public void replay() {
        // seekTo is ignored before Prepared, and in that case start() is queued until then.
        seekTo(0);
        start();
    }

    /**
     * @return true if the player is paused, false otherwise
     */
    public boolean isPaused() {
        return state instanceof Paused;
    }

    /**
     * Prepares the media player. The uri must be available and the surface already
     * bound
     */
    @VisibleForTesting
    private void prepareMediaPlayer() {
        // Either setUri() or a surface callback may arrive last. Only the one that finds Loading,
        // a uri and a surface prepares the player.
        if (!(state instanceof Loading) || uri == null || surface == null) {
            return;
        }

        final VastMediaPlayer player = ensureMediaPlayer();
        // The player is reset before setting the source so that a player that was already used can
        // accept a new source.
        player.reset();
        player.setDataSource(uri);
        player.prepare();
    }

    /**
     * Releases the player and its listeners and moves it to the {@link End} state
     */
    @UiThread
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Destroying the scheduler also drops the progress listener.
        scheduler.destroy();
        // Listeners are cleared before setState(End), so no listener is told about End.
        stateListener = null;
        sizeListener = null;
        setState(new End());
    }

    /**
     * A listener for progress changes
     */
    @UiThread
    public void setProgressChangeListener(@Nullable final ProgressListener listener) {
        // A wrapper is installed even for a null listener, and its ticks then do nothing. The
        // position and duration values come from the state-aware getters, so duration is -1 before
        // Prepared.
        scheduler.setListener(new TinyScheduler.Listener() {
            @Override
            public void doStuff() {
                if (listener != null) {
                    listener.onVideoProgressChanged(getCurrentPosition(), getDuration());
                }
            }
        });
    }

    /**
     * A listener for state changes
     */
    @UiThread
    public void setStateChangeListener(@Nullable StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * A listener for video size changes
     */
    @UiThread
    public void setVideoSizeChangeListener(@Nullable VideoSizeListener listener) {
        this.sizeListener = listener;
    }

    /**
     * Sets the {@link SurfaceView} where the {@link VastMediaPlayer} must be rendered
     *
     * @param surface A valid {@link SurfaceView}
     */
    @UiThread
    public void setSurfaceView(@NonNull SurfaceView surface) {
        surface.getHolder().addCallback(surfaceCallbacks);
    }

    /**
     * Sets the {@link TextureView} where the {@link VastMediaPlayer} must be rendered
     *
     * @param surface A valid {@link TextureView}
     */
    @UiThread
    public void setTextureView(@NonNull TextureView surface) {
        surface.setSurfaceTextureListener(surfaceCallbacks);
    }

    /**
     * Sets the {@link Uri} to the video that must be played
     *
     * @param uri A valid {@link Uri}
     */
    @UiThread
    public void setUri(@Nullable Uri uri) {
        // On a null uri the player moves to Error(401) and any previously set uri is kept.
        if (uri == null) {
            VASTLog.e("VAST video URI is null");
            setState(new Error(401));
            return;
        }

        this.uri = uri;
        setState(new Loading());
        resumeOrPrepare();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(@NonNull final PlayerErrorInfo info) {
        // Stopped so that no progress ticks follow an error.
        scheduler.stop();
        final int errorCode;
        // maps the player error type to a VAST error code
        switch (info.errorType.getCode()) {
            // For example, error type 1 becomes 405, and any type not listed becomes 900.
            case 0:
                errorCode = 401;
                break;
            case 1:
                errorCode = 405;
                break;
            case 2:
                errorCode = 402;
                break;
            default:
                errorCode = 900;
        }
        setState(new Error(errorCode));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlaybackCompleted() {
        scheduler.stop();
        setState(new Completed());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVideoPrepared() {
        setState(new Prepared());
        resumeOrPrepare();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (sizeListener != null) {
            sizeListener.onVideoSizeChanged(width, height);
        }
    }

    /**
     * A callback to be transmitted once the video progresses
     *
     * @see TinyScheduler
     */
    public interface ProgressListener {

        /**
         * Notifies the listener about the current progress
         *
         * @param position The current position
         * @param duration The total duration
         */
        void onVideoProgressChanged(long position, long duration);

    }

    /**
     * A callback to be transmitted once a video size changes
     */
    public interface VideoSizeListener {

        /**
         * Notifies the listener about video size changes
         *
         * @param width  The video width
         * @param height The video height
         */
        void onVideoSizeChanged(int width, int height);

    }

    /**
     * A callback to be transmitted once a state changes
     *
     * @see VastPlayerState
     */
    public interface StateListener {

        /**
         * Notifies the listener that the state is {@link Loading}
         *
         * @param state A non null {@link Loading}
         */
        void proceed(@NonNull Loading state);

        /**
         * Notifies the listener that the state is {@link Prepared}
         *
         * @param state A non null {@link Prepared}
         */
        void proceed(@NonNull Prepared state);

        /**
         * Notifies the listener that the state is {@link Playing}
         *
         * @param state A non null {@link Playing}
         */
        void proceed(@NonNull Playing state);

        /**
         * Notifies the listener that the state is {@link Paused}
         *
         * @param state A non null {@link Paused}
         */
        void proceed(@NonNull Paused state);

        /**
         * Notifies the listener that the state is {@link Completed}
         *
         * @param state A non null {@link Completed}
         */
        void proceed(@NonNull Completed state);

        /**
         * Notifies the listener that the state is {@link Error}
         *
         * @param state A non null {@link Error}
         */
        void proceed(@NonNull Error state);

    }

    /**
     * A callback to be transmitted once a {@link SurfaceView} or {@link TextureView} is available
     * and usable to render a video. This class also takes responsibility of the {@link Surface} instance
     */
    final class SurfaceCallbacks implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int i, int i1) {
            // A new Surface is wrapped around each texture. The previous one is released before
            // the reference is replaced.
            final Surface newSurface = new Surface(surfaceTexture);
            if (surface != null && surface != newSurface) {
                surface.release();
            }
            surface = newSurface;
            ensureMediaPlayer().setSurface(newSurface);
            // The surface may arrive after setUri(), so this can be the step that prepares the
            // player or runs a queued start.
            resumeOrPrepare();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
            // The Surface is released and the player detached from it, because the texture is
            // going away.
            if (surface != null && surface != null) {
                surface.release();
            }
            surface = null;
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int i, int i1) {
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
            // The holder supplies the Surface, and it is still released here when a different one
            // replaces it.
            final Surface newSurface = surfaceHolder.getSurface();
            if (surface != null && surface != newSurface) {
                surface.release();
            }
            surface = newSurface;
            ensureMediaPlayer().setSurface(newSurface);
            resumeOrPrepare();
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
            if (surface != null && surface != null) {
                surface.release();
            }
            surface = null;
            // The player is detached so it does not keep rendering into the destroyed Surface.
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);
            }
        }

    }

}
