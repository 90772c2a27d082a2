package com.belbelix.sdk.video;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.UiThread;

import com.belbelix.sdk.video.listeners.VideoAdCallback;

/**
 * Video ad pool.
 * Use this pool to load {@link VideoAd} instances.
 */
public class VideoAdPool {

    /**
     * One registry for the whole process, shared by every load call.
     */
    @NonNull
    private static final VideoAdRegistry cache = new VideoAdRegistry(VideoAdCache.getDefault());

    /** Private constructor */
    private VideoAdPool() {
        // no-op
    }

    /**
     * Loads an {@code VideoAd}
     *
     * @param activity activity the video ad is being shown from
     * @param placementKey placement key for this video ad
     * @param autoLoadEnabled indicates if auto load will be enabled for the video ad
     * @param callback listener object implementation to receive callbacks of related to video ad events
     * @return a {@code VideoAd} instance
     */
    @NonNull
    @RequiresPermission(android.Manifest.permission.INTERNET)
    @UiThread
    public static VideoAd load(@NonNull final Activity activity,
                               @NonNull final String placementKey,
                               final boolean autoLoadEnabled,
                               @Nullable final VideoAdCallback callback) {
        // An ad already registered for this placement key is reused; a new one is built and
        // registered only when none comes back.
        VideoAd videoAd = (VideoAd) cache.get(placementKey, new VideoAdFactory(activity, autoLoadEnabled));
        if (videoAd == null) {
            final VideoAdLoader adLoader = new VideoAdLoader(activity, placementKey, autoLoadEnabled, callback);
            final VideoAdImpl newAd = new VideoAdImpl(adLoader, cache);
            videoAd = newAd;
            cache.add(newAd);
        }
        // Both reused and new ads get this call's callback, and every load triggers a reload.
        videoAd.setCallback(callback);
        videoAd.reloadAd();
        return videoAd;
    }
}
