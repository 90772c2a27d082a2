/*
 * Plays one item in a full-screen activity, using an FFmpeg-based player that draws into a surface
 * view. The item arrives as a query string in the "item" extra. On every resume, a background
 * StreamLoader resolves it to a stream, headers and options, falling back to a category list
 * lookup, and hands them to the player. The player's callbacks in mListener then record the audio
 * and video tracks, mark the activity prepared, decide between live and seekable mode, start
 * playback and keep the seek bar and time labels current. showState switches between the loading,
 * error, stopped and ready overlays, ControlsHideTimer fades the controls out, and onStop stops
 * the player and saves the rendering mode that onCreate reads back.
 */
package com.sydavel.videoplayers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.util.ActivityLauncher;
import app.config.ApiConfig;
import app.controls.ControlsHideTimer;
import app.extractor.ResolverRouter;
import app.eldabex.AppUtils;
import app.eldabex.ContentPrefs;
import app.eldabex.LockHolder;
import app.eldabex.NumericComparator;
import app.eldabex.StyledLinkSpan;
import app.net.HttpClient;
import app.net.RequestException;
import app.ui.dialog.MoreActionsDialog;
import app.ui.dialog.StreamsDialog;
import app.ui.dialog.TimePickerDialog;

import com.sydavel.android.HelpActivity;
import com.sydavel.android.R;
import com.sydavel.player.AsyncTaskExecutor;
import com.sydavel.player.FFmpegDisplay;
import com.sydavel.player.FFmpegError;
import com.sydavel.player.FFmpegListener;
import com.sydavel.player.FFmpegPlayer;
import com.sydavel.player.FFmpegStreamInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Besides playing, it receives the sleep-timer choice from TimePickerDialog and the track choice
 * from StreamsDialog through the two listener interfaces.
 */
public class MediaPlayerStream extends AppCompatActivity implements TimePickerDialog.TimeSelectionListener, StreamsDialog.StreamSelectionListener {

    public static final String TAG = MediaPlayerStream.class.getName();

    /**
     * Resolves the current item off the main thread and passes the result to the player. It
     * reaches the activity only through a weak reference, so the activity can be collected while
     * the task runs, and each step first checks that it still exists.
     */
    public static class StreamLoader extends AsyncTask<Void, Void, HashMap<String, String>> {

        public final WeakReference<MediaPlayerStream> streamRef;

        public StreamLoader(final MediaPlayerStream stream) {
            super();

            this.streamRef = new WeakReference<>(stream);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            final MediaPlayerStream stream = streamRef.get();

            if (stream != null) {
                // Puts the loading overlay up before the background work starts; showState ignores
                // this when a loading overlay is already shown.
                stream.showState(3);
            }
        }

        @Override
        public HashMap<String, String> doInBackground(final Void... params) {
            final MediaPlayerStream stream = streamRef.get();

            // A collected or finishing activity, or one without item data, yields null, which
            // onPostExecute treats as a failed resolve.
            if (stream == null || stream.isFinishing() || stream.itemInfo == null) {
                return null;
            }

            // A result map without a "result" key counts as unresolved and triggers the list
            // lookup below.
            HashMap<String, String> item = stream.streamResolver.resolve(stream.itemInfo, false);

            // Fallback: posts the item's category to the list endpoint, finds the entry whose
            // "_id" equals this item's, copies that entry's name into itemInfo and resolves the
            // entry instead. If no entry matches, or the request throws, item keeps the outcome of
            // the first resolve, which may be null.
            if (item == null || !item.containsKey("result")) {
                final String id = stream.itemInfo.get("_id");
                final String categoryId = stream.itemInfo.get("category");
                final HashMap<String, String> param = new HashMap<>();

                param.put("data", categoryId);

                final ContentPrefs parser = new ContentPrefs();

                try {
                    final HttpClient client = HttpClient.createWithToken();
                    final ArrayList<HashMap<String, String>> streamData =
                            parser.parseList(client.performPost(new String(ApiConfig.listEndpoint), param).body);

                    if (streamData != null) {
                        for (final HashMap<String, String> res : streamData) {
                            if (res == null) {
                                continue;
                            }

                            final String _id = res.get("_id");

                            // When itemInfo has no "_id", id is null and no entry can match,
                            // because equals on a non-null string returns false for null.
                            if (_id != null && _id.equals(id)) {
                                // The name copied here is what updateTitle shows once
                                // onPostExecute runs on the main thread.
                                stream.itemInfo.put("name", res.get("name"));

                                item = stream.streamResolver.resolve(res, false);

                                break;
                            }
                        }
                    }
                } catch (final RequestException e) {
                    // Fall back to the first resolved item
                }
            }

            return item;
        }

        @Override
        public void onPostExecute(final HashMap<String, String> item) {
            super.onPostExecute(item);

            final MediaPlayerStream stream = streamRef.get();

            // onStop sets isStopped, so a result that arrives after the activity went to the
            // background is dropped instead of loading into a stopped player.
            if (stream == null || stream.isFinishing() || stream.isStopped) {
                return;
            }

            if (item == null || item.get("result") == null) {
                // A failed resolve shows state 1 or state 4, picked by ActivityLauncher.isConnected.
                stream.showState(ActivityLauncher.isConnected(stream) ? 1 : 4);
            } else {
                stream.updateTitle();

                // The three values are kept in fields so that onStreamsSelected can call
                // setDataSource again with changed options.
                stream.stream = item.get("result");
                stream.headers = item.get("headers");
                stream.options = item.get("options");

                if (stream.player != null) {
                    // The listener is attached before the data source is set, so the callbacks of
                    // this load reach mListener.
                    stream.player.setMpegListener(stream.mListener);
                    stream.player.setDataSource(stream.stream, stream.headers, stream.options);
                }
            }
        }
    }

    /**
     * Seeks the player from the seek bar and keeps the controls on screen while the thumb is being
     * dragged.
     */
    public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // setProgress in onFFUpdateTime also lands here with fromUser false; returning on
            // those calls keeps the player from being sent to the position it just reported.
            if (!fromUser) {
                return;
            }

            // Remembered so that each later load, after a resume or a track change, seeks back to
            // this point in onFFDataSourceLoaded.
            seekPosition = progress;

            if (player != null) {
                player.FFseek(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            controlsHideTimer.cancel();

            // While isSeeking is true, onFFUpdateTime leaves the bar and the labels alone, so the
            // thumb does not jump back under the finger.
            isSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            isSeeking = false;

            // Rearms the 3000 hide delay that was cancelled when the drag started.
            controlsHideTimer.schedule(3000);
        }
    };

    /**
     * Called by ControlsHideTimer to hide or show the controls; the media actions row is toggled
     * only for items that are not live.
     */
    public final ControlsHideTimer.ControlsListener controlsListener = new ControlsHideTimer.ControlsListener() {

        @Override
        public void onControlsVisibilityChanged(boolean doShow) {
            // After onStop the overlays belong to showState(5), so timer callbacks no longer
            // change them.
            if (isStopped) {
                return;
            }

            if (!doShow) {
                boolean hideControls = false;

                // The fade-out runs only when the container is still visible, so a container that
                // is already gone does not animate again.
                if (playContainer != null && playContainer.getVisibility() == View.VISIBLE) {
                    hideControls = true;
                }

                if (hideControls) {
                    playContainer.setVisibility(View.GONE);
                    playContainer.startAnimation(fadeOutAnimation);
                }

                if (!isLive) {
                    mediaActions.setVisibility(View.GONE);
                }
            } else {
                // The play container is shown only after the source is prepared, and only when
                // neither it nor the loading overlay is visible, so a show request during loading
                // leaves the spinner alone on screen.
                if (isPrepared
                        && !(playContainer != null && playContainer.getVisibility() == View.VISIBLE)
                        && !(progressContainer != null && progressContainer.getVisibility() == View.VISIBLE)) {
                    playContainer.setVisibility(View.VISIBLE);
                    playContainer.startAnimation(fadeInAnimation);
                }

                if (!isLive) {
                    mediaActions.invalidate();
                    mediaActions.setVisibility(View.VISIBLE);
                }
            }

            // Each show rearms the 3000 hide delay, so the controls disappear again without
            // further input.
            if (doShow) {
                controlsHideTimer.schedule(3000);
            }
        }
    };

    /**
     * Posted by onTimeSelected as the sleep timer; it closes the activity when the chosen delay
     * runs out.
     */
    public final Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            finish();
        }
    };

    public final View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // This listener is set only on the play button, so any other view id is treated as a
            // programming error.
            if (view.getId() != R.id.play) {
                throw new RuntimeException();
            }

            try {
                if (isPlaying) {
                    if (player != null) {
                        player.FFpause();
                    }
                } else {
                    if (player != null) {
                        player.FFresume();
                    }
                }

                // isPlaying flips right away; onFFPause and onFFResume set it again, together with
                // the button icon, when the player reports success.
                isPlaying = !isPlaying;
            } catch (final IllegalStateException ex) {
                // Player not in a state to pause or resume
            }
        }
    };

    /**
     * Receives the player's callbacks; the buffering, finished, seeked and stop callbacks do
     * nothing.
     */
    public final FFmpegListener mListener = new FFmpegListener() {

        @Override
        public void onFFBuffering(final int progress) {
        }

        @Override
        public void onFFDataSourceLoaded(final FFmpegError error, final FFmpegStreamInfo[] streams) {
            // On a null error, the tracks are collected, open dialogs are refreshed, the activity
            // is marked prepared, the ready state is shown and playback starts.
            if (error == null) {
                if (streams != null) {
                    for (FFmpegStreamInfo stream : streams) {
                        final FFmpegStreamInfo.CodecType mediaType = stream.getMediaType();
                        // Entries with codec ordinal 1 set audioSelected and entries with ordinal
                        // 2 set videoSelected. Both kinds are stored in streams under their stream
                        // number, and entries with any other ordinal are skipped.
                        final int ordinal = mediaType.ordinal();

                        if (ordinal == 1) {
                            audioSelected = stream.getSelectedStream();

                            MediaPlayerStream.this.streams.put(
                                    String.valueOf(stream.getStreamNumber()), stream.getStreamInfo());
                        } else if (ordinal == 2) {
                            videoSelected = stream.getSelectedStream();

                            MediaPlayerStream.this.streams.put(
                                    String.valueOf(stream.getStreamNumber()), stream.getStreamInfo());
                        }
                    }

                    // Dialogs already on screen are found by the class-name tag they were shown
                    // with. They are refreshed with the new tracks and selections.
                    final StreamsDialog streamsDialog =
                            (StreamsDialog) getSupportFragmentManager().findFragmentByTag(StreamsDialog.class.getName());

                    if (streamsDialog != null && streamsDialog.adapter != null) {
                        streamsDialog.adapter.setStreams(MediaPlayerStream.this.streams, audioSelected, videoSelected);
                    }

                    final MoreActionsDialog moreActionsDialog = (MoreActionsDialog) getSupportFragmentManager()
                            .findFragmentByTag(MoreActionsDialog.class.getName());

                    if (moreActionsDialog != null) {
                        final Bundle bundle = new Bundle();

                        bundle.putString("item", AppUtils.buildQuery(itemInfo));
                        bundle.putString("streams", AppUtils.buildQuery(MediaPlayerStream.this.streams));
                        bundle.putInt("video_selected", videoSelected);
                        bundle.putInt("audio_selected", audioSelected);

                        // Gives the open dialog the same four arguments that onOptionsItemSelected
                        // builds when it first shows it, now holding the newly loaded tracks.
                        moreActionsDialog.setArguments(bundle);
                    }
                }

                isPrepared = true;

                // State 2 has no case of its own in showState and falls to the default branch,
                // which hides the overlays and sets the stop icon.
                showState(2);

                // This call must come after isPrepared is set, because applyRenderingMode returns
                // early until the activity is prepared.
                applyRenderingMode();

                if (player != null) {
                    // A zero duration marks the item as live. onFFUpdateTime then leaves the seek
                    // bar alone, and the controls listener stops toggling the media actions row.
                    if (player.getVideoDuration() == 0) {
                        isLive = true;
                    } else {
                        isLive = false;
                    }

                    player.FFresume();
                    // seekPosition is 0 on the first load, or the last position dragged on the
                    // seek bar, so a reload continues from there.
                    player.FFseek(seekPosition);
                }

                // The caller gets RESULT_OK here. Any later setSurfaceBackground call, made by
                // states 3, 1, -1 and 4, sets RESULT_CANCELED again.
                setResult(Activity.RESULT_OK);
            } else {
                // An error state with ordinal 0 shows the connection error (4); any other ordinal
                // shows the offline message (1).
                if (error.getErrorState().ordinal() != 0) {
                    showState(1);
                } else {
                    showState(4);
                }

                setResult(Activity.RESULT_CANCELED);
            }
        }

        @Override
        public void onFFFinished() {
        }

        @Override
        public void onFFInitListener() {
            // The loading overlay appears when the player starts initializing; if the loader
            // already showed it, isLoading turns this call into a no-op.
            showState(3);
        }

        @Override
        public void onFFPause(final FFmpegError result) {
            // Only a successful pause, with a null result, switches the icon to play and clears
            // isPlaying; on an error both stay unchanged.
            if (result == null) {
                playButton.setImageResource(R.drawable.button_play_play);
                isPlaying = false;
            }
        }

        @Override
        public void onFFResume(final FFmpegError result) {
            // Mirrors onFFPause: a successful resume shows the stop icon and sets isPlaying.
            if (result == null) {
                playButton.setImageResource(R.drawable.button_play_stop);
                isPlaying = true;
            }
        }

        @Override
        public void onFFSeeked(final FFmpegError result) {
        }

        @Override
        public void onFFSizeChanged(final int width, final int height) {
            // The orientation follows the video's shape and is landscape unless the width is at
            // most height / 1.3. For 1280x720, 720 / 1.3 ≈ 553.8 is below 1280, so the result is
            // landscape. For 480x640, 640 / 1.3 ≈ 492.3 is above 480, so the result is portrait.
            if (width > height / 1.3) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        @Override
        public void onFFStop(final FFmpegError result) {
        }

        @Override
        public void onFFUpdateTime(final long pos, final long duration) {
            // Live items skip the update, and so do drags, where the user's thumb position wins.
            if (isLive || seekBar == null || currentTimeView == null || isSeeking) {
                return;
            }

            // Times arrive in microseconds; the seek bar works in seconds, the labels in milliseconds
            final int currentPosition = (int) (pos / 1000);
            final int totalDuration = (int) (duration / 1000);

            // Dividing by 1000 twice gives whole seconds, so pos 95,500,000 becomes progress 95.
            // That progress value is also what seekBarListener passes to FFseek.
            seekBar.setMax((int) (duration / 1000 / 1000));
            seekBar.setProgress((int) (pos / 1000 / 1000));

            // Formats whole hours, minutes within the hour and seconds within the minute, so
            // 3,723,000 ms gives 01:02:03.
            currentTimeView.setText(
                    String.format(Locale.US, "%02d:%02d:%02d",

                            TimeUnit.MILLISECONDS.toHours(currentPosition),
                            TimeUnit.MILLISECONDS.toMinutes(currentPosition) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(currentPosition)),
                            TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))
                    )
            );

            totalTimeView.setText(
                    String.format(Locale.US, "%02d:%02d:%02d",

                            TimeUnit.MILLISECONDS.toHours(totalDuration),
                            TimeUnit.MILLISECONDS.toMinutes(totalDuration) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalDuration)),
                            TimeUnit.MILLISECONDS.toSeconds(totalDuration) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration))
                    )
            );
        }
    };

    /**
     * Stream address, options and headers returned by the resolver; options is a query string that
     * onStreamsSelected rewrites.
     */
    public String stream;
    public String options;
    public String headers;

    public TextView emptyText;
    public TextView currentTimeView;
    public TextView totalTimeView;
    public TextView loadingText;

    /**
     * Shown and hidden by the controls listener, but only for items that are not live.
     */
    public View mediaActions;

    public View emptyContainer;
    public View playContainer;
    public View progressContainer;

    /**
     * Null when construction fails in onCreate; the methods here check it before use.
     */
    public FFmpegPlayer player;
    public SurfaceView playScreen;
    public AppCompatSeekBar seekBar;
    public AppCompatImageView playButton;

    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;

    /**
     * Item fields parsed from the "item" extra; the loader may add a "name" taken from the
     * category list.
     */
    public HashMap<String, String> itemInfo;

    /**
     * The last position dragged on the seek bar, in seek bar units. It is used to seek after each
     * completed load.
     */
    public int seekPosition;
    /**
     * Display size captured once in onCreate. Rendering modes 1 and 3 use it, and mode 0 uses the
     * width.
     */
    public int screenWidth;
    public int screenHeight;
    // 0 best fit, 1 fullscreen, 2 original size, 3 no borders
    public int renderingMode;

    public Handler handler;
    public boolean isPrepared;
    public ControlsHideTimer controlsHideTimer;
    public boolean isSeeking;
    public boolean isGeoblocked;
    /**
     * True while the loading overlay is up. It stops a repeated state 3 from redrawing, and states
     * 5 and ready clear it.
     */
    public boolean isLoading;
    public LockHolder lifecycleHelper;
    /**
     * Track descriptions keyed by stream number, filled on each successful load and handed to the
     * dialogs as a query string.
     */
    public Map<String, String> streams;
    public ResolverRouter streamResolver;
    /**
     * Set in onStop and cleared in onResume. Loader results and hide timer callbacks are ignored
     * while it is true.
     */
    public boolean isStopped;
    /**
     * Starts from the "islive" extra and is replaced after each successful load by the
     * zero-duration check.
     */
    public boolean isLive;
    public int audioSelected;
    public int videoSelected;
    /**
     * When set, onResume never starts the loader, so the unsupported message stays on screen.
     */
    public boolean playerInitFailed;
    public boolean isPlaying;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView.setWebContentsDebuggingEnabled(true);

        setContentView(R.layout.video_mediaplayer_stream);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Keeps the display on while this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();

        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_media_player)));
        }

        // The hide timer and the resolver are created before any view is touched; onDestroy
        // cancels the timer and releases the resolver.
        controlsHideTimer = new ControlsHideTimer(this, 3, 2, controlsListener);
        streamResolver = new ResolverRouter(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        lifecycleHelper = new LockHolder();
        // The locks are acquired here and released only in onDestroy, so they are held for the
        // whole life of the activity, including while it is stopped.
        lifecycleHelper.acquireLocks(this);

        playScreen = findViewById(R.id.view_play_screen);
        playButton = findViewById(R.id.play);
        progressContainer = findViewById(R.id.progress_container);
        emptyContainer = findViewById(R.id.empty_container);
        playContainer = findViewById(R.id.play_container);
        mediaActions = findViewById(androidx.leanback.R.id.media_actions);
        emptyText = findViewById(R.id.empty_text);
        seekBar = findViewById(R.id.seekBar);
        currentTimeView = findViewById(R.id.currentTime);
        totalTimeView = findViewById(R.id.totalTime);
        loadingText = findViewById(R.id.loading_text);

        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        handler = new Handler();

        playButton.setOnClickListener(playClickListener);

        seekBar.setOnSeekBarChangeListener(seekBarListener);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Reads the rendering mode saved by onStop, defaulting to 0 (best fit); it is applied once
        // the source is prepared.
        renderingMode = prefs.getInt("com.sydavel.android.preferences.player.rendering", 0);

        final String item = getIntent().getStringExtra("item");

        itemInfo = AppUtils.parseQuery(item);
        // Any "geoblock" key marks the item as geoblocked. Its value goes into the state 1
        // message, and the surface stays black.
        isGeoblocked = itemInfo.containsKey("geoblock");

        try {
            streams = new TreeMap<>(new NumericComparator());

            // The surface view must be an FFmpegDisplay. A RuntimeException from the cast or the
            // constructor marks initialization as failed and shows the unsupported state.
            player = new FFmpegPlayer((FFmpegDisplay) playScreen, this);

            playerInitFailed = false;
        } catch (final RuntimeException ex) {
            playerInitFailed = true;

            showState(-1);
        }

        // Without the extra, the item is treated as live until onFFDataSourceLoaded checks the
        // duration.
        isLive = getIntent().getBooleanExtra("islive", true);

        // Both the timer and its hide state start cancelled; onPostCreate schedules the first
        // hide.
        controlsHideTimer.cancel();

        controlsHideTimer.hideState.cancel();

        updateTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) {
            // The player, resolver, locks, timer and handler callbacks set up in onCreate are
            // released here. Removing the handler callbacks also drops a pending sleep timer.
            player.FFRelease();
        }

        streamResolver.release();

        playScreen.setOnClickListener(null);

        lifecycleHelper.releaseLocks();

        controlsHideTimer.cancel();

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the more and render items break out to rearm the hide timer; every other case
        // returns early.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            case R.id.more:
                // The dialog gets the item, the known tracks and the current selections as
                // arguments; onFFDataSourceLoaded replaces them if tracks arrive while it is open.
                final Bundle bundle = new Bundle();

                bundle.putString("item", AppUtils.buildQuery(itemInfo));
                bundle.putString("streams", AppUtils.buildQuery(streams));
                bundle.putInt("video_selected", videoSelected);
                bundle.putInt("audio_selected", audioSelected);

                final MoreActionsDialog moreActionsDialog = new MoreActionsDialog();

                moreActionsDialog.setArguments(bundle);

                moreActionsDialog.show(getSupportFragmentManager(), MoreActionsDialog.class.getName());

                break;
            case R.id.rotate:
                // Toggles between sensor portrait and sensor landscape, starting from the
                // orientation derived below.
                final int rotation = getWindowManager().getDefaultDisplay().getRotation();

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                int width = dm.widthPixels;
                int height = dm.heightPixels;

                // Current orientation, from the rotation and the natural orientation of the device
                final int orientation;

                // This branch matches devices whose natural orientation is portrait. A phone at
                // ROTATION_90 showing 2340x1080 counts as landscape, so the phone is turned to
                // sensor portrait. A tablet that is natural landscape, at ROTATION_0 with
                // 1920x1200, takes the else branch, also counts as landscape and turns to
                // portrait.
                if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width
                        || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_180:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        case Surface.ROTATION_270:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        default:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                    }
                } else {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        case Surface.ROTATION_270:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        default:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                    }
                }

                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                }

                return true;
            case R.id.render:
                // Each press cycles the mode 0, 1, 2, 3, 0 and redraws the surface at once; onStop
                // saves the value.
                renderingMode = (renderingMode + 1) % 4;

                applyRenderingMode();

                break;
            case R.id.sleep:
                final TimePickerDialog fragment = new TimePickerDialog();

                fragment.show(getSupportFragmentManager(), TimePickerDialog.class.getName());

                return true;
            default:
                return true;
        }

        // Reached only from the more and render items, and keeps the controls visible for another
        // 3000.
        controlsHideTimer.schedule(3000);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        isStopped = false;

        if (!playerInitFailed) {
            // A fresh loader starts on every resume, so the source is resolved and loaded again
            // after each stop.
            new StreamLoader(MediaPlayerStream.this).executeOnExecutor(AsyncTaskExecutor.concurrentExecutor);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Raised first so that loader results and hide timer callbacks arriving from now on are
        // dropped.
        isStopped = true;

        isLoading = false;

        if (player != null) {
            player.FFstop();
        }

        showState(5);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Saved here so the next onCreate restores the mode last chosen.
        prefs.edit()
                .putInt("com.sydavel.android.preferences.player.rendering", renderingMode)
                .apply();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // On a finger down, a running hide is paused; otherwise the timer and its hide state are
        // both cancelled. The event still goes to the superclass.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (controlsHideTimer.hideState.active) {
                controlsHideTimer.pause();
            } else {
                controlsHideTimer.cancel();

                controlsHideTimer.hideState.cancel();
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onTimeSelected(final int time) {
        // Any earlier sleep timer is dropped before the new one is armed, and a time of 0 or less
        // only clears it. For 5,400,000 ms, secs is 5400, so the toast reads 1 hour, 30 minutes
        // and 0 seconds.
        handler.removeCallbacksAndMessages(null);

        final int secs = time / 1000;

        final int hours = secs / 3600;
        final int minutes = (secs % 3600) / 60;
        final int seconds = secs % 60;

        if (time > 0) {
            handler.postDelayed(finishRunnable, time);

            Toast.makeText(this,
                    String.format(getString(R.string.sleep_timer_enabled), hours, minutes, seconds),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCancelled() {
        // Removing every handler callback cancels the pending finishRunnable.
        handler.removeCallbacksAndMessages(null);

        Toast.makeText(this, R.string.sleep_timer_disabled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStreamsSelected(final int video, final int audio) {
        if (player != null) {
            // The chosen indexes are written into options as "ast" and "vst", replacing earlier
            // values, and the same stream and headers are loaded again with them.
            final HashMap<String, String> params = AppUtils.parseQuery(options);

            params.put("ast", String.valueOf(audio));
            params.put("vst", String.valueOf(video));

            options = AppUtils.buildQuery(params);

            player.setDataSource(stream, headers, options);
        }
    }

    public final void setSurfaceBackground(final boolean showLoading) {
        // The surface is black while loading and for geoblocked items. Otherwise it takes a random
        // color from the categories array, whose TypedArray is recycled after use.
        if (showLoading || isGeoblocked) {
            playScreen.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        } else {
            final Random rand = new Random();
            final TypedArray array = getResources().obtainTypedArray(R.array.categories_action_bar_colors);
            final int rnd = rand.nextInt(array.length());
            final int resId = array.getResourceId(rnd, 0);

            playScreen.setBackgroundColor(ContextCompat.getColor(this, resId));

            array.recycle();
        }

        // Every call reports RESULT_CANCELED, so any state that calls this method undoes an
        // earlier RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Shows a player state: -1 unsupported, 1 offline, 3 loading, 4 connection error,
     * 5 stopped, anything else ready.
     */
    public final void showState(final int state) {
        // Returns quietly when a container is missing, as happens before onCreate has found them.
        if (progressContainer == null || emptyContainer == null || playContainer == null) {
            return;
        }

        int res;
        Drawable drawable;

        switch (state) {
            case 3:
                // Repeated loading requests, from the loader and from onFFInitListener, keep the
                // overlay already shown.
                if (isLoading) {
                    break;
                }

                loadingText.setText(isLive ? R.string.media_player_loading : R.string.media_player_local_loading);

                setSurfaceBackground(true);

                progressContainer.setVisibility(View.VISIBLE);

                playContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.GONE);

                isLoading = true;

                break;
            case 1:
                progressContainer.setVisibility(View.GONE);

                emptyContainer.setVisibility(View.VISIBLE);
                playContainer.setVisibility(View.GONE);

                // The "geoblock" value is formatted into the message and the learn-more text is
                // appended. The link span covers only that appended part and opens HelpActivity.
                if (isGeoblocked) {
                    emptyText.setClickable(true);

                    final String moreText = getString(R.string.learn_more);
                    final String geoblockText = itemInfo.get("geoblock");
                    final String text = String.format(getString(R.string.geoblock_stream_mediaplayer), geoblockText);

                    final SpannableString spannableText = new SpannableString(text + moreText);

                    spannableText.setSpan(new StyledLinkSpan(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final Intent intent = new Intent(MediaPlayerStream.this, HelpActivity.class);

                            intent.setAction("com.sydavel.help.SCROLL_TO_ONLY_AVAILABLE");

                            startActivity(intent);
                        }
                    }), text.length(), spannableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    emptyText.setText(spannableText);

                    // Link spans respond to taps only with LinkMovementMethod, which is installed
                    // once.
                    if (!(emptyText.getMovementMethod() instanceof LinkMovementMethod) && emptyText.getLinksClickable()) {
                        emptyText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    setEmptyText(isLive ? R.string.media_player_offline_stream : R.string.media_player_offline_local);
                }

                setSurfaceBackground(false);

                break;
            case -1:
                // Sets black here, and setSurfaceBackground(true) below sets black again and marks
                // the result as cancelled.
                playScreen.setBackgroundColor(Color.BLACK);

                progressContainer.setVisibility(View.GONE);

                emptyContainer.setVisibility(View.VISIBLE);
                playContainer.setVisibility(View.GONE);

                setEmptyText(R.string.media_player_unsupported);
                setSurfaceBackground(true);

                break;
            case 5:
                // The stopped state leaves playContainer's visibility as it is. It shows the play
                // icon and clears isLoading, so the next resume's state 3 is displayed.
                playScreen.setBackgroundColor(Color.BLACK);

                progressContainer.setVisibility(View.GONE);

                res = R.drawable.button_play_play;
                drawable = ContextCompat.getDrawable(this, res);

                playButton.setImageDrawable(drawable);

                emptyContainer.setVisibility(View.GONE);

                isLoading = false;

                break;
            case 4:
                progressContainer.setVisibility(View.GONE);

                playContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);

                setEmptyText(R.string.media_player_connection_error);

                setSurfaceBackground(true);

                break;
            default:
                // The ready state, reached by 2 and by any state not listed, shows the video
                // through a transparent surface with the stop icon.
                playScreen.setBackgroundColor(Color.TRANSPARENT);

                progressContainer.setVisibility(View.GONE);

                res = R.drawable.button_play_stop;
                drawable = ContextCompat.getDrawable(this, res);

                playButton.setImageDrawable(drawable);

                emptyContainer.setVisibility(View.GONE);

                isLoading = false;

                break;
        }
    }

    public final void applyRenderingMode() {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playScreen.getLayoutParams();

        // Nothing changes until the player exists and onFFDataSourceLoaded has set isPrepared;
        // that method calls this again once it has.
        if (params == null || !isPrepared || player == null) {
            // Cannot set rendering mode, surface view is not ready yet
            return;
        }

        switch (renderingMode) {
            // Mode 1 stretches to the display size captured in onCreate, ignoring the video's
            // aspect ratio.
            case 1:
                params.height = screenHeight;
                params.width = screenWidth;

                break;
            case 2:
                params.height = player.getVideoHeight();
                params.width = player.getVideoWidth();

                break;
            case 0:
                params.height = player.getVideoHeight();
                params.width = player.getVideoWidth();

                // Mode 0 only scales up. A 640x360 video on a 1920-wide screen gets factor 3 and
                // becomes 1920x1080, while a video wider than the screen keeps its own size.
                float comp_ange = 1.0f;

                if (screenWidth > params.width) {
                    comp_ange = (float) screenWidth / params.width;
                }

                params.height = (int) (params.height * comp_ange);
                params.width = (int) (params.width * comp_ange);

                break;
            case 3:
                // Mode 3 fills the screen height and keeps the aspect ratio, so 1280x720 with
                // screenHeight 1080 gives a width of 1920. A wider result is centered by the
                // gravity below.
                float videoAspectRatio = (float) player.getVideoWidth() / player.getVideoHeight();

                params.height = screenHeight;
                params.width = (int) (videoAspectRatio * params.height);

                break;
            default:
                // Used for any stored mode outside 0 to 3, where the surface fills its parent.
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        }

        params.gravity = Gravity.CENTER;

        playScreen.setLayoutParams(params);
    }

    public final void updateTitle() {
        final ActionBar actionBar = getSupportActionBar();

        // The title comes from itemInfo's "name", uppercased in the default locale; without a name
        // the action bar keeps its current title.
        if (actionBar != null && itemInfo != null && itemInfo.get("name") != null) {
            final String title = itemInfo.get("name");

            if (title != null) {
                actionBar.setTitle(title.toUpperCase());
            }
        }
    }

    public final void setEmptyText(final int resId) {
        if (emptyText != null) {
            emptyText.setText(resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = getMenuInflater();

        // The menu file is chosen by isLive as it stands when the menu is inflated.
        inflater.inflate(isLive ? R.menu.actionbar_video_player_stream : R.menu.actionbar_video_player_local, menu);

        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The volume keys rearm the hide timer, and the event still reaches the superclass so the
        // volume changes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                controlsHideTimer.schedule(3000);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Schedules the first hide after creation; onCreate left the timer cancelled.
        controlsHideTimer.schedule(3000);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus rearms the hide delay. Losing it, for example when a dialog opens,
        // cancels the pending hide.
        if (hasFocus) {
            controlsHideTimer.schedule(3000);
        } else {
            controlsHideTimer.cancel();
        }
    }
}
