/*
 * Inline VAST video view that lays out a video surface, a loading spinner and an auto-hiding
 * button panel, and reacts to the player states delivered to its proceed overloads. It starts from
 * a VideoState (position and volume) that is applied when the player reports Prepared. It shows
 * controls while Playing and a permanent replay panel on Completed, and reports start, completion,
 * errors and clicks to an optional listener. The fullscreen button stores the model in
 * VastSessionHolder and opens FullscreenActivity, which builds a second instance of this class.
 * The lifecycle callbacks pause playback, save the fullscreen copy's position and volume, and
 * restore them in the inline view when it resumes.
 */
package com.belbelix.sdk.nativead.vast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.nativead.R;
import com.belbelix.sdk.nativead.listeners.NativeAdVastPlayerViewListener;
import com.belbelix.sdk.utils.ContextUtils;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.TinyScheduler;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.VastPlayerState;
import com.belbelix.sdk.vast.player.tracking.EventTracker;
import com.belbelix.sdk.vast.player.ui.ActivityLifecycleCallbacksAdapter;
import com.belbelix.sdk.vast.player.ui.BaseVastPlayerView;
import com.belbelix.sdk.vast.player.ui.FrameLayoutParams;
import com.belbelix.sdk.vast.player.ui.RelativeLayoutParams;

/**
 * The (inline) VAST ad view
 */
@SuppressLint("ViewConstructor")
public class NativeVastPlayerView extends BaseVastPlayerView<NativeAdVastPlayerViewListener>
        implements ButtonPanelView.SoundClickListener, ButtonPanelView.ReplayClickListener,
        ButtonPanelView.FullscreenClickListener, VastViewListener, View.OnClickListener {

    /**
     * NativeVastPlayerView builder
     */
    public static final class NativeVastPlayerBuilder extends Builder {

        /**
         * Used when the builder's state was never set: playback starts at position 0 with volume
         * 0, which means muted.
         */
        @NonNull
        private static final VideoState defaultState = new VideoState(0, 0);

        /**
         * Left package-visible so FullscreenActivity can assign it directly before build; null
         * falls back to defaultState.
         */
        @Nullable
        VideoState state;

        @NonNull
        @Override
        public final Builder self() {
            return this;
        }

        @Nullable
        @Override
        public final BaseVastPlayerView create(@NonNull Context context,
                                               @NonNull VastModel vastModel,
                                               @NonNull VastPlayer vastPlayer,
                                               @NonNull EventTracker tracker
        ) {
            // The new view gets the builder's state or, when none was set, the shared default.
            final NativeVastPlayerView view = new NativeVastPlayerView(context,
                    vastModel,
                    vastPlayer,
                    tracker,
                    state == null ? defaultState : state);
            view.setId(R.id.avo_nativead_vast_player_view);
            view.setBackgroundColor(Color.TRANSPARENT);
            return view;
        }
    }

    /**
     * Starting position and volume, applied when the player reports Prepared and never updated
     * afterwards.
     */
    @NonNull
    private final VideoState state;
    @NonNull
    private final View surfaceView; // SurfaceView for API >= 24 or TextureView
    @NonNull
    private final FrameLayout container;

    @NonNull
    private final ProgressBar progressBar;

    @NonNull
    private final ButtonPanelView buttonPanel;

    @Nullable
    private NativeAdVastPlayerViewListener listener;

    /**
     * Register an {@link NativeAdVastPlayerViewListener} for {@link NativeVastPlayerView} events
     *
     * @param listener the {@link NativeAdVastPlayerViewListener}
     */
    public void setListener(@Nullable NativeAdVastPlayerViewListener listener) {
        this.listener = listener;
    }

    protected NativeVastPlayerView(@NonNull Context context,
                                   @NonNull VastModel vastModel,
                                   @NonNull VastPlayer vastPlayer,
                                   @NonNull EventTracker tracker,
                                   @NonNull VideoState state
    ) {
        super(context, vastModel, vastPlayer, tracker);
        this.state = state;
        // A SurfaceView is used from API 24 (N) up and a TextureView below that; the player is
        // handed whichever type was created.
        surfaceView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? new SurfaceView(context)
                : new TextureView(context);
        surfaceView.setId(R.id.avo_nativead_vast_surface_view);
        if (surfaceView instanceof SurfaceView) {
            vastPlayer.setSurfaceView((SurfaceView) surfaceView);
        } else {
            vastPlayer.setTextureView((TextureView) surfaceView);
        }

        // The surface and the button panel share this container, so resizing it in
        // onAdjustVideoSurfaceSize moves both together, while the progress bar stays centred over
        // the whole view.
        container = new FrameLayout(context);
        addView(container, new RelativeLayoutParams()
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .addRule(RelativeLayout.CENTER_IN_PARENT)
                .build());
        container.addView(surfaceView, new FrameLayoutParams()
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setGravity(Gravity.CENTER)
                .build());

        progressBar = new ProgressBar(context);
        progressBar.setId(R.id.avo_nativead_vast_progress_view);
        addView(progressBar, new RelativeLayoutParams()
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .addRule(RelativeLayout.CENTER_IN_PARENT)
                .build());

        // The panel gets a main-thread TinyScheduler, which the Loading and Completed handlers
        // stop, and it uses this view as its sound, replay and fullscreen click listener.
        buttonPanel = new ButtonPanelView(context,
                new TinyScheduler(
                        new Handler(Looper.getMainLooper()),
                        3000),
                this, this, this, (byte) 0);
        buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
        buttonPanel.setBaselineAligned(false);
        buttonPanel.setId(R.id.avo_nativead_vast_button_panel_view);
        container.addView(buttonPanel, new FrameLayoutParams()
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setGravity(Gravity.BOTTOM)
                .build());
        // The panel starts hidden and first appears when playback starts or the surface is tapped.
        buttonPanel.setVisibility(INVISIBLE);
    }

    /**
     * Returns a new callbacks object on each call, bound to this view's player.
     */
    @Override
    @Nullable
    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new LifecycleCallbacks();
    }

    /**
     * Sound counts as on only when the volume is exactly 1; any other value, such as 0.5, is
     * reported as off.
     */
    private boolean isSoundOn() {
        return vastPlayer.getVolume() == 1;
    }

    /**
     * Fullscreen mode is detected from the hosting activity's type, so the same class behaves
     * differently inline and inside FullscreenActivity.
     */
    private boolean isInFullscreen() {
        return ContextUtils.getActivity(getContext()) instanceof FullscreenActivity;
    }

    @Override
    public void proceed(@NonNull VastPlayerState.Loading state) {
        // While loading, the panel is hidden, its scheduler stopped and the tap listener removed,
        // so taps cannot reveal the controls until Prepared.
        progressBar.setVisibility(VISIBLE);
        buttonPanel.hide();
        buttonPanel.scheduler.stop();
        surfaceView.setOnClickListener(null);
    }

    @Override
    public void proceed(@NonNull VastPlayerState.Prepared state) {
        // The start state is applied before the base class handles Prepared; the tap listener is
        // attached again here.
        vastPlayer.seekTo(this.state.position);
        vastPlayer.setVolume(this.state.volume);
        surfaceView.setOnClickListener(this);
        super.proceed(state);
    }

    @Override
    public void proceed(@NonNull VastPlayerState.Playing state) {
        // Replay stays hidden during playback and the sound toggle is refreshed from the player's
        // actual volume.
        super.proceed(state);
        progressBar.setVisibility(GONE);

        final boolean soundOn = isSoundOn();
        final boolean fullscreen = isInFullscreen();
        buttonPanel.replayButton.setVisibility(INVISIBLE);
        buttonPanel.setSoundOn(soundOn);
        // only the button that switches to the other screen mode is shown
        if (fullscreen) {
            buttonPanel.fullscreenOnButton.setVisibility(GONE);
            buttonPanel.fullscreenOffButton.setVisibility(VISIBLE);
        } else {
            buttonPanel.fullscreenOnButton.setVisibility(VISIBLE);
            buttonPanel.fullscreenOffButton.setVisibility(GONE);
        }
        buttonPanel.show();

        // The listener is notified every time a Playing state arrives, not just the first time.
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void proceed(@NonNull VastPlayerState.Completed state) {
        super.proceed(state);

        final boolean soundOn = isSoundOn();
        // The scheduler is stopped before showPermanently so the panel and its replay button stay
        // visible after completion.
        buttonPanel.scheduler.stop();
        buttonPanel.setSoundOn(soundOn);
        buttonPanel.replayButton.setVisibility(VISIBLE);
        buttonPanel.showPermanently();

        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public void proceed(@NonNull VastPlayerState.Error state) {
        super.proceed(state);

        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Inline, the base size is the surface's current size; in fullscreen the base class decides.
     */
    @Override
    public int getBaseWidth() {
        return isInFullscreen() ? super.getBaseWidth() : surfaceView.getWidth();
    }

    @Override
    public int getBaseHeight() {
        return isInFullscreen() ? super.getBaseHeight() : surfaceView.getHeight();
    }

    @Override
    public void onAdjustVideoSurfaceSize(int width, int height) {
        // The container, and with it the surface and the panel, is resized to the computed video
        // size and kept centred.
        container.setLayoutParams(new RelativeLayoutParams()
                .setHeight(height)
                .setWidth(width)
                .addRule(RelativeLayout.CENTER_IN_PARENT)
                .build());
    }

    @Override
    public void onSoundOnClicked() {
        // The volume is set to exactly 1 or 0, then the panel is refreshed from the player's
        // reported volume rather than from the button that was clicked.
        vastPlayer.setVolume(1);
        buttonPanel.setSoundOn(isSoundOn());
    }

    @Override
    public void onSoundOffClicked() {
        vastPlayer.setVolume(0);
        buttonPanel.setSoundOn(isSoundOn());
    }

    @Override
    public void onFullscreenOnClicked() {
        // Does nothing unless a model is loaded and the view is hosted in an activity.
        final VastModel vastModel = getVastModel();
        if (vastModel == null) {
            return;
        }

        final Activity activity = ContextUtils.getActivity(getContext());
        if (activity == null) {
            return;
        }

        final VastSessionHolder sessionHolder = VastSessionHolder.getInstance();
        new VastSessionHolder.FullscreenSession.Builder();
        // The session must exist before start because FullscreenActivity.onCreate reads it;
        // passing this view as the listener routes the fullscreen copy's events back to it.
        sessionHolder.fullscreenSession = new VastSessionHolder.FullscreenSession(vastModel, (byte) 0);
        FullscreenActivity.start(activity,
                vastPlayer.getCurrentPosition(),
                vastPlayer.getVolume(),
                NativeVastPlayerView.this);
    }

    @Override
    public void onFullscreenOffClicked() {
        // Acts only inside FullscreenActivity; finishing it triggers onDestroy, which clears the
        // session.
        if (!isInFullscreen()) {
            return;
        }

        final Activity activity = ContextUtils.getActivity(getContext());
        if (activity == null) {
            return;
        }

        activity.finish();
    }

    @Override
    public void onReplayClicked() {
        vastPlayer.replay();
    }

    @Override
    public void onClick(View view) {
        // A tap on the surface reveals the panel; this listener is attached only from Prepared
        // until the next Loading state.
        buttonPanel.show();
    }

    /**
     * These VastViewListener methods receive the fullscreen copy's events through
     * FullscreenActivity.EventCallback and pass them to this view's listener, if one is set.
     */
    @Override
    public void onClick() {
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public void onCompleted() {
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public void onStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onError() {
        if (listener != null) {
            listener.onError();
        }
    }

    final class LifecycleCallbacks extends ActivityLifecycleCallbacksAdapter {

        @Override
        public final void onActivityResumed(@NonNull Activity activity) {
            // Inline, a PlaybackState saved by the fullscreen copy is applied once and then
            // cleared, so returning from fullscreen paused at 30000 ms resumes inline at 30000 ms,
            // and later resumes do not seek again.
            if (!isInFullscreen()) {
                final VastSessionHolder.PlaybackState playbackState =
                        VastSessionHolder.getInstance().playbackState;
                if (playbackState != null) {
                    vastPlayer.seekTo(playbackState.position);
                    vastPlayer.setVolume(playbackState.volume);
                    VastSessionHolder.getInstance().playbackState = null;
                }
            }
            // Playback restarts on every resume, in both inline and fullscreen mode.
            vastPlayer.start();
        }

        @Override
        public final void onActivityPaused(@NonNull Activity activity) {
            vastPlayer.pause();
            // Only the fullscreen copy saves its position and volume, into the shared holder that
            // the inline view reads when its activity resumes.
            if (isInFullscreen()) {
                final VastSessionHolder sessionHolder = VastSessionHolder.getInstance();
                new VastSessionHolder.PlaybackState.Builder();
                final VastPlayer player = vastPlayer;
                sessionHolder.playbackState = player == null
                        ? null
                        : new VastSessionHolder.PlaybackState(player.getCurrentPosition(), player.getVolume(), (byte) 0);
            }
        }
    }
}
