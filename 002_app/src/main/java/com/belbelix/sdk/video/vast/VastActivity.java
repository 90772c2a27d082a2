/*
 * Full-screen activity that plays one VAST or VPAID ad. start subscribes an EventForwarder to
 * VastEventReceiver, then launches the activity with the model and closable flag as intent extras.
 * onCreate rebuilds the player through VideoAdPlayerViewFactory with both sub-factories and
 * finishes at once if no view can be built. onDestroy clears the view and unsubscribes, so the
 * subscription lasts from start until destruction. A back press reports closed before the activity
 * finishes.
 */
package com.belbelix.sdk.video.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.video.vpaid.VpaidPlayerViewFactory;
import com.belbelix.sdk.vast.VideoAdPlayerViewListener;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastEventReceiver;
import com.belbelix.sdk.vast.player.VideoPlayerViewProxy;
import com.belbelix.sdk.vast.util.VASTLog;
import com.belbelix.sdk.video.VideoAdPlayerViewFactory;

public class VastActivity extends Activity {

    @NonNull
    private final VideoAdPlayerViewListener listener = new ActivityPlayerListener(this);

    @Nullable
    private VideoPlayerViewProxy playerView;

    public static void start(@NonNull final Context context,
                             @NonNull final VastModel vastModel,
                             boolean closeButtonEnabled,
                             @NonNull final VastEventListener eventListener) {
        // The subscription happens before the activity launches, so the forwarder is registered
        // before the player exists.
        VastEventReceiver.subscribe(new EventForwarder(eventListener));

        // These extra keys must match the ones read in onCreate.
        Intent intent = new Intent(context, VastActivity.class)
                .putExtra("vastModel", vastModel)
                .putExtra("closable", closeButtonEnabled);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        VastModel model = intent.getParcelableExtra("vastModel");

        playerView = new VideoAdPlayerViewFactory()
                .setPlayerViewFactory(new VastPlayerViewFactory())
                .setPlayerViewFactory(new VpaidPlayerViewFactory())
                .createVideoPlayerView(this, model,
                        intent.getBooleanExtra("closable", true));

        // A null view means neither path applied or the VPAID setup failed; finishing avoids
        // showing an empty activity.
        if (playerView == null) {
            VASTLog.e("Failed to build a view to show vast. Finishing activity");
            finish();
            return;
        }
        playerView.setListener(listener);
        setContentView(playerView.getPlayerView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // playerView is still null when onCreate finished early.
        if (playerView != null) {
            playerView.clear();
        }
        // unsubscribe takes no argument, so it drops whatever callback is currently registered.
        VastEventReceiver.unsubscribe();
    }

    @Override
    public void onBackPressed() {
        // closed is reported before super.onBackPressed finishes the activity.
        VastEventReceiver.sendClosed(this);
        super.onBackPressed();
    }

    /**
     * Relays each receiver callback one-to-one onto the public VastEventListener.
     */
    static final class EventForwarder implements VastEventReceiver.Callback {

        @NonNull
        private final VastEventListener listener;

        private EventForwarder(@NonNull VastEventListener listener) {
            this.listener = listener;
        }

        @Override
        public final void clicked() {
            listener.clicked();
        }

        @Override
        public final void completed() {
            listener.completed();
        }

        @Override
        public final void started() {
            listener.started();
        }

        @Override
        public final void closed() {
            listener.closed();
        }

        @Override
        public final void error() {
            listener.error();
        }
    }

    static final class ActivityPlayerListener implements VideoAdPlayerViewListener {

        private final Activity activity;

        ActivityPlayerListener(@NonNull Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Callbacks a caller passes to start; each one receives the matching receiver event through
     * EventForwarder.
     */
    public interface VastEventListener {

        void clicked();

        void started();

        void completed();

        void closed();

        void error();
    }
}
