/*
 * Plays one media item full screen and swaps between a loading state, the video surface and an
 * error panel. On each resume, or when a new item is set, loadStream cancels any running
 * StreamLoaderTask and starts a new one. The task resolves the item to a URL, with optional
 * headers and options, on a background thread and hands it to the FFmpegPlayer. The player then
 * reports back through playerListener, which updates the views, the controls fragment and the
 * playing and loading flags. The same panels and flags are also driven by the sleep timer, pause
 * toggling and rendering-mode calls that come from the controls.
 */
package com.sydavel.tv.playback;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydavel.android.R;
import com.sydavel.player.AsyncTaskExecutor;
import com.sydavel.player.FFmpegDisplay;
import com.sydavel.player.FFmpegError;
import com.sydavel.player.FFmpegListener;
import com.sydavel.player.FFmpegPlayer;
import com.sydavel.player.FFmpegStreamInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import unnamed.ActivitySetup;
import unnamed.ApiClient;
import unnamed.ApiConstants;
import unnamed.AppUtils;
import unnamed.AuthManager;
import unnamed.ConnectivityUtil;
import unnamed.ControlsFragment;
import unnamed.NetworkErrors;
import unnamed.PlaybackControls;
import unnamed.PlaybackProgress;
import unnamed.PluginLoader;
import unnamed.ServiceStateTracker;

/**
 * Acts as the listener for both the playback controls and the controls fragment, so those
 * components call back into togglePause, setItem and toggleRenderingMode.
 */
public class PlayerOverlayActivity extends FragmentActivity implements
		PlaybackControls.Listener, ControlsFragment.Listener {
    private static final String LOG_TAG = PlayerOverlayActivity.class.getName();

    /**
     * Stays null when construction fails in onCreate; playerInitFailed then records that, and it
     * is checked before every use in the loading path.
     */
    private FFmpegPlayer player;
    private ControlsFragment controlsFragment;
    /**
     * Set only once a data source has loaded without error; toggleRenderingMode reads the video
     * size only after this, because before it there is no video size to read.
     */
    private boolean sourceReady;
    private boolean playerInitFailed;
    /**
     * Mirrors the player's state; togglePause branches on it, and the listener callbacks keep it
     * in step with what the player reports.
     */
    private boolean playing;
    /**
     * Guards the loading-state block so that onPreExecute, onFFInitListener and onFFBuffering
     * apply it only once until video is shown again.
     */
    private boolean loadingShown;
    private SurfaceView surfaceView;
    private View videoContainer;
    private View emptyContainer;
    private TextView emptyText;
    private ServiceStateTracker screenHelper;
    private Handler handler;
    /**
     * Taken once in onCreate and used by rendering modes 0 and 1 as the full-screen size.
     */
    private int screenWidth, screenHeight;
    /**
     * Cycles through 0, 1 and 2 in toggleRenderingMode; it starts at 2, so the first toggle
     * selects mode 0.
     */
    private int renderingMode;
    /**
     * Picks the offline message and gates progress updates; it starts true and is reset from the
     * video duration once a source loads.
     */
    private boolean isStream;

    private PluginLoader streamResolver;
    private HashMap<String, String> itemData;
    private StreamLoaderTask loaderTask;

    /**
     * Filled from the loader result in onPostExecute and passed straight to setDataSource.
     */
    private String dataUrl, dataHeaders, dataOptions;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_video_mediaplayer_stream);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        AppUtils.applyWindowFlags(getWindow());

        // Reads the screen size once, so later changes to the display size are not picked up by
        // the rendering modes.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        new ActivitySetup(this, null).apply();

        streamResolver = new PluginLoader(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        screenHelper = new ServiceStateTracker();
        screenHelper.register(this);

        surfaceView = (SurfaceView) findViewById(R.id.view_play_screen);
        videoContainer = findViewById(R.id.video_container);
        emptyContainer = findViewById(R.id.empty_container);
        emptyText = (TextView) findViewById(R.id.empty_text);

        handler = new Handler();
        // Sets the starting rendering mode to 2, so one toggle lands on mode 0, the screen-filling
        // size.
        renderingMode = 2;

        String itemString = getIntent().getStringExtra("item");
        itemData = AppUtils.parseItem(itemString);

        Bundle args = getIntent().getExtras();

        // Integer.MAX_VALUE marks "no id" when the intent has no "id" extra; it is written back
        // into the fragment arguments either way.
        int contentId = Integer.MAX_VALUE;

        if (args != null && args.containsKey("id")) {
            contentId = args.getInt("id", Integer.MAX_VALUE);
        }

        controlsFragment = new ControlsFragment();
        controlsFragment.setControlsEnabled(true);

        String item = AppUtils.toItemString(itemData);
        // The intent extras are reused as the fragment arguments, with the item re-serialised from
        // the parsed map; when there are no extras the fragment gets null arguments.
        if (args != null) {
            args.putString("item", item);
            args.putBoolean("islive", getIntent().getBooleanExtra("islive", true));
            args.putInt("id", contentId);
        }
        controlsFragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(R.id.fragment_container, controlsFragment,
                ControlsFragment.class.getName());
        transaction.commit();

        // The surface view is cast to the player's display type. Any RuntimeException here, a
        // failed cast included, sets playerInitFailed, and loadStream then never starts a loader.
        try {
            player = new FFmpegPlayer((FFmpegDisplay) surfaceView, this);
            playerInitFailed = false;
        } catch (final RuntimeException e) {
            playerInitFailed = true;
        }

        // Assumes a live stream until onFFDataSourceLoaded can check the real duration.
        isStream = true;
    }

    @Override
    protected void onDestroy() {
        // The player is released before its listener is cleared, so callbacks fired during release
        // still find the listener set.
        if (player != null) {
            player.FFRelease();
            player.setMpegListener(null);
        }

        if (loaderTask != null) {
            // Cancelling with false lets a running fetch finish in the background, but AsyncTask
            // then calls onCancelled instead of onPostExecute, so no result reaches the released
            // player.
            loaderTask.cancel(false);
        }

        streamResolver.release();

        surfaceView.setOnClickListener(null);

        screenHelper.unregister();

        // Passing null removes every pending callback, including a scheduled sleep-timer finish.
        handler.removeCallbacksAndMessages(null);

        videoContainer = null;
        surfaceView = null;
        emptyContainer = null;

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback stops and the loader is cancelled whenever the activity leaves the screen;
        // onResume starts loading again from scratch.
        if (player != null) {
            player.FFstop();
        }
        if (loaderTask != null) {
            loaderTask.cancel(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume re-resolves and reloads the item, including the first one after onCreate.
        loadStream();
    }

    /**
     * Does nothing when the player failed to build, which leaves the activity in its loading
     * layout.
     */
    private void loadStream() {
        controlsFragment.setControlsEnabled(true);

        if (!playerInitFailed) {
            // On the concurrent executor, every resume or setItem starts its own task. The
            // previous task is cancelled, so only the latest result reaches the player.
            if (loaderTask != null) {
                loaderTask.cancel(false);
            }
            loaderTask = new StreamLoaderTask(PlayerOverlayActivity.this);
            loaderTask.executeOnExecutor(AsyncTaskExecutor.concurrentExecutor, (Void[]) null);
        }
    }

    /**
     * Kept static and holding the activity only through a WeakReference, so a running fetch does
     * not keep a destroyed activity in memory; every step returns early when the reference has
     * cleared.
     */
    static final class StreamLoaderTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        private final WeakReference<PlayerOverlayActivity> activityRef;

        StreamLoaderTask(PlayerOverlayActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            PlayerOverlayActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Puts the screen into the loading state: both containers hidden, controls enabled,
            // playing false.
            if (!activity.loadingShown) {
                activity.videoContainer.setVisibility(View.GONE);
                activity.emptyContainer.setVisibility(View.GONE);
                activity.controlsFragment.setControlsEnabled(true);
                activity.playing = false;
                activity.loadingShown = true;
            }
        }

        @Override
        protected final HashMap<String, String> doInBackground(Void... params) {
            return fetchStream();
        }

        @Override
        public final void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);

            PlayerOverlayActivity activity = activityRef.get();
            // Skips all UI work when the activity is gone or finishing, because its views may
            // already be nulled by onDestroy.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (result != null) {
                activity.dataUrl = result.get("result");
                activity.dataHeaders = result.get("headers");
                activity.dataOptions = result.get("options");
                if (!activity.playerInitFailed) {
                    activity.player.setMpegListener(activity.playerListener);
                    activity.player.setDataSource(activity.dataUrl, activity.dataHeaders, activity.dataOptions);
                }
            } else {
                // A null result gets one of two messages: a connection error when the device has
                // no connectivity, or the offline message for a stream or a local item.
                if (!ConnectivityUtil.isConnected(activity)) {
                    activity.videoContainer.setVisibility(View.GONE);
                    activity.emptyContainer.setVisibility(View.VISIBLE);
                    activity.controlsFragment.setControlsEnabled(false);
                    activity.showEmptyMessage(R.string.media_player_connection_error);
                } else {
                    activity.videoContainer.setVisibility(View.GONE);
                    activity.emptyContainer.setVisibility(View.VISIBLE);
                    activity.controlsFragment.setControlsEnabled(false);
                    activity.showEmptyMessage(activity.isStream ? R.string.media_player_offline_stream : R.string.media_player_offline_local);

                    // Picks one color at random from the category color array as the error panel
                    // background; the TypedArray must be recycled after use.
                    Random random = new Random();
                    TypedArray colors = activity.getResources()
                            .obtainTypedArray(R.array.categories_action_bar_colors);
                    activity.emptyContainer.setBackgroundColor(
                            ContextCompat.getColor(
                                    activity,
                                    colors.getResourceId(random.nextInt(colors.length()), 0))
                    );
                    colors.recycle();
                }
            }
        }

        /**
         * Runs on the background thread and reads the activity's itemData and resolver directly.
         * The result comes from the first source that yields a "result" key.
         */
        private HashMap<String, String> fetchStream() {
            HashMap<String, String> output = null;

            try {
                PlayerOverlayActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing() || activity.itemData == null) {
                    return null;
                }

                // An item with its own "path" bypasses the resolver; only "result" is set, so
                // headers and options stay null.
                if (activity.itemData.containsKey("path")) {
                    output = new HashMap<>();
                    output.put("result", activity.itemData.get("path"));
                    return output;
                }

                output = activity.streamResolver.resolve(activity.itemData);

                // When the resolver gives nothing usable, the item is looked up again by category
                // from the API, and the fresh entry is resolved in place of the stored one.
                boolean resolveIncomplete = output == null || !output.containsKey("result");
                if (resolveIncomplete) {
                    String id = activity.itemData.get("_id");
                    String category = activity.itemData.get("category");

                    // The request sends the item's category as "data" along with the current auth
                    // token.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("data", category);
                    params.put("token", AuthManager.getInstance().getToken(activity));

                    ApiClient client = new ApiClient(activity);
                    ArrayList<HashMap<String, String>> response = client.request(ApiConstants.buildUrl(ApiConstants.CATEGORY_ITEMS), params);
                    if (response != null) {
                        // Takes the first entry whose "_id" equals the item's id. It copies that
                        // entry's name into itemData and resolves it; an item with no "_id" can
                        // never match.
                        for (HashMap<String, String> match : response) {
                            if (match != null && id != null && id.equals(match.get("_id"))) {
                                activity.itemData.put("name", match.get("name"));
                                output = activity.streamResolver.resolve(match);
                                break;
                            }
                        }
                    }
                }
            } catch (IOException | NetworkErrors.RequestException e) {
                // keep whatever was resolved before the failure
            }
            // A map without "result" is returned as null. Null makes onPostExecute show the
            // connection or offline screen.
            return output != null && output.containsKey("result") ? output : null;
        }
    }

    /**
     * Schedules finish() after the given number of seconds and shows the time as hours, minutes
     * and seconds. For 3725 seconds that is 1, 2 and 5, with a delay of 3,725,000 ms.
     */
    public final void startSleepTimer(int seconds){
        // Clears any earlier timer first, so only the newest one can fire. A value of zero or less
        // just cancels without showing a toast.
        handler.removeCallbacksAndMessages(null);
        long millis = TimeUnit.SECONDS.toMillis(seconds);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (millis > 0) {
            handler.postDelayed(finishRunnable, millis);
            Toast.makeText(this, String.format(getString(R.string.sleep_timer_enabled), hours, minutes, secs), Toast.LENGTH_SHORT).show();
        }
    }

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public final void cancelSleepTimer(){
        // Removes every pending handler callback, not just the finish runnable, and always shows
        // the disabled toast.
        handler.removeCallbacksAndMessages(null);
        Toast.makeText(this, R.string.sleep_timer_disabled, Toast.LENGTH_SHORT).show();
    }

    private void showEmptyMessage(int resourceId) {
        // The null check covers calls that arrive after the views have been cleared.
        if (emptyText != null) {
            emptyText.setText(resourceId);
        }
    }

    /**
     * Called by the player for each stage of loading and playback. It turns those events into view
     * visibility, control state and the playing and loading flags.
     */
    private final FFmpegListener playerListener = new FFmpegListener() {
        @Override
        public void onFFDataSourceLoaded(FFmpegError err, FFmpegStreamInfo[] infos) {
            // On success the video becomes visible, the flags are set to the playing state and
            // playback is started with FFresume.
            if (err == null) {
                FFmpegStreamInfo[] streams = infos;

                if (streams != null) {
                    for (FFmpegStreamInfo curStream : streams) {
                        FFmpegStreamInfo.CodecType curType = curStream.getMediaType();
                        String streamDescription = curType.name() + " " + curStream.getStreamNumber() + " ";
                    }
                }

                videoContainer.setVisibility(View.VISIBLE);
                controlsFragment.setControlsEnabled(false);

                loadingShown = false;
                playing = true;

                sourceReady = true;

                // A duration of 0 marks the source as a live stream; this switches off progress
                // updates and chooses the stream wording in offline messages.
                isStream = player.getVideoDuration() == 0;

                player.FFresume();
            } else {
                // Every error state shows the error panel with the controls disabled. Only
                // NETWORK_ERROR shows the connection message and keeps the default background.
                FFmpegError.ErrorState errState = err.getErrorState();
                switch (errState) {
                    case OFFLINE:
                        videoContainer.setVisibility(View.GONE);
                        emptyContainer.setVisibility(View.VISIBLE);
                        controlsFragment.setControlsEnabled(false);
                        showEmptyMessage(isStream ? R.string.media_player_offline_stream : R.string.media_player_offline_local);

                        Random random = new Random();
                        TypedArray colors = getResources()
                                .obtainTypedArray(R.array.categories_action_bar_colors);
                        emptyContainer.setBackgroundColor(
                                ContextCompat.getColor(
                                        PlayerOverlayActivity.this,
                                        colors.getResourceId(random.nextInt(colors.length()), 0))
                        );
                        colors.recycle();
                        break;
                    case NETWORK_ERROR:
                        videoContainer.setVisibility(View.GONE);
                        emptyContainer.setVisibility(View.VISIBLE);
                        controlsFragment.setControlsEnabled(false);
                        showEmptyMessage(R.string.media_player_connection_error);
                        break;
                    default:
                        videoContainer.setVisibility(View.GONE);
                        emptyContainer.setVisibility(View.VISIBLE);
                        controlsFragment.setControlsEnabled(false);
                        showEmptyMessage(isStream ? R.string.media_player_offline_stream : R.string.media_player_offline_local);

                        random = new Random();
                        colors = getResources()
                                .obtainTypedArray(R.array.categories_action_bar_colors);
                        emptyContainer.setBackgroundColor(
                                ContextCompat.getColor(
                                        PlayerOverlayActivity.this,
                                        colors.getResourceId(random.nextInt(colors.length()), 0))
                        );
                        colors.recycle();
                        break;
                }

                // Every error path sets RESULT_OK with an empty intent, so the caller cannot tell
                // an error result from a normal one.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
            }
        }

        @Override
        public void onFFFinished() {
        }

        @Override
        public void onFFInitListener() {
            // The player has started loading, so the same one-time loading state as onPreExecute
            // is applied.
            if(!loadingShown){
                videoContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.GONE);
                controlsFragment.setControlsEnabled(true);
                playing = false;
                loadingShown = true;
            }
        }

        @Override
        public void onFFPause(FFmpegError error) {
            // The controls and the playing flag are updated only when the pause succeeded, which
            // keeps them matched to the player.
            if (error == null) {
                controlsFragment.setPlaying(false);
                playing = false;
            }
        }

        @Override
        public void onFFResume(FFmpegError error) {
            if (error == null) {
                controlsFragment.setPlaying(true);
                playing = true;
            }
        }

        @Override
        public void onFFSeeked(FFmpegError error) {
        }

        @Override
        public void onFFSizeChanged(int w, int h) {
        }

        @Override
        public void onFFStop(FFmpegError error) {
        }

        @Override
        public void onFFUpdateTime(long positionMs, long durationMs) {
            // Live streams have no position to show, so updates end here.
            if (isStream) {
                return;
            }
            // Converts milliseconds to whole seconds by truncation; 65432 ms becomes 65. The row
            // listener fires only when the second value changes, so several updates within one
            // second cause no redraw.
            long progress = (int) (positionMs / 1000L);
            long duration = (int) (durationMs / 1000L);

            // push the current position into the controls row
            ControlsFragment progressControls = controlsFragment;
            if (progressControls.rowsAdapter != null) {
                // Assumes the first adapter row is the progress row; the position and the duration
                // are each written to it and reported to its listener only when they differ from
                // the stored value.
                PlaybackProgress row = (PlaybackProgress) progressControls.rowsAdapter.get(0);
                if (row != null && row.currentTime != progress) {
                    row.currentTime = progress;
                    if (row.listener != null) {
                        row.listener.onCurrentTimeChanged(row.currentTime);
                    }
                }
            }
            // push the total duration into the controls row
            ControlsFragment durationControls = controlsFragment;
            if (durationControls.rowsAdapter != null) {
                PlaybackProgress row = (PlaybackProgress) durationControls.rowsAdapter.get(0);
                if (row != null && row.totalTime != duration) {
                    row.totalTime = duration;
                    if (row.listener != null) {
                        row.listener.onTotalTimeChanged(row.totalTime);
                    }
                }
            }
        }

        @Override
        public void onFFBuffering(int i) {
            // A report of 100 or more counts as fully buffered and shows the video. Anything lower
            // applies the loading state, but only if it is not already shown.
            if (i >= 100) {
                videoContainer.setVisibility(View.VISIBLE);
                controlsFragment.setControlsEnabled(false);
                loadingShown = false;
                playing = true;
            } else {
                if(!loadingShown){
                    videoContainer.setVisibility(View.GONE);
                    emptyContainer.setVisibility(View.GONE);
                    controlsFragment.setControlsEnabled(true);
                    playing = false;
                    loadingShown = true;
                }
            }
        }
    };

    @Override
    public final void togglePause() {
        try {
            // The flag is flipped only after the player call returns, so an IllegalStateException
            // leaves it unchanged; the pause and resume callbacks also set it.
            if (playing) {
                player.FFpause();
            } else {
                player.FFresume();
            }
            playing = !playing;
        } catch (IllegalStateException e) {
            return;
        }
    }

    @Override
    public final void setItem(String itemData) {
        // A null item is ignored. Otherwise the stored item is replaced and a fresh load starts,
        // cancelling any fetch still running.
        if (itemData != null) {
            this.itemData = AppUtils.parseItem(itemData);
            loadStream();
        }
    }

    @Override
    public final void toggleRenderingMode() {
        // Advances the mode even when the layout cannot be changed yet, so a toggle made before
        // the source is ready still moves the cycle on.
        renderingMode = (renderingMode + 1) % 3;
        String.format("SetRenderingMode: %d", renderingMode);
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (param != null && sourceReady && player != null) {
            switch (renderingMode) {
                // Mode 0 stretches the surface to the full screen size and ignores the video's
                // aspect ratio.
                case 0:
                    param.height = screenHeight;
                    param.width = screenWidth;
                    break;
                case 1: {
                    // Mode 1 fills the screen height and scales the width by the video's aspect
                    // ratio. A 1280x720 video on a 1080-pixel-high screen gives a ratio of about
                    // 1.78 and a width of 1920.
                    float videoAspectRatio = ((float) player.getVideoWidth())
                            / player.getVideoHeight();
                    // calculate width to fit full screen
                    int calculatedWidth = (int) (videoAspectRatio * screenHeight);
                    int calculatedHeight = screenHeight;
                    param.height = calculatedHeight;
                    param.width = calculatedWidth;
                    break;
                }
                case 2: {
                    // Mode 2 shows the video at its own pixel size.
                    param.height = player.getVideoHeight();
                    param.width = player.getVideoWidth();
                    break;
                }
                default: {
                    param.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    param.width = FrameLayout.LayoutParams.MATCH_PARENT;
                }
            }
            // Every mode centers the surface, so any size smaller than the screen leaves even
            // borders.
            param.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(param);
        }
    }
}
