package com.belbelix.sdk.vast.player.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.belbelix.sdk.mediation.HierarchyVisibilityChecker;
import com.belbelix.sdk.mediation.ViewVisibilityTracker;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.mediation.VisibilityOptions;
import com.belbelix.sdk.utils.ViewUtils;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.VastPlayerState;
import com.belbelix.sdk.vast.player.tracking.EventTracker;

/**
 * Base implementation of a {@link RelativeLayout} which is responsible
 * for rendering video player UI and control it
 */
@SuppressWarnings("WeakerAccess")
@SuppressLint("ViewConstructor")
public abstract class BaseVastPlayerView extends RelativeLayout implements
        ViewVisibilityTracker.Listener,
        VastPlayer.StateChangeListener,
        VastPlayer.VideoSizeChangeListener,
        VastPlayer.ProgressChangeListener,
        VastModelHolder.VideoListener {

    /**
     * Static, so all player views share the same options and checker.
     */
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(50);
    private static final VisibilityChecker visibilityChecker = new HierarchyVisibilityChecker();

    private final VastModelHolder modelHolder;

    /**
     * Video height divided by width. It stays 0 until the first size report, which keeps
     * fitVideoSurface a no-op.
     */
    private double aspectRatio;

    private ViewVisibilityTracker visibilityTracker;

    /**
     * Kept so the same instance can be unregistered on detach.
     */
    private Application.ActivityLifecycleCallbacks activityCallbacks;

    protected final VastPlayer vastPlayer;
    protected final EventTracker eventTracker;

    /**
     * Constructor
     *
     * @param context the context to be used for UI
     * @param vastModel the object that represents Vast XML
     * @param vastPlayer the player to be used for playing video
     * @param eventTracker the object that represents VAST tracking events
     */
    protected BaseVastPlayerView(final Context context,
                                 final VastModel vastModel,
                                 final VastPlayer vastPlayer,
                                 final EventTracker eventTracker) {
        super(context);
        this.eventTracker = eventTracker;
        this.vastPlayer = vastPlayer;
        this.modelHolder = new VastModelHolder(vastModel);
    }

    private void registerLifecycleCallbacks() {
        // Callbacks go to the Application, which reports every activity, so
        // VisibilityLifecycleCallbacks filter with isTargetActivity. Nothing is registered when
        // the context has no activity.
        final Activity currentActivity = ViewUtils.getActivity(getContext());
        if (currentActivity != null) {
            final Application application = currentActivity.getApplication();
            activityCallbacks = new VisibilityLifecycleCallbacks(getLifecycleCallbacks());
            application.registerActivityLifecycleCallbacks(activityCallbacks);
        }
    }

    private void unregisterLifecycleCallbacks() {
        final Activity currentActivity = ViewUtils.getActivity(getContext());
        if (currentActivity != null) {
            final Application application = currentActivity.getApplication();
            application.unregisterActivityLifecycleCallbacks(activityCallbacks);
        }
    }

    /**
     * Chooses proper width/height for video surface and adjust it
     */
    private void fitVideoSurface() {
        if (aspectRatio <= 0d) {
            return;
        }

        // Uses the full display size, not the view's own bounds.
        int surfaceWidth = getBaseWidth();
        int surfaceHeight = getBaseHeight();
        // Fits the video inside the display and keeps its ratio. Example: a 1080x1920 display and
        // a 1280x720 video give ratio 0.5625 and computed height 607, so the surface is 1080x607.
        // On a 1920x1080 display the computed height is 1080, which is not less than 1080, so
        // width becomes 1080 / 0.5625 = 1920.
        final int computedHeight = (int) (surfaceWidth * aspectRatio);
        if (surfaceHeight > computedHeight) {
            surfaceHeight = computedHeight;
        } else {
            surfaceWidth = (int) (surfaceHeight / aspectRatio);
        }

        onAdjustVideoSurfaceSize(surfaceWidth, surfaceHeight);
    }

    /**
     * Releases and nullifies current {@link ViewVisibilityTracker} if any
     */
    private void releaseVisibilityTracker() {
        if (visibilityTracker != null) {
            visibilityTracker.destroy();
            visibilityTracker.setListener(null);
            // Nulled so the lifecycle callbacks and a later Prepared state find no tracker.
            visibilityTracker = null;
        }
    }

    /**
     * Clears all necessary data and controlled components
     */
    public void clear() {
        // The tracker goes first, so no visibility callback can start or pause the player after it
        // is released.
        releaseVisibilityTracker();
        vastPlayer.release();
    }

    /**
     * Returns the actual height available for {@link BaseVastPlayerView} view
     *
     * @return value in raw pixels
     */
    public int getBaseHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Returns the actual width available for {@link BaseVastPlayerView} view
     *
     * @return value in raw pixels
     */
    public int getBaseWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Retrieves the general entity to be replayed
     *
     * @return the {@link VastModel} stored
     */
    protected VastModel getVastModel() {
        return modelHolder.getVastModel();
    }

    /**
     * Returns lifecycle callbacks which will be proceeded
     *
     * @return the {@link Application.ActivityLifecycleCallbacks} which are called
     * before the visibility tracker is paused or resumed
     *
     * @see Application.ActivityLifecycleCallbacks
     */
    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        // The default has no delegate and subclasses may override it. It is read once, when the
        // view is attached.
        return null;
    }

    /**
     * Checks if this object is related to passed {@link Activity}
     *
     * @param activity the activity to be checked for relation
     * @return true is it's related or false otherwise
     */
    protected boolean isTargetActivity(final Activity activity) {
        // Application callbacks arrive for every activity; only the one hosting this view counts.
        return activity == ViewUtils.getActivity(getContext());
    }

    /**
     * Implements adjusting video view size
     *
     * @param width the width of video to be set
     * @param height the height of video to be set
     */
    public abstract void onAdjustVideoSurfaceSize(final int width, final int height);

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLifecycleCallbacks();
        vastPlayer.setStateChangeListener(this);
        vastPlayer.setVideoSizeChangeListener(this);
        vastPlayer.setProgressChangeListener(this);

        // The model listener is set before prepare, so a uri delivered during prepare is not
        // missed.
        modelHolder.setListener(this);
        modelHolder.prepare();
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The display size swaps on rotation, so the surface is refitted.
        fitVideoSurface();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterLifecycleCallbacks();
        // Detaching releases both the visibility tracker and the player.
        clear();
    }

    @Override
    public void onUriReady(final Uri uri) {
        vastPlayer.setUri(uri);
    }

    @Override
    public void onVideoProgressChanged(final long currentPosition, final long duration) {
        // Skips reports made before the duration is known, which also avoids division by zero.
        if (currentPosition < 0 || duration <= 0) {
            return;
        }

        final float part = 4f;

        // Example: position 30000 of 100000 ms gives 0.3 * 4 = 1.2, cut to 1, so first-quartile
        // events are checked. At the very end the value is 4 and no quartile event is tried.
        final float quartile = (int) (currentPosition / (float) duration * part);
        eventTracker.progress(currentPosition, duration);

        // These calls repeat on every report within a quartile, but the storage marks events
        // tracked, so each is sent at most once.
        if (quartile == 0) {
            eventTracker.start(currentPosition, duration);
        } else if (quartile == 1) {
            eventTracker.firstQuartile(currentPosition, duration);
        } else if (quartile == 2) {
            eventTracker.midPoint(currentPosition, duration);
        } else if (quartile == 3) {
            eventTracker.thirdQuartile(currentPosition, duration);
        }
    }

    @Override
    public void onVideoSizeChanged(final int videoWidth, final int videoHeight) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // Stored as height over width; fitVideoSurface relies on this orientation.
        aspectRatio = videoHeight / (double) videoWidth;
        fitVideoSurface();
    }

    @Override
    public void onViewInvisible(final View view) {
        vastPlayer.pause();
    }

    @Override
    public void onViewVisible(final View view) {
        // Playback is driven by visibility: the player starts only when the visibility tracker
        // reports the view visible.
        vastPlayer.start();
    }

    @Override
    public void proceed(final VastPlayerState.Completed state) {
        eventTracker.complete();
    }

    @Override
    public void proceed(final VastPlayerState.Error state) {
        eventTracker.error(state.errorCode);
    }

    @Override
    public void proceed(final VastPlayerState.Loading state) {
        // do nothing
    }

    @Override
    public void proceed(final VastPlayerState.Paused state) {
        // The position is read at the moment of the state change.
        eventTracker.pause(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
    }

    @Override
    public void proceed(final VastPlayerState.Playing state) {
        // A resumed play sends resume events; any other play sends impression events.
        if (state.resuming) {
            eventTracker.resume(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
        } else {
            eventTracker.impression(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());
        }
    }

    @Override
    public void proceed(final VastPlayerState.Prepared state) {
        final VastModel vastModel = getVastModel();

        // actual duration differs from the expected one
        if (vastModel != null && vastModel.mediaModel != null
                && Math.round(vastPlayer.getDuration() / 1000d)
                != Math.round(vastModel.mediaModel.expectedDurationMillis / 1000d)) {
            // Reported as an error event, but playback goes on.
            eventTracker.error(202);
        }

        // Done first, so a repeated Prepared state does not leave an earlier tracker running.
        releaseVisibilityTracker();

        visibilityTracker = ViewVisibilityTracker.from(this, visibilityOptions, visibilityChecker);

        // Without a tracker nothing calls onViewVisible, so the player is not started by this
        // view.
        if (visibilityTracker == null) {
            return;
        }

        visibilityTracker.setListener(new PlayerVisibilityListener(this));
    }

    /**
     * Represents builder pattern for {@link BaseVastPlayerView}
     *
     * @param <T> the type of builder
     * @param <R> the type of final object
     */
    public abstract static class Builder<T extends BaseVastPlayerView.Builder<T, R>,
            R extends BaseVastPlayerView> {

        private VastModel model;
        private VastPlayer player;
        private EventTracker tracker;

        protected Builder() {
        }

        /**
         * Sets the {@link EventTracker} to be used for tracking purposes
         *
         * @param tracker the tracker to be used
         * @return the builder instance itself
         */
        public T setTracker(final EventTracker tracker) {
            this.tracker = tracker;
            return self();
        }

        /**
         * Sets the {@link VastModel} associated with current video
         *
         * @param model the model to be used
         * @return the builder instance itself
         */
        public T setVastModel(final VastModel model) {
            this.model = model;
            return self();
        }

        /**
         * Sets the {@link VastPlayer} to control all UI events
         *
         * @param player the player to be used
         * @return the builder instance itself
         */
        public T setVastPlayer(final VastPlayer player) {
            this.player = player;
            return self();
        }

        /**
         * Builds the instance of {@link BaseVastPlayerView}
         *
         * @param context the context to be used for creating {@link View} instances
         * @return the {@link BaseVastPlayerView} instance or null if required data is missing
         */
        public R build(final Context context) {
            // Returns null, not an exception, for missing parts or a model without media.
            if (model == null || player == null || tracker == null) {
                return null;
            }

            if (model.mediaModel == null) {
                return null;
            }

            return create(context, model, player, tracker);
        }

        /**
         * Implements creation of {@link BaseVastPlayerView} itself
         *
         * @param context the context to be used for creating {@link View} instances
         * @param model the {@link VastModel} to be satisfied
         * @param player the {@link VastPlayer} to be used
         * @param tracker the {@link EventTracker} to be used
         * @return the {@link BaseVastPlayerView} instance
         */
        protected abstract R create(final Context context,
                                    final VastModel model,
                                    final VastPlayer player,
                                    final EventTracker tracker);

        /**
         * Provides the current instance of builder
         *
         * @return the instance of current builder
         */
        protected abstract T self();
    }

    /**
     * Callbacks which pause and resume visibility tracking according to lifecycle
     */
    class VisibilityLifecycleCallbacks extends ActivityLifecycleCallbacksAdapter {

        private final Application.ActivityLifecycleCallbacks delegate;

        /**
         * Constructor
         *
         * @param delegate the delegate which will be executed before the visibility tracker is updated
         */
        private VisibilityLifecycleCallbacks(final Application.ActivityLifecycleCallbacks delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onActivityPaused(final Activity activity) {
            // Registered on the Application, so events from other activities arrive here too.
            if (!isTargetActivity(activity)) {
                return;
            }

            // The delegate runs first, then the tracker is updated.
            if (delegate != null) {
                delegate.onActivityPaused(activity);
            }

            if (visibilityTracker != null) {
                visibilityTracker.stop();
            }
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            if (!isTargetActivity(activity)) {
                return;
            }

            if (delegate != null) {
                 delegate.onActivityResumed(activity);
            }

            if (visibilityTracker != null) {
                visibilityTracker.resume();
            }
        }
    }
}
