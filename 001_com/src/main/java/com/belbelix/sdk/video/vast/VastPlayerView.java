/*
 * Builds the on-screen VAST video ad player by stacking five children: a full-size video surface,
 * a centred spinner, an optional top-right icon, an optional full-size companion overlay and a
 * button panel. The proceed overloads receive player state changes (Loading, Prepared, Playing,
 * Paused, Completed, Error), and each one switches which children are visible. Taps from the
 * button panel, surface, icon and companion go to the shared VastPlayer for playback and to the
 * EventTracker for reporting. They are then passed up through the optional VastPlayerListener.
 * Activity pause and resume callbacks pause the player, and restart it only if the user had not
 * already paused it.
 */
package com.belbelix.sdk.video.vast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.player.VastPlayer;
import com.belbelix.sdk.vast.player.VastPlayerState;
import com.belbelix.sdk.vast.player.tracking.EventTracker;
import com.belbelix.sdk.vast.player.ui.ActivityLifecycleCallbacksAdapter;
import com.belbelix.sdk.vast.player.ui.BaseVastPlayerView;
import com.belbelix.sdk.vast.player.ui.FrameLayoutParams;
import com.belbelix.sdk.vast.player.ui.RelativeLayoutParams;
import com.belbelix.sdk.vast.util.VASTLog;
import com.belbelix.sdk.video.R;

/**
 * Implements every child's listener interface, so the view itself receives all clicks and progress
 * from its children and no separate listener objects are kept.
 */
@SuppressLint("ViewConstructor")
class VastPlayerView extends BaseVastPlayerView
    implements View.OnClickListener, ButtonPanelView.OnSkipListener,
               ButtonPanelView.OnCloseListener, ButtonPanelView.OnPauseListener,
               ButtonPanelView.OnReplayListener, CompanionView.CompanionListener, IconView.IconListener {

  /**
   * Handed to the VastPlayer in the constructor, so the player renders into this surface for the
   * view's whole life.
   */
  @NonNull
  private final SurfaceView surfaceView;

  @NonNull
  private final ProgressBar progressView;

  /**
   * Null when IconBuilder.build returns null; every use below is null-checked, so the player works
   * without an icon.
   */
  @Nullable
  private final IconView iconView;

  /**
   * Null when CompanionBuilder.build returns null; it is shown only on completion and hidden in
   * every other handled state.
   */
  @Nullable
  private final CompanionView companionView;

  @NonNull
  private final ButtonPanelView buttonPanel;

  /**
   * Stays null until setListener is called; while null, events are still tracked but nobody
   * upstream is told.
   */
  @Nullable
  private VastPlayerListener listener;

  /**
   * Children are added in drawing order, so each later child sits above the earlier ones and the
   * button panel stays clickable over the companion overlay.
   */
  VastPlayerView(@NonNull final Context context,
                 @NonNull final VastModel vastModel,
                 @NonNull final VastPlayer vastPlayer,
                 @NonNull final EventTracker eventTracker,
                 final boolean autoPlay) {
    super(context, vastModel, vastPlayer, eventTracker);

    surfaceView = new SurfaceView(context);
    surfaceView.setId(R.id.avo_video_vast_surface);
    vastPlayer.setSurfaceView(surfaceView);
    addView(surfaceView, new RelativeLayoutParams()
        .setHeight(FrameLayout.LayoutParams.MATCH_PARENT)
        .setWidth(FrameLayout.LayoutParams.MATCH_PARENT)
        .addRule(RelativeLayout.CENTER_IN_PARENT)
        .build());

    progressView = new ProgressBar(context);
    progressView.setId(R.id.avo_video_vast_progress_view);
    addView(progressView, new RelativeLayoutParams()
        .setWidth(FrameLayout.LayoutParams.WRAP_CONTENT)
        .setHeight(FrameLayout.LayoutParams.WRAP_CONTENT)
        .addRule(RelativeLayout.CENTER_IN_PARENT)
        .build());

    iconView = new IconView.IconBuilder()
        .setIconModel(vastModel.iconModel)
        .setListener(this)
        .build(context);

    if (iconView != null) {
      addView(iconView, new RelativeLayoutParams()
          .setWidth(iconView.getIconWidth())
          .setHeight(iconView.getIconHeight())
          .addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
          .addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
          .build());
      // The icon starts hidden; its own progress handling, fed by onVideoProgressChanged, decides
      // when it appears and reports that through onIconShown.
      iconView.hide();
    }

    companionView = new CompanionView.CompanionBuilder()
        .setCompanionAdModel(vastModel.companionAdModel)
        .setListener(this)
        .build(context);

    if (companionView != null) {
      addView(companionView, new RelativeLayoutParams()
          .setWidth(FrameLayout.LayoutParams.MATCH_PARENT)
          .setHeight(FrameLayout.LayoutParams.MATCH_PARENT)
          .build());

      // Hidden until the Completed state shows it.
      companionView.hide();
    }

    buttonPanel = new ButtonPanelView.ButtonPanelBuilder()
        .setMediaModel(vastModel.mediaModel)
        .setAutoPlay(autoPlay)
        .setOnSkipListener((ButtonPanelView.OnSkipListener) this)
        .setOnCloseListener((ButtonPanelView.OnCloseListener) this)
        .setOnPauseListener((ButtonPanelView.OnPauseListener) this)
        .setOnReplayListener((ButtonPanelView.OnReplayListener) this)
        .build(context);
    buttonPanel.setId(R.id.avo_video_vast_button_panel_view);
    addView(buttonPanel, new FrameLayoutParams()
        .setWidth(FrameLayout.LayoutParams.MATCH_PARENT)
        .setHeight(FrameLayout.LayoutParams.MATCH_PARENT)
        .setGravity(Gravity.BOTTOM)
        .build());
    // INVISIBLE rather than GONE, so the panel is still measured and laid out before its first
    // state is shown.
    buttonPanel.setVisibility(INVISIBLE);
  }

  public void setListener(final VastPlayerListener listener) {
    this.listener = listener;
  }

  @Override
  public void onVideoProgressChanged(final long currentPositionMs, final long durationMs) {
    super.onVideoProgressChanged(currentPositionMs, durationMs);

    if (iconView != null) {
      iconView.updateProgress(currentPositionMs);
    }
  }

  /**
   * Null or empty URLs are ignored. FLAG_ACTIVITY_NEW_TASK lets startActivity work when
   * getContext() is not an Activity. A missing handler is only logged, so the callers' click
   * tracking after this call still runs.
   */
  private void openUrl(@Nullable final String url) {
    if (!TextUtils.isEmpty(url)) {
      final Intent intent = new Intent(Intent.ACTION_VIEW)
          .setData(Uri.parse(url))
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try {
        getContext().startActivity(intent);
      } catch (final ActivityNotFoundException e) {
        VASTLog.e("Cannot open " + intent.toUri(0));
      }
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  /**
   * Companion and icon are destroyed here, and the fields are final, so a view that is detached
   * and then reattached keeps the destroyed instances.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (companionView != null) {
      companionView.destroy();
    }

    if (iconView != null) {
      iconView.destroy();
    }
  }

  @Nullable
  @Override
  protected Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
    return new LifecycleCallbacks();
  }

  @Override
  public void proceed(@NonNull final VastPlayerState.Loading loading) {
    surfaceView.setOnClickListener(null);

    progressView.setVisibility(VISIBLE);

    buttonPanel.showLoadingState();

    if (iconView != null) {
      iconView.hide();
    }

    if (companionView != null) {
      companionView.hide();
    }
  }

  @Override
  public void proceed(@NonNull final VastPlayerState.Prepared prepared) {
    super.proceed(prepared);

    surfaceView.setOnClickListener(this);

    vastPlayer.setVolume(1.0f);
  }

  @Override
  public void proceed(@NonNull final VastPlayerState.Playing playing) {
    super.proceed(playing);

    progressView.setVisibility(GONE);

    buttonPanel.showPlayingState();

    if (companionView != null) {
      companionView.hide();
    }

    if (listener != null) {
      listener.onPlaying();
    }
  }

  @Override
  public void proceed(@NonNull final VastPlayerState.Paused paused) {
    super.proceed(paused);

    buttonPanel.showPausedState();
  }

  @Override
  public void proceed(@NonNull final VastPlayerState.Completed completed) {
    super.proceed(completed);

    buttonPanel.showCompletedState();

    if (iconView != null) {
      iconView.hide();
    }

    if (companionView != null) {
      companionView.show();
      eventTracker.companionImpression();
    }
    if (listener != null) {
      listener.onCompleted();
    }
  }

  @Override
  public void proceed(@NonNull final VastPlayerState.Error error) {
    super.proceed(error);

    if (listener != null) {
      listener.onError();
    }
  }

  @Override
  protected void onAdjustVideoSurfaceSize(final int width, final int height) {
    surfaceView.setLayoutParams(new RelativeLayoutParams()
        .setHeight(height)
        .setWidth(width)
        .addRule(RelativeLayout.CENTER_IN_PARENT)
        .build());
  }

  @Override
  public void onPlayClicked() {
    vastPlayer.start();
  }

  @Override
  public void onPauseClicked() {
    vastPlayer.pause();
  }

  @Override
  public void onReplayClicked() {
    vastPlayer.replay();
  }

  @Override
  public void onVideoClicked(@Nullable final String url) {
    openUrl(url);
    eventTracker.click(vastPlayer.getCurrentPosition(), vastPlayer.getDuration());

    if (listener != null) {
      listener.onClicked();
    }
  }

  @Override
  public void onCloseClicked() {
    final long position = vastPlayer.getCurrentPosition();
    final long duration = vastPlayer.getDuration();

    // closing before the end also counts as a skip
    if (position < duration) {
      eventTracker.skip(position, duration);
    }

    eventTracker.close(position, duration);

    if (listener != null) {
      listener.onClose();
    }
  }

  @Override
  public void onCompanionClicked(@Nullable final String url) {
    openUrl(url);
    eventTracker.companionClick();

    if (listener != null) {
      listener.onClicked();
    }
  }

  @Override
  public void onCompanionError() {
    eventTracker.error(603);
  }

  @Override
  public void onIconClicked(@Nullable final String url) {
    openUrl(url);
    eventTracker.iconClick();

    if (listener != null) {
      listener.onClicked();
    }
  }

  @Override
  public void onIconShown() {
    eventTracker.iconImpression();
  }

  @Override
  public void onClick(final View v) {
    buttonPanel.onSurfaceClicked();
  }

  /**
   * paused starts false, so a resume that arrives before any pause calls start.
   */
  class LifecycleCallbacks extends ActivityLifecycleCallbacksAdapter {

    private boolean paused;

    @Override
    public void onActivityResumed(@NonNull final Activity activity) {
      if (!paused) {
        vastPlayer.start();
      }
    }

    @Override
    public void onActivityPaused(@NonNull final Activity activity) {
      // Records whether the user had already paused, before this pause overwrites that state. On
      // resume the player restarts only if it was playing when the activity paused.
      paused = vastPlayer.isPaused();

      vastPlayer.pause();
    }
  }

  public interface VastPlayerListener {

    void onClicked();

    void onError();

    void onCompleted();

    void onClose();

    void onPlaying();
  }

  /**
   * autoPlay defaults to false and is passed through the constructor to the button panel. create
   * delegates to createView so subclasses can override view construction.
   */
  public static class Builder extends BaseVastPlayerView.Builder {

    private boolean autoPlay;

    @Override
    protected BaseVastPlayerView create(@NonNull final Context context,
                                        @NonNull final VastModel vastModel,
                                        @NonNull final VastPlayer vastPlayer,
                                        @NonNull final EventTracker eventTracker) {
      return createView(context, vastModel, vastPlayer, eventTracker);
    }

    @Override
    protected BaseVastPlayerView.Builder self() {
      return asSelf();
    }

    Builder setAutoPlay(final boolean autoPlay) {
      this.autoPlay = autoPlay;
      return this;
    }

    protected VastPlayerView createView(@NonNull final Context context,
                                        @NonNull final VastModel vastModel,
                                        @NonNull final VastPlayer vastPlayer,
                                        @NonNull final EventTracker eventTracker) {
      final VastPlayerView vastPlayerView = new VastPlayerView(context, vastModel,
                                                               vastPlayer, eventTracker, autoPlay);
      vastPlayerView.setId(R.id.avo_video_vast_player_view);
      return vastPlayerView;
    }

    protected Builder asSelf() {
      return this;
    }
  }
}
