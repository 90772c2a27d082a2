/*
 * Plays a native ad's video inside a custom `ViewGroup` that stacks three children: a
 * `TextureView` for the video, a dimmed placeholder image and the player controls. Each child is
 * sized and placed by the alignment in its `MediaLayoutParams`. Playback follows visibility: while
 * attached, the view is tracked, and crossing the threshold with autoplay on shows the controls
 * and plays, while dropping below it hides them and pauses. A play request made before the player
 * is READY is kept in `pendingPlay` and carried out in `onPlayerReady`. The video source arrives
 * through the cache callbacks, as the local file when caching succeeds or the remote URL when it
 * fails.
 */
package com.bribetra.sdk.nativead.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import unnamed.AdEvent;
import unnamed.AdSettings;
import unnamed.CachedResource;
import unnamed.ErrorCategory;
import unnamed.ErrorReporter;
import unnamed.EventTracker2;
import unnamed.Log;
import unnamed.MediaPlayer2;
import unnamed.NativeAd;
import unnamed.NativeAdOptions;
import unnamed.PlaceholderDrawable;
import unnamed.Player;
import unnamed.PlayerConfig;
import unnamed.PlayerControls;
import unnamed.PlayerError;
import unnamed.PlayerState;
import unnamed.ResourceCache;
import unnamed.SettingsManager;
import unnamed.VisibilityTracker;

/**
 * Uses our Player.
 */
public final class NativeAdVideoMediaView extends ViewGroup implements View.OnClickListener, Player.PlayerListener, VisibilityTracker.VisibilityListener, CachedResource.CachedResourceListener {

    /**
     * Must be set before player or cache callbacks arrive, since these read its event dispatcher,
     * video URL and identifier without null checks.
     */
    public NativeAd ad;
    public CachedResource cachedResource;

    public MediaPlayer2 player = null;
    private PlayerControls controls = null;

    public ResourceCache cache = null;
    public EventTracker2 tracker = null;

    private VisibilityTracker visibilityTracker = null;

    private View videoView = null;
    private View placeholderView = null;
    private View controlsView = null;
    private AdSettings settings = null;
    public NativeAdOptions options = null;

    /**
     * Toggled by taps, and drives whether a tap shows or hides the controls.
     */
    private boolean controlsShown = false;
    /**
     * Set when playback is requested before the player is READY or PLAYING. It is consumed by
     * `onPlayerReady` and cleared by `hideControls`, so a stale request cannot start playback.
     */
    private boolean pendingPlay = false;
    /**
     * Minimum height in pixels. It sets the fallback container size in `onMeasure`.
     */
    private int minSize;
    // 16:9
    private double aspectRatio = 1.7777777777777777;
    // the current video ratio
    private double currentRatio = 0;

    public NativeAdVideoMediaView(Context context, NativeAdOptions options) {
        super(context);

        try {
            this.settings = SettingsManager.getInstance().getSettings(true, true);
            this.options = options;
            // Converts dp to pixels using the display density and truncates by casting, e.g. 90 dp
            // at density 2.0 gives 180 px.
            this.minSize = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    options.minHeightDp,
                    context.getResources().getDisplayMetrics());
            this.cache = ResourceCache.getInstance();
            this.tracker = EventTracker2.getInstance();
            this.visibilityTracker = VisibilityTracker.getInstance(context);

            this.player = new MediaPlayer2(this.getContext(), new PlayerConfig());
            this.player.setListener(this);
            this.controls = new PlayerControls(context, this.player);
            // `controlsEnabled` is unboxed, so a null value throws here, and the catch then leaves
            // the view without any children.
            this.controls.setOptions(this.options.controlsEnabled.booleanValue(), true);

            // video
            final TextureView textureView = new TextureView(context);
            textureView.setLayoutParams(new MediaLayoutParams(MediaLayoutParams.Alignment.CENTER));
            // Children are added as video, placeholder, then controls. Later children draw on top,
            // so the placeholder covers the video and the controls sit above both.
            this.addView(textureView);
            this.player.setTextureView(textureView);
            this.videoView = textureView;

            // placeholder
            this.placeholderView = new ImageView(context);
            ((ImageView) this.placeholderView).setImageDrawable(new PlaceholderDrawable(context));
            ((ImageView) this.placeholderView).setScaleType(ImageView.ScaleType.FIT_XY);
            this.placeholderView.setLayoutParams(new MediaLayoutParams(MediaLayoutParams.Alignment.FILL));
            // Integer arithmetic gives alpha 510 / 3 = 170, about two-thirds opaque black.
            this.placeholderView.setBackgroundColor(Color.argb(255 * 2 / 3, 0, 0, 0));
            this.addView(this.placeholderView);

            // controls
            this.controlsView = this.controls.getView();
            this.controlsView.setLayoutParams(new MediaLayoutParams(MediaLayoutParams.Alignment.END));
            // The controls stay hidden until `showControls` runs.
            this.controlsView.setVisibility(View.GONE);
            this.addView(this.controlsView);

            this.setBackgroundColor(Color.BLACK);
            // Taps anywhere on the container reach `onClick` and toggle playback.
            this.setClickable(true);
            this.setOnClickListener(this);
        } catch (Throwable e) {
            Log.error("NativeAdVideoMediaView.init", e);
            ErrorReporter.report("NativeAdVideoMediaView.init", ErrorCategory.NATIVE, e);
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Registration here and the untracking in `onDetachedFromWindow` happen in reverse
            // order. The player is attached and detached with the window, matching the view's
            // lifetime.
            this.visibilityTracker.addListener(this);
            this.visibilityTracker.track(this, this.options.visibilityThreshold);
            this.player.attach(this.getContext());
        } catch (Throwable e) {
            Log.error("NativeAdVideoMediaView.onAttachedToWindow", e);
            ErrorReporter.report("NativeAdVideoMediaView.onAttachedToWindow", e);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            this.visibilityTracker.untrack(this);
            this.visibilityTracker.removeListener(this);
            this.player.detach();
        } catch (Throwable e) {
            Log.error("NativeAdVideoMediaView.onDetachedFromWindow", e);
            ErrorReporter.report("NativeAdVideoMediaView.onDetachedFromWindow", e);
        }
    }

    @Override
    public final void onVisibilityChanged(View v, boolean goneOrVisible) {
        // The tracker is a shared instance that notifies every listener, so only events for this
        // view are handled. When the view becomes visible without autoplay, nothing happens until
        // a tap.
        if (v == this) {
            try {
                if (this.options.autoPlay && goneOrVisible)
                    this.showControls();
                else if (!goneOrVisible)
                    this.hideControls();
            } catch (Throwable e) {
                Log.error("NativeAdVideoMediaView.onVisibilityChanged", e);
                ErrorReporter.report("NativeAdVideoMediaView.onVisibilityChanged", e);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        try {
            if (this.controlsShown)
                this.hideControls();
            else
                this.showControls();
        } catch (Throwable e) {
            Log.error("NativeAdVideoMediaView.onClick", e);
            ErrorReporter.report("NativeAdVideoMediaView.onClick", e);
        }
    }

    private void showControls() {
        // Below the visibility threshold the request is dropped entirely, so a tap on a mostly
        // off-screen view leaves controls and playback unchanged.
        if (!VisibilityTracker.isVisible(this, this.options.visibilityThreshold))
            return;

        this.controlsShown = true;
        this.placeholderView.setVisibility(View.GONE);
        this.controlsView.setVisibility(View.VISIBLE);
        // Plays at once if the player can play; otherwise the request is remembered until
        // `onPlayerReady`.
        if (this.player.getState() == PlayerState.READY || this.player.getState() == PlayerState.PLAYING) {
            this.player.play();
            this.pendingPlay = false;
        } else
            this.pendingPlay = true;
    }

    private void hideControls() {
        this.controlsShown = false;
        this.placeholderView.setVisibility(View.VISIBLE);
        this.controlsView.setVisibility(View.GONE);
        // Pauses only a player that can play. Otherwise any pending request is cancelled, so a
        // later `onPlayerReady` won't start hidden playback.
        if (this.player.getState() == PlayerState.READY || this.player.getState() == PlayerState.PLAYING) {
            this.player.pause();
        } else
            this.pendingPlay = false;
    }

    @Override
    public final void onPlayerReady(Player player) {
        try {
            // Computes the video's ratio, e.g. 1280x720 gives about 1.778. The 0.001 tolerance
            // avoids relayouts from rounding noise. Because `currentRatio` starts at 0, the first
            // ready video with a positive ratio always triggers a layout, which resizes the CENTER
            // child.
            final double newRatio = (double) player.getVideoWidth() / (double) player.getVideoHeight();
            if (newRatio < (this.currentRatio - 0.001) || newRatio > (this.currentRatio + 0.001)) {
                this.currentRatio = newRatio;
                this.requestLayout();
            }

            // Honors a play request made while the player was still preparing.
            if (this.pendingPlay)
                this.showControls();
            // Cleared even when no request was pending, so a ready player starts fresh.
            this.pendingPlay = false;
        } catch (Throwable e) {
            Log.error("NativeAdVideoMediaView.onPlayerReady", e);
            ErrorReporter.report("NativeAdVideoMediaView.onPlayerReady", e);
        }
    }

    @Override
    public final void onPlayerPlaying() {
        try {
            // Relays the playback start to the ad's listeners.
            this.ad.eventDispatcher.dispatch(new AdEvent(AdEvent.AdEventType.PLAYING));
        } catch (Throwable e) {
            Log.error("NativeAdVideoMediaView.onPlayerPlaying", e);
            ErrorReporter.report("NativeAdVideoMediaView.onPlayerPlaying", e);
        }
    }

    @Override
    public final void onPlayerCompleted(Player player) {
        try {
            this.ad.eventDispatcher.dispatch(new AdEvent(AdEvent.AdEventType.COMPLETED));
            // The placeholder returns over the last frame, and the player is told not to resume on
            // its own.
            this.hideControls();
            player.setPlayWhenReady(false);
        } catch (Throwable e) {
            Log.error("NativeAdVideoMediaView.onPlayerCompleted", e);
            ErrorReporter.report("NativeAdVideoMediaView.onPlayerCompleted", e);
        }
    }

    @Override
    public final void onPlayerError(Player player, PlayerError error) {
        // Reported only when the settings allow, tagged with the ad's video URL; the view's state
        // is left as it is.
        if (this.settings.reportPlayerErrors)
            ErrorReporter.reportPlayerError(error, Uri.parse(this.ad.getVideo().url), ErrorCategory.NATIVE);
    }

    @Override
    public final void onResourceCached(CachedResource resource) {
        try {
            this.cache.release(resource);
            final Uri uri = Uri.parse("file://" + resource.file.getAbsolutePath());
            (new Object[1])[0] = resource.file;
            this.player.setVideoUri(uri);
        } catch (Throwable e) {
            Log.error("NativeAdVideoMediaView.onResourceCached", e);
            ErrorReporter.report("NativeAdVideoMediaView.onResourceCached", ErrorCategory.NATIVE, e);
        }
    }

    @Override
    public final void onResourceCachingFailed(CachedResource resource) {
        try {
            (new Object[1])[0] = this.ad.getIdentifier();
            // Falls back to streaming the resource's original URL.
            this.loadVideo(resource);
        } catch (Throwable e) {
            Log.error("NativeAdVideoMediaView.onResourceCachingFailed", e);
            ErrorReporter.report("NativeAdVideoMediaView.onResourceCachingFailed", ErrorCategory.NATIVE, e);
        }
    }

    /**
     * Has no try block of its own, so parse or player exceptions propagate to the caller.
     */
    public final void loadVideo(CachedResource resource) {
        final Uri uri = Uri.parse(resource.url);
        (new Object[1])[0] = resource.url;
        this.player.setVideoUri(uri);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        /* final size calculation */
        int finalHeight;
        int finalWidth;

        // Sizes the container from the parent's constraints and `aspectRatio`. With both
        // dimensions unspecified and `minSize` 180, it is 320x180. With width given as 640, height
        // is max(180, 360) = 360.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                finalWidth = (int) ((double) this.minSize * this.aspectRatio);
                finalHeight = this.minSize;
            } else {
                finalWidth = widthSize;
                finalHeight = (int) Math.max(this.minSize, (double) finalWidth / this.aspectRatio);
            }
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Height is capped by the parent's limit, e.g. limit 100 and `minSize` 180 give height
            // 100 and width 177. When a width is given, height comes from the ratio as in the
            // unspecified case.
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                finalHeight = Math.min(this.minSize, heightSize);
                finalWidth = (int) ((double) finalHeight * this.aspectRatio);
            } else {
                finalWidth = widthSize;
                finalHeight = (int) Math.max(this.minSize, (double) finalWidth / this.aspectRatio);
            }
        } else { // heightMode == MeasureSpec.EXACTLY
            // Height is fixed; width follows the ratio and is capped by an AT_MOST limit, e.g.
            // height 360 and limit 500 give 640, capped to 500. Both EXACTLY uses the sizes as
            // given.
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                finalHeight = heightSize;
                finalWidth = (int) ((double) finalHeight * this.aspectRatio);
            } else if (widthMode == MeasureSpec.AT_MOST) {
                finalHeight = heightSize;
                finalWidth = (int) ((double) finalHeight * this.aspectRatio);
                finalWidth = Math.min(finalWidth, widthSize);
            } else {
                finalWidth = widthSize;
                finalHeight = heightSize;
            }
        }

        /* compose measure spec */
        final int finalWMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
        final int finalHMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);

        this.setMeasuredDimension(finalWMeasureSpec, finalHMeasureSpec);

        /* go through all child views for measure */
        for (int i = 0; i < this.getChildCount(); i++) {
            final View child = this.getChildAt(i);
            final MediaLayoutParams lp = (MediaLayoutParams) child.getLayoutParams();

            int childFinalWMeasureSpec = 0;
            int childFinalHMeasureSpec = 0;

            switch (lp.alignment) {
                case MediaLayoutParams.Alignment.END:
                    // The controls get AT_MOST specs, so they keep their own size within the
                    // container.
                    childFinalWMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.AT_MOST);
                    childFinalHMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.AT_MOST);
                    break;

                case MediaLayoutParams.Alignment.CENTER:
                    if (this.aspectRatio < 0.001) {
                        childFinalWMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
                        childFinalHMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
                    } else {
                        // Fits `currentRatio` inside the container: start at full width, and if
                        // the derived height is too tall, clamp height and derive width. E.g.
                        // 640x360 with a 4:3 video gives 480 > 360, so the child is 480x360.
                        int maxWidth = finalWidth;
                        int maxHeight = (int) Math.floor((double) maxWidth / this.currentRatio);
                        if (maxHeight > finalHeight) {
                            maxHeight = finalHeight;
                            maxWidth = (int) Math.floor((double) maxHeight * this.currentRatio);
                        }

                        childFinalWMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
                        childFinalHMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
                    }
                    break;

                case MediaLayoutParams.Alignment.FILL:
                    // The placeholder covers the whole container.
                    childFinalWMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
                    childFinalHMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
                    break;
            }

            child.measure(childFinalWMeasureSpec, childFinalHMeasureSpec);
        }
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in the container's own coordinates, so only its width and height
        // matter.
        final int finalWidth = r - l;
        final int finalHeight = b - t;

        for (int i = 0; i < this.getChildCount(); i++) {
            final View child = this.getChildAt(i);
            final MediaLayoutParams lp = (MediaLayoutParams) child.getLayoutParams();

            int childWidth;
            int childHeight;
            int childX;
            int childY;

            switch (lp.alignment) {
                case MediaLayoutParams.Alignment.END:
                    childWidth = child.getMeasuredWidth();
                    childHeight = child.getMeasuredHeight();
                    // Pins the controls to the bottom-right corner at their measured size.
                    childX = finalWidth - childWidth;
                    childY = finalHeight - childHeight;
                    child.layout(
                            childX,
                            childY,
                            childX + childWidth,
                            childY + childHeight);
                    break;

                case MediaLayoutParams.Alignment.CENTER:
                    childWidth = child.getMeasuredWidth();
                    childHeight = child.getMeasuredHeight();
                    // Floors half the margin and uses finalWidth - childX on the right. An odd leftover
                    // pixel goes to the child, e.g. 641 wide with a 360 child gives 361.
                    childX = (int) Math.floor(((double) (finalWidth - childWidth)) / 2.0);
                    // Vertical centering works the same way as the horizontal centering above it.
                    childY = (int) Math.floor(((double) (finalHeight - childHeight)) / 2.0);
                    child.layout(
                            childX,
                            childY,
                            finalWidth - childX,
                            finalHeight - childY);
                    break;

                case MediaLayoutParams.Alignment.FILL:
                    childWidth = finalWidth;
                    childHeight = finalHeight;
                    // Fills the whole container, regardless of the child's measured size.
                    child.layout(0, 0, childWidth, childHeight);
                    break;
            }
        }
    }

    /**
     * Layout params that carry only an alignment. The 0x0 size passed to super is not read by this
     * group, which sizes and places children from the alignment alone.
     */
    static final class MediaLayoutParams extends ViewGroup.LayoutParams {

        public int alignment;

        public MediaLayoutParams(int alignment) {
            super(0, 0);
            this.alignment = alignment;
        }

        /**
         * Constant-less enum used only to hold the int alignment values that the measure and
         * layout switches compare against; `all()` returns a copy, so callers cannot change `ALL`.
         */
        enum Alignment {
            ;
            public static final int CENTER = 1;
            public static final int FILL = 2;
            public static final int END = 3;
            private static final int[] ALL = {CENTER, FILL, END};

            public static int[] all() {
                return ALL.clone();
            }
        }

    }

}
