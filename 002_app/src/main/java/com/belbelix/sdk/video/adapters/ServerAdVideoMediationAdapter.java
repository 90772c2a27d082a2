/*
 * Connects video ads to server-driven mediation. initBelbelixAdapter turns a show command into a
 * VideoAdAdapter built from the stored activity, close-button flag, mediation listener and the
 * command's VAST and callbacks. showAd then forwards to that inherited adapter once one exists.
 */
package com.belbelix.sdk.video.adapters;

import android.app.Activity;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.belbelix.sdk.adapters.ServerAdMediationAdapter;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.network.GetAdLoadable;
import com.belbelix.sdk.video.mediation.VideoMediationAdapter;
import com.belbelix.sdk.video.mediation.VideoMediationListener;

@Keep
public class ServerAdVideoMediationAdapter extends ServerAdMediationAdapter<VideoMediationListener, VideoAdAdapter>
        implements VideoMediationAdapter {

    @NonNull
    private final Activity activity;
    /**
     * Passed unchanged into every VideoAdAdapter this instance builds.
     */
    private final boolean closeButtonEnabled;

    public ServerAdVideoMediationAdapter(@NonNull Activity activity,
                                         @NonNull GetServerAdCommand getServerAdCommand,
                                         boolean closeButtonEnabled,
                                         @NonNull final GetAdLoadable getAdLoadable,
                                         @NonNull VideoMediationListener videoMediationListener) {
        super(activity, getServerAdCommand, getAdLoadable, videoMediationListener);

        this.activity = activity;
        this.closeButtonEnabled = closeButtonEnabled;
    }

    @CallSuper
    @UiThread
    @Override
    public void showAd() {
        // Until an adapter has been created, calling showAd does nothing and raises no error.
        if (adapter != null) {
            adapter.showAd();
        }
    }

    @Override
    protected VideoAdAdapter initBelbelixAdapter(@NonNull ShowAdCommand cmd)
            throws InvalidConfigurationException {
        // An InvalidConfigurationException thrown while building the adapter propagates to the
        // caller instead of being handled here.
        return new VideoAdAdapter(activity, cmd.getVast(), closeButtonEnabled,
                mediationListener, cmd.getCallbacks());
    }
}
