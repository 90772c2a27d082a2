/*
 * Builds the on-screen player for a parsed VAST model. It picks either a web-view VPAID player or
 * a plain VAST player. The two chained setters store optional sub-factories, and
 * createVideoPlayerView uses their presence to choose a path. The VPAID path runs only when the
 * media file declares the VPAID api framework and a VPAID factory is set. Otherwise the VAST path
 * runs if a VAST factory is set. When neither applies, or the VPAID setup lacks what it needs, the
 * method returns null.
 */
package com.belbelix.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.utils.ContextUtils;
import com.belbelix.sdk.vast.PlayerViewFactory;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.VideoPlayerViewProxy;
import com.belbelix.sdk.vast.player.tracking.EventTracker;
import com.belbelix.sdk.vast.util.VASTLog;
import com.belbelix.sdk.video.vast.VastPlayerView;
import com.belbelix.sdk.video.vast.VastPlayerViewFactory;
import com.belbelix.sdk.video.vpaid.VpaidPlayerViewFactory;
import com.belbelix.sdk.vpaid.VpaidEventTrackerWrapper;
import com.belbelix.sdk.vpaid.VpaidJavascriptInterface;
import com.belbelix.sdk.vpaid.player.TimeoutHandler;
import com.belbelix.sdk.vpaid.player.VpaidInterfaceTimeoutController;
import com.belbelix.sdk.vpaid.player.VpaidPlayer;
import com.belbelix.sdk.vpaid.player.VpaidPlayerStateValidator;
import com.belbelix.sdk.vpaid.ui.SimpleActivityCallbacks;
import com.belbelix.sdk.vpaid.ui.VpaidPlayerView;
import com.belbelix.sdk.vpaid.ui.VpaidWebView;
import com.belbelix.sdk.vpaid.ui.VpaidWebViewClient;

@Keep
public class VideoAdPlayerViewFactory implements PlayerViewFactory {

    @Nullable
    private VpaidPlayerViewFactory vpaidFactory;

    @Nullable
    private VastPlayerViewFactory vastFactory;

    /**
     * The match is exact and case-sensitive, so an apiFramework of "vpaid" is not treated as
     * VPAID. A model without a media model is never VPAID.
     */
    private static boolean isVpaid(@NonNull VastModel vastModel) {
        return vastModel.mediaModel != null &&
                "VPAID".equals(vastModel.mediaModel.apiFramework);
    }

    @NonNull
    public VideoAdPlayerViewFactory setPlayerViewFactory(@Nullable final VpaidPlayerViewFactory vpaidFactory) {
        this.vpaidFactory = vpaidFactory;
        return this;
    }

    @NonNull
    public VideoAdPlayerViewFactory setPlayerViewFactory(@Nullable final VastPlayerViewFactory vastFactory) {
        this.vastFactory = vastFactory;
        return this;
    }

    @Nullable
    @Override
    public VideoPlayerViewProxy createVideoPlayerView(@NonNull final Context context,
                                                      @NonNull final VastModel vastModel,
                                                      final boolean closeButtonEnabled) {
        // A VPAID model still falls through to the VAST branch when no VPAID factory is set.
        if (isVpaid(vastModel) && vpaidFactory != null) {
            VastMediaModel mediaModel = vastModel.mediaModel;
            if (mediaModel == null) {
                VASTLog.e("Unable to create VpaidVastPlayerView. Missing VPAID MediaFile.");
                return null;
            }

            Activity activity = null;
            EventTracker tracker = EventTracker.buildDefault(vastModel);

            // Both players need an event tracker; without one the caller gets null and no web view
            // is created.
            if (tracker == null) {
                return null;
            }

            TimeoutHandler handler = new TimeoutHandler(Looper.getMainLooper());
            // The interface timeout controller gets a 10000L value and a handler bound to the main
            // looper, and it is handed to the web view builder below.
            VpaidInterfaceTimeoutController controller = new VpaidInterfaceTimeoutController(handler, 10000L);

            VpaidWebView webView = new VpaidWebView.Builder()
                    .setWebViewClient(new VpaidWebViewClient())
                    .setWebChromeClient(new WebChromeClient())
                    .setTimeoutController(controller)
                    .build(context);

            VpaidJavascriptInterface vpaidJavascriptInterface = new VpaidJavascriptInterface();
            // The click-through URL prefers the media file's video URL, then the companion ad's
            // URL, else null; empty strings count as missing. For example, a media URL of "" and a
            // companion URL "c" yield "c".
            VpaidPlayer.Builder playerBuilder = new VpaidPlayer.Builder()
                    .setVpaidPlayerHtml(VpaidPlayerViewFactory.createHtml(context, mediaModel))
                    .setVpaidWebView(webView)
                    .setStateValidator(new VpaidPlayerStateValidator())
                    .setClickThroughUrl(vastModel.mediaModel != null && !TextUtils.isEmpty(vastModel.mediaModel.videoClickThroughUrl) ? vastModel.mediaModel.videoClickThroughUrl :
                            (vastModel.companionAdModel != null && !TextUtils.isEmpty(vastModel.companionAdModel.clickThroughUrl) ? vastModel.companionAdModel.clickThroughUrl : null));

            VpaidPlayer vpaidPlayer = playerBuilder.build();

                // The spinner uses an SDK drawable and is passed to the player view to show while
                // the VPAID creative loads.
                ProgressBar progressBar = new ProgressBar(context);
                progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.avo_video_circular_progress_drawable));

            // The context may not be an activity. Lifecycle callbacks are attached only when
            // ContextUtils resolves one; otherwise null is passed.
            Activity avoActivity = ContextUtils.getActivity(context);
            if (avoActivity != null) {
                activity = avoActivity;
            }

            return new VpaidPlayerView.Builder()
                    .setVpaidJavascriptInterface(vpaidJavascriptInterface)
                    .setVastModel(vastModel)
                    .setEventTracker(new VpaidEventTrackerWrapper(tracker))
                    .setVpaidPlayer(vpaidPlayer)
                    .setProgressBar(progressBar)
                    .setLifecycleCallbacks(activity != null ? new SimpleActivityCallbacks(activity) : null)
                    .build(context);
        } else if (vastFactory != null) {
            // The builder setters return a base builder type, hence the casts back to
            // VastPlayerView.Builder. closeButtonEnabled is applied only on this VAST path; the
            // VPAID path does not read it.
            VastPlayerView.Builder builder = (VastPlayerView.Builder) ((VastPlayerView.Builder) new VastPlayerView.Builder()
                    .setVastPlayer(VastPlayer.buildDefault(context)))
                    .setTracker(EventTracker.buildDefault(vastModel));
            builder.closeButtonEnabled = closeButtonEnabled;
            return (VideoPlayerViewProxy) ((VastPlayerView.Builder) builder.setVastModel(vastModel))
                    .build(context);
        }
        return null;
    }
}
