/*
 * Hosts a VastPlayer in a RelativeLayout and turns its callbacks into EventTracker events, leaving
 * subclasses to size the video surface. On attach it registers an activity lifecycle adapter,
 * subscribes to the player's state, size and progress callbacks, and asks the MediaUriResolver for
 * the media Uri, which onUriReady hands to the player. After Prepared, a ViewVisibilityTracker
 * pauses and starts playback by visibility, and the lifecycle adapter stops and resumes that
 * tracker with the host activity. Size callbacks fix an aspect ratio that is fitted into the
 * screen size. Detaching unregisters the adapter and releases both tracker and player.
 */
package com.belbelix.sdk.vast.player.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Px;

import com.belbelix.sdk.mediation.HierarchyVisibilityChecker;
import com.belbelix.sdk.mediation.ViewVisibilityTracker;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.mediation.VisibilityOptions;
import com.belbelix.sdk.utils.ViewUtils;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.VastPlayerState;
import com.belbelix.sdk.vast.player.tracking.EventTracker;

public abstract class BaseVastPlayerView extends RelativeLayout implements
        ViewVisibilityTracker.Listener,
        VastPlayer.StateListener,
        VastPlayer.ProgressListener,
        VastPlayer.VideoSizeListener,
        MediaUriResolver.Listener {

    // ==========================================
    //             Builder
    // ==========================================

    public abstract static class Builder<T extends Builder<T, R>, R extends BaseVastPlayerView> {

        @Nullable
        private VastModel vastModel;

        @Nullable
        private VastPlayer vastPlayer;

        @Nullable
        private EventTracker eventTracker;

        protected Builder() {}

        /**
         * Setters return this value, so chained calls keep the concrete builder type T.
         */
        @NonNull
        protected abstract T self();

        /**
         * Called only after build has checked every argument and the media model, and it may still
         * return null.
         */
        @Nullable
        protected abstract R create(@NonNull Context context,
                                    @NonNull VastModel vastModel,
                                    @NonNull VastPlayer vastPlayer,
                                    @NonNull EventTracker eventTracker);

        @Nullable
        public R build(@NonNull Context context) {

            // Any missing argument yields null, not an exception.
            if (vastModel == null || vastPlayer == null || eventTracker == null) {
                return null;
            }

            if (vastModel.mediaModel == null) {
                return null;
            }

            return create(context, vastModel, vastPlayer, eventTracker);

        }

        @NonNull
        public T setTracker(@Nullable EventTracker eventTracker) {
            this.eventTracker = eventTracker;
            return self();
        }

        @NonNull
        public T setVastModel(@Nullable VastModel vastModel) {
            this.vastModel = vastModel;
            return self();
        }

        @NonNull
        public T setVastPlayer(@Nullable VastPlayer vastPlayer) {
            this.vastPlayer = vastPlayer;
            return self();
        }

    }

    // ==========================================
    //             Instance
    // ==========================================

    @NonNull
    private static final VisibilityChecker visibilityChecker = new HierarchyVisibilityChecker();
    /**
     * Shared by every instance: these two static fields hold the checker and the options passed to
     * each ViewVisibilityTracker.
     */
    @NonNull
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(50);
    @NonNull
    public final VastPlayer vastPlayer;
    @NonNull
    protected final EventTracker eventTracker;
    /**
     * Kept so that onDetachedFromWindow can unregister the same object that was registered on
     * attach.
     */
    @Nullable
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Non-null only between a Prepared state and releaseTracker. At most one exists at a time,
     * because creating one always releases the previous one first.
     */
    @Nullable
    private ViewVisibilityTracker visibilityTracker;
    /**
     * Holds the model and resolves its media Uri; getVastModel reads the model back from here.
     */
    @NonNull
    private final MediaUriResolver playerState;
    /**
     * Video height divided by width. It stays 0 until a valid size arrives, and while it is 0
     * applyAspectRatio does nothing.
     */
    private double aspectRatio;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Without a host activity no lifecycle adapter is registered, so the visibility tracker is
        // never stopped or resumed along with the activity.
        Activity activity = ViewUtils.getActivity(getContext());
        if (activity != null) {
            // Subclass callbacks are fetched again on each attach and wrapped, so they receive
            // pause and resume only for this view's activity.
            final Application.ActivityLifecycleCallbacks callbacksBridge = getLifecycleCallbacks();
            activity.getApplication().registerActivityLifecycleCallbacks(
                    lifecycleCallbacks = new LifecycleCallbacksAdapter(callbacksBridge)
            );
        }

        vastPlayer.setStateChangeListener(this);
        vastPlayer.setVideoSizeChangeListener(this);
        vastPlayer.setProgressChangeListener(this);

        // The listener has to be set before resolve, because the resolver reports back through
        // onUriReady.
        playerState.listener = this;
        playerState.resolve();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Activity activity = ViewUtils.getActivity(getContext());
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        clear();

    }

    @Nullable
    protected VastModel getVastModel() {
        return playerState.vastModel;
    }

    protected BaseVastPlayerView(@NonNull Context context,
                                 @NonNull VastModel vastModel,
                                 @NonNull VastPlayer vastPlayer,
                                 @NonNull EventTracker eventTracker) {
        super(context);

        this.eventTracker = eventTracker;
        this.vastPlayer = vastPlayer;
        this.playerState = new MediaUriResolver(vastModel);

    }

    private void applyAspectRatio() {
        // There is no valid video size yet, so there is nothing to fit.
        if (aspectRatio <= 0) {
            return;
        }

        int baseWidth = getBaseWidth();
        int baseHeight = getBaseHeight();

        // Fit to base size
        int targetWidth = baseWidth;
        // Example: a 1080x1920 base with a 1920x1080 video gives a ratio of 0.5625. The height is
        // (int)(1080*0.5625)=607, which fits under 1920, so the surface is 1080x607.
        int targetHeight = (int) (baseWidth * aspectRatio);
        // If the video is too tall for the base, the height is capped and the width shrinks to
        // match. A 1080x1920 video on a 1920x1080 base has a ratio of about 1.7778, giving a
        // height of 3413; that is capped to 1080, and the width becomes (int)(1080/1.7778)=607.
        if (baseHeight <= targetHeight) {
            targetHeight = baseHeight;
            targetWidth = (int) (targetHeight / aspectRatio);
        }

        onAdjustVideoSurfaceSize(targetWidth, targetHeight);
    }

    // ==========================================
    //               Tracker
    // ==========================================

    private void releaseTracker() {
        if (visibilityTracker != null) {
            visibilityTracker.destroy();
            visibilityTracker.setListener(null);
            visibilityTracker = null;
        }
    }

    // ==========================================
    //               Accessor
    // ==========================================

    public void clear() {
        releaseTracker();
        vastPlayer.release();
    }

    /**
     * Screen height in pixels, not this view's own height; subclasses may override the area the
     * video is fitted into.
     */
    @Px
    protected int getBaseHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    @Px
    protected int getBaseWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * None by default. Callbacks a subclass returns here receive only pause and resume of this
     * view's activity, through LifecycleCallbacksAdapter.
     */
    @Nullable
    protected Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return null;
    }

    /**
     * Lifecycle callbacks are registered for the whole application, so each event is filtered down
     * to the activity this view's context belongs to.
     */
    protected boolean isTargetActivity(@NonNull Activity activity) {
        return activity == ViewUtils.getActivity(getContext());
    }

    /**
     * Receives the fitted size in pixels, and is called only once a positive aspect ratio is
     * known.
     */
    protected abstract void onAdjustVideoSurfaceSize(int videoWidthPx, int videoHeightPx);

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen metrics change when the device rotates, so the fit is recomputed from the stored
        // ratio.
        applyAspectRatio();
    }

    // ==========================================
    //           Delegations - Callbacks
    // ==========================================

    @Override
    public void onUriReady(@Nullable Uri uri) {
        vastPlayer.setUri(uri);
    }

    @Override
    @CallSuper
    public void onVideoProgressChanged(long currentPosition, long max) {
        // Negative positions and non-positive durations are ignored, which also rules out division
        // by zero.
        if (currentPosition < 0 || max <= 0) {
            return;
        }

        // The cast truncates. Position 30000 of 100000 gives 4*0.3=1.2, so bucket 1 and
        // firstQuartile. When the position equals max the bucket is 4, and only progress is sent.
        int progress = (int) (4 * ((float) currentPosition / (float) max));
        // Progress is sent on every valid callback, before the quartile event.
        eventTracker.progress(currentPosition, max);

        // A bucket's event is sent on every callback that falls inside it, not only when playback
        // first enters it.
        if (progress == 0) {
            eventTracker.start(currentPosition, max);
        } else if (progress == 1) {
            eventTracker.firstQuartile(currentPosition, max);
        } else if (progress == 2) {
            eventTracker.midPoint(currentPosition, max);
        } else if (progress == 3) {
            eventTracker.thirdQuartile(currentPosition, max);
        }

    }

    @Override
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // For example, a 1280x720 video gives 0.5625.
        aspectRatio = videoHeight / (double) videoWidth;
        applyAspectRatio();
    }

    /**
     * The visibility tracker drives playback: becoming hidden pauses it and becoming visible
     * starts it.
     */
    @Override
    public void onViewInvisible(@NonNull View view) {
        vastPlayer.pause();
    }

    @Override
    public void onViewVisible(@NonNull View view) {
        vastPlayer.start();
    }

    @Override
    @CallSuper
    public void proceed(@NonNull VastPlayerState.Completed completed) {
        eventTracker.complete();
    }

    @Override
    @CallSuper
    public void proceed(@NonNull VastPlayerState.Error error) {
        eventTracker.error(error.errorCode);
    }

    @Override
    public void proceed(@NonNull VastPlayerState.Loading loading) {

    }

    /**
     * Position and duration are read from the player at the moment the state changes.
     */
    @Override
    @CallSuper
    public void proceed(@NonNull VastPlayerState.Paused paused) {
        eventTracker.pause(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
    }

    @Override
    @CallSuper
    public void proceed(@NonNull VastPlayerState.Playing playing) {
        // A Playing state that is resuming sends resume; any other Playing state sends impression.
        if (playing.resuming) {
            eventTracker.resume(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
        } else {
            eventTracker.impression(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
        }
    }

    @Override
    @CallSuper
    public void proceed(@NonNull VastPlayerState.Prepared prepared) {
        // Reads the model through the resolver. Without a media model the duration check is
        // skipped.
        VastModel vast = getVastModel();
        if (vast != null && vast.mediaModel != null) {
            // Checks if the duration of the wrapped video, in whole seconds, is different than the one reported via vast response
            if (Math.round(vastPlayer.getDuration() / 1000d) != Math.round(vast.mediaModel.expectedDurationMillis / 1000d)) {
                // The comparison is in whole seconds. A player duration of 30400 ms and an
                // expected 29600 ms both round to 30 and match, while 30600 ms rounds to 31 and
                // sends error 202. The rest of the setup runs either way.
                eventTracker.error(202);
            }
        }

        // Drops any tracker left from an earlier Prepared, so only one is listening.
        releaseTracker();

        visibilityTracker = ViewVisibilityTracker.from(this, visibilityOptions, visibilityChecker);
        // If no tracker can be created, visibility does not drive playback.
        if (visibilityTracker == null) {
            return;
        }

        visibilityTracker.setListener(new PlayerVisibilityListener(this));
    }

    // ==========================================
    //            Lifecycle
    // ==========================================

    final class LifecycleCallbacksAdapter extends ActivityLifecycleCallbacksAdapter {

        @Nullable
        private final Application.ActivityLifecycleCallbacks callbacks;

        private LifecycleCallbacksAdapter(@Nullable Application.ActivityLifecycleCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public final void onActivityPaused(@NonNull final Activity activity) {
            // Events from other activities in the application are ignored.
            if (!isTargetActivity(activity)) {
                return;
            }

            // Subclass callbacks run before the visibility tracker is stopped.
            if (callbacks != null) {
                callbacks.onActivityPaused(activity);
            }
            if (visibilityTracker != null) {
                visibilityTracker.stop();
            }
        }

        @Override
        public final void onActivityResumed(@NonNull final Activity activity) {
            if (!isTargetActivity(activity)) {
                return;
            }

            if (callbacks != null) {
                callbacks.onActivityResumed(activity);
            }
            if (visibilityTracker != null) {
                visibilityTracker.resume();
            }
        }

    }

}
