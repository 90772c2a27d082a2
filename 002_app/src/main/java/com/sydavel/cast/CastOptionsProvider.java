/*
 * Supplies the Cast framework's options. The receiver application id comes from a string resource,
 * sessions are resumed and reconnected automatically, and both the media notification and the
 * expanded controller open MediaPlayerCasting. No extra session providers are offered.
 */
package com.sydavel.cast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.sydavel.android.R;
import com.sydavel.videoplayers.MediaPlayerCasting;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    public CastOptionsProvider() {
    }

    @NonNull
    @Override
    public CastOptions getCastOptions(Context context) {
        // The notification and the expanded controller both name MediaPlayerCasting, so tapping
        // the notification and opening full controls lead to the same activity.
        final NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(MediaPlayerCasting.class.getName())
                .build();
        final CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(MediaPlayerCasting.class.getName())
                .build();

        // The list stays empty, so no custom message namespaces are declared to the receiver.
        List<String> buttonActions = new ArrayList<>();

        LaunchOptions launchOptions = new LaunchOptions();

        // Resuming the saved session and the reconnection service let a cast session survive app
        // restarts and short network drops.
        return new CastOptions.Builder()
                .setResumeSavedSession(true)
                .setEnableReconnectionService(true)
                .setLaunchOptions(launchOptions)
                .setReceiverApplicationId(context.getString(R.string.casting_id))
                .setCastMediaOptions(mediaOptions)
                .setSupportedNamespaces(buttonActions)
                .build();
    }

    @Nullable
    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null means only the default Cast session provider is used.
        return null;
    }
}
