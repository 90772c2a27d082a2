/*
 * Hosts a fullscreen copy of an inline VAST player. The inline view stores the ad model in the
 * shared VastSessionHolder and calls start, which subscribes a callback to VastEventReceiver and
 * launches this activity with the current position and volume as extras. onCreate builds a new
 * player view from the stored model and those extras. The view's click, error, completion and
 * start events go out through VastEventReceiver, and the subscribed callback passes them on to the
 * originating listener. onDestroy releases the view and, unless the activity is being recreated
 * for a configuration change, clears the session and unsubscribes.
 */
package com.belbelix.sdk.nativead.vast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.nativead.listeners.NativeAdVastPlayerViewListener;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastEventReceiver;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.tracking.EventTracker;

/**
 * Fullscreen activity that is used to display fullscreen VAST ({@link NativeVastPlayerView})
 */
public class FullscreenActivity extends Activity implements NativeAdVastPlayerViewListener {

    /**
     * Intent extra key for the playback position in milliseconds to resume from; onCreate reads it
     * back with a default of 0.
     */
    private static final String EXTRA_POSITION_MILLIS =
            "com.belbelix.sdk.nativead.vast.extra.POSITION_MILLIS";

    /**
     * Intent extra key for the volume to apply; onCreate reads it back with a default of 0, so a
     * missing extra starts the video muted.
     */
    private static final String EXTRA_VOLUME =
            "com.belbelix.sdk.nativead.vast.extra.VOLUME";

    /**
     * Starts the hosting {@link Activity} for the fullscreen view
     *
     * @param activity      the {@link Activity} from where the start happening
     * @param positionMillis the current playing position
     * @param volume        the current playing volume
     * @param listener      the events' listener
     */
    static void start(@NonNull Activity activity,
                      long positionMillis,
                      float volume,
                      @NonNull VastViewListener listener) {
        // The subscription is made before the activity is launched, so the callback is already in
        // place when the new activity's player sends its first event.
        VastEventReceiver.subscribe(new EventCallback(listener));

        // FLAG_ACTIVITY_SINGLE_TOP stops a second instance being stacked when this activity is
        // already on top of the task.
        activity.startActivity(new Intent(activity, FullscreenActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_POSITION_MILLIS, positionMillis)
                .putExtra(EXTRA_VOLUME, volume));
    }

    @Nullable
    private NativeVastPlayerView playerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must set the session before calling start; without it there is no model to
        // play, and the activity sets no content view.
        final VastSessionHolder.FullscreenSession session =
                VastSessionHolder.getInstance().fullscreenSession;
        if (session == null) {
            return;
        }

        final VastModel vastModel = session.vastModel;
        final Intent intent = getIntent();
        final NativeVastPlayerView.NativeVastPlayerBuilder playerBuilder =
                (NativeVastPlayerView.NativeVastPlayerBuilder) new NativeVastPlayerView.NativeVastPlayerBuilder()
                        .setVastPlayer(VastPlayer.buildDefault(this))
                        .setTracker(EventTracker.buildDefault(vastModel))
                        .setVastModel(vastModel);
        // The view applies this position and volume when the player reaches Prepared, so opening
        // at 12500 ms with volume 1 resumes at 12.5 s with sound on.
        playerBuilder.state = new VideoState(
                intent.getLongExtra(EXTRA_POSITION_MILLIS, 0),
                intent.getFloatExtra(EXTRA_VOLUME, 0)
        );
        // build may return null, in which case no listener or content view is set.
        playerView = (NativeVastPlayerView) playerBuilder.build(this);
        if (playerView != null) {
            playerView.setListener(this);
            setContentView(playerView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared so the view cannot call back into this destroyed activity.
        if (playerView != null) {
            playerView.clear();
            playerView.setListener(null);
        }

        // On a configuration change such as rotation, the session and subscription are kept so the
        // recreated activity can rebuild its view from the same model and still deliver events.
        if (isChangingConfigurations()) {
            return;
        }

        VastSessionHolder.getInstance().fullscreenSession = null;
        VastEventReceiver.unsubscribe();
    }

    /**
     * Each of these listener methods forwards an event from the player view through
     * VastEventReceiver, using this activity as the context.
     */
    @Override
    public void onClick() {
        VastEventReceiver.sendClicked(this);
    }

    @Override
    public void onError() {
        VastEventReceiver.sendError(this);
    }

    @Override
    public void onCompleted() {
        VastEventReceiver.sendCompleted(this);
    }

    @Override
    public void onStarted() {
        VastEventReceiver.sendStarted(this);
    }

    /**
     * Adapts receiver callbacks to the VastViewListener passed to start; closed has no listener
     * counterpart and is ignored.
     */
    static final class EventCallback implements VastEventReceiver.Callback {

        @NonNull
        private final VastViewListener listener;

        private EventCallback(@NonNull VastViewListener listener) {
            this.listener = listener;
        }

        @Override
        public final void clicked() {
            this.listener.onClick();
        }

        @Override
        public final void closed() {
            // empty
        }

        @Override
        public final void completed() {
            this.listener.onCompleted();
        }

        @Override
        public final void started() {
            this.listener.onStarted();
        }

        @Override
        public final void error() {
            this.listener.onError();
        }
    }
}
