/*
 * Shows native-ad media by switching between a hidden fallback image and an attached VAST player
 * view as playback events arrive. Package callers attach the player with setVastPlayerView and a
 * forwarding listener with setListener. The player reports back through
 * NativeAdVastPlayerViewListener: onStarted shows the player and forwards the event, onError falls
 * back to the image or hides the layout, and release detaches both.
 */
package com.belbelix.sdk.nativead.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelix.sdk.nativead.internal.video.NativeVastPlayerViewListener;
import com.belbelix.sdk.nativead.listeners.NativeAdVastPlayerViewListener;
import com.belbelix.sdk.nativead.vast.NativeVastPlayerView;

public class MediaLayout extends RelativeLayout implements NativeAdVastPlayerViewListener {

    public static final class Bindings {
        @Nullable
        NativeVastPlayerViewListener listener;
        @Nullable
        NativeVastPlayerView.NativeVastPlayerBuilder playerListener;
    }

    @NonNull
    final ImageView imageView;
    @Nullable
    private NativeVastPlayerViewListener listener;
    @Nullable
    private NativeVastPlayerView vastPlayerView;

    /**
     * The byte argument is ignored; this package-visible constructor only delegates to the private
     * one.
     */
    MediaLayout(Context context, byte ignored) {
        this(context);
    }

    private MediaLayout(@NonNull Context context) {
        super(context);

        // The image fills the parent and is centred, so it covers the whole media area; it starts
        // GONE until onError chooses to show it.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setVisibility(GONE);

        addView(imageView);
    }

    void setListener(@Nullable NativeVastPlayerViewListener listener) {
        this.listener = listener;
    }

    void setVastPlayerView(@Nullable NativeVastPlayerView vastPlayerView) {
        this.vastPlayerView = vastPlayerView;
    }

    /**
     * Drops the forwarding listener, then clears the player and removes its listener, so later
     * player events no longer reach this layout or its caller.
     */
    final void release() {
        listener = null;

        if (vastPlayerView != null) {
            vastPlayerView.clear();
            vastPlayerView.setListener(null);
        }
    }

    @Override
    public void onError() {
        // Runs through post so the visibility change happens on the UI thread; if the image has a
        // drawable it replaces the player, otherwise the whole layout is hidden.
        post(new Runnable() {
            @Override
            public final void run() {
                if (imageView.getDrawable() == null) {
                    setVisibility(GONE);
                } else {
                    imageView.setVisibility(VISIBLE);

                    if (vastPlayerView != null) {
                        vastPlayerView.setVisibility(GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onStarted() {
        setVisibility(VISIBLE);
        imageView.setVisibility(GONE);

        if (vastPlayerView != null) {
            vastPlayerView.setVisibility(VISIBLE);
        }

        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onClick() {
        // noop
    }

    @Override
    public void onCompleted() {
        if (listener != null) {
            listener.onCompleted();
        }
    }
}
