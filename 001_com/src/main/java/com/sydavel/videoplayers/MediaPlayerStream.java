/*
 * Plays one media item full screen through FFmpegPlayer, which draws onto a SurfaceView, with
 * tap-toggled controls, a seek bar for non-live media, orientation and scaling options and a sleep
 * timer. onCreate parses the item extra and builds the player. Each onResume starts a
 * MediaLoadTask that resolves the item into a stream URL, headers and options on a background
 * thread and hands them to the player. The player reports back through ffmpegListener, whose
 * callbacks drive updatePlaybackState, the one place that switches between the loading, playing,
 * offline, error and stopped screens. onStop stops the player and sets the stopped flag so late
 * results are dropped, and onDestroy releases the player and clears pending handler work.
 */
package com.sydavel.videoplayers;

import android.content.Intent;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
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
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alphab.R;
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
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import unnamed.AuthManager;
import unnamed.LifecycleHelper;
import unnamed.NetworkErrors;
import unnamed.ApiClient;
import unnamed.ApiConstants;
import unnamed.AppUtils;
import unnamed.PluginLoader;
import unnamed.ServiceStateTracker;
import unnamed.ItemOptionsDialog;
import unnamed.SleepTimerDialog;
import unnamed.NetworkUtils;

/**
 * Implements SleepTimerDialog.SleepTimerListener so the sleep timer dialog can call
 * startSleepTimer and cancelSleepTimer here; the timer itself runs on this activity's handler.
 */
public class MediaPlayerStream extends AppCompatActivity implements SleepTimerDialog.SleepTimerListener {
    // UI states handled by updatePlaybackState
    private static final int STATE_UNSUPPORTED = -1;
    private static final int STATE_OFFLINE = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_LOADING = 3;
    private static final int STATE_CONNECTION_ERROR = 4;
    private static final int STATE_STOPPED = 5;

    private SurfaceView surfaceView;
    private AppCompatImageView playButton;
    private View progressContainer;
    private View emptyContainer;
    private View playContainer;
    /**
     * Stays null when the FFmpegPlayer constructor throws; playerInitFailed records that case, and
     * onResume then never starts a load task.
     */
    private FFmpegPlayer player;
    /**
     * Filled by MediaLoadTask.onPostExecute from the "result", "headers" and "options" entries of
     * the resolved map, then passed together to setDataSource.
     */
    private String streamUrl;
    private String streamHeaders, playerOptions;
    private LifecycleHelper controller;
    private ServiceStateTracker screenHelper;
    private View actionsView;
    private TextView emptyText;
    private AppCompatSeekBar seekBar;
    private TextView currentTimeView,totalTimeView;
    /**
     * isLive starts from the "islive" extra, defaulting to true, and is overwritten once a source
     * loads: true when the player reports a duration of 0. It picks the menu and the loading and
     * offline texts, hides the action view, and turns off time updates.
     */
    private boolean playerInitFailed, isLive;
    /**
     * playing follows the last successful pause or resume. controlsEnabled only becomes true after
     * a source loads without error, and it gates both showing the play container and
     * setRenderingMode.
     */
    private boolean playing, controlsEnabled;
    private Animation fadeInAnimation, fadeOutAnimation;
    private Handler handler;
    /**
     * Always 0, 1 or 2 after toggleRenderingMode's modulo; starts at 2, but the layout is only
     * changed when the user toggles.
     */
    private int renderingMode;
    /**
     * Screen size in pixels, read once in onCreate and used by rendering modes 0 and 1.
     * seekPosition holds the last position the user dragged to, and it is reapplied after every
     * successful source load.
     */
    private int screenWidth, screenHeight, seekPosition;
    /**
     * Parsed from the "item" extra. When it is null the load task returns null and the title is
     * left as it is. The background task may also write a "name" into it.
     */
    private HashMap<String, String> itemData;
    private PluginLoader dataStore;
    private TextView loadingText;
    /**
     * userSeeking is true while a finger is on the seek bar, so time updates do not move it.
     * stopped is set in onStop and cleared in onResume, and load results and visibility changes
     * are ignored while it is set. loadingShown keeps repeated STATE_LOADING calls from resetting
     * the views.
     */
    private boolean userSeeking, stopped, loadingShown;

    /**
     * Holds the activity only through a WeakReference, so a running task does not keep a closed
     * activity alive. Each stage fetches it again and gives up if it is gone. onResume starts it
     * on AsyncTaskExecutor.concurrentExecutor.
     */
    static final class MediaLoadTask extends AsyncTask {
        private final WeakReference<MediaPlayerStream> activityRef;

        MediaLoadTask(MediaPlayerStream activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            final MediaPlayerStream activity = activityRef.get();
            if (activity != null) {
                activity.updatePlaybackState(STATE_LOADING);
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return loadStreamData();
        }

        /**
         * Asks dataStore.resolve with the stored item first. If that gives no map, or a map
         * without "result", it fetches the CHANNELS list for the item's category with the auth
         * token, finds the entry with the same _id, copies its name into itemData and resolves
         * that entry instead. For example, for {_id:"a", category:"c"}, the request sends data=c,
         * and a listed {_id:"a", name:"X"} renames the item to X. With no match, the first
         * resolve's map is returned, and onPostExecute treats it as offline.
         */
        private HashMap<String, String> loadStreamData() {
            HashMap<String, String> data = null;
            try {
                MediaPlayerStream activity = activityRef.get();
                // Returns null when the activity is gone, finishing or has no item, which
                // onPostExecute reports as an offline or connection error screen.
                if (activity == null || activity.isFinishing() || activity.itemData == null) {
                    return null;
                }
                data = activity.dataStore.resolve(activity.itemData);
                if (data == null || !data.containsKey("result")) {
                    final String id = activity.itemData.get("_id");
                    final String category = activity.itemData.get("category");

                    final HashMap<String, String> params = new HashMap<>();
                    params.put("data", category);
                    params.put("token", AuthManager.getInstance().getToken(activity));

                    final ApiClient requestFactory = new ApiClient(activity);
                    final ArrayList items = requestFactory.fetchItems(
                            ApiConstants.getUrl(ApiConstants.CHANNELS), params);
                    if (items != null) {
                        for (Object itemObject : items) {
                            final HashMap<String, String> item = (HashMap<String, String>) itemObject;
                            if (item != null && id != null && id.equals(item.get("_id"))) {
                                activity.itemData.put("name", item.get("name"));
                                data = activity.dataStore.resolve(item);
                                break;
                            }
                        }
                    }
                }
            } catch (IOException | NetworkErrors.RequestException exception) {
                // Return whatever was resolved before the failure
            }
            return data;
        }

        @Override
        public final void onPostExecute(Object result) {
            HashMap<String, String> data = (HashMap<String, String>) result;
            super.onPostExecute(data);

            final MediaPlayerStream activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.stopped) {
                return;
            }

            // Null data, or data without a URL, is reported as a connection error when the device
            // has no network, and as an offline stream otherwise.
            if (data == null || data.get("result") == null) {
                if (!NetworkUtils.isConnected(activity)) {
                    activity.updatePlaybackState(STATE_CONNECTION_ERROR);
                } else {
                    activity.updatePlaybackState(STATE_OFFLINE);
                }
                return;
            }

            // Called here because the background lookup may have just filled in the item's name.
            activity.updateTitle();

            activity.streamUrl = data.get("result");
            activity.streamHeaders = data.get("headers");
            activity.playerOptions = data.get("options");
            // The listener is attached before setDataSource so that the load callbacks for this
            // source reach ffmpegListener.
            if (activity.player != null) {
                activity.player.setMpegListener(activity.ffmpegListener);
                activity.player.setDataSource(activity.streamUrl,activity.streamHeaders, activity.playerOptions);
            }
        }
    }

    /**
     * Only changes made by the user seek. The raw bar value goes straight to FFseek and is stored
     * in seekPosition, so the next successful load returns to it. Touch start cancels the
     * controls' auto-hide, and touch end schedules it again, so the controls stay up while
     * dragging.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    if (fromUser) {
                        seekPosition = i;
                        if (player != null) {
                            player.FFseek(i);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    controller.cancelHide();
                    userSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    userSeeking = false;
                    controller.delayedHide();
                }
            };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.sydavel.android.R.layout.video_mediaplayer_stream);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        AppUtils.setupWindow(getWindow());

        // The display size is measured once here. Later rotations do not refresh screenWidth and
        // screenHeight.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();

        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(MediaPlayerStream.this, com.sydavel.android.R.color.actionbar_media_player)));
        }

        // The controls helper receives controlsListener, which reacts to its show and hide
        // changes. The audio stream setting makes the volume keys change media volume.
        controller = new LifecycleHelper(this, controlsListener);
        dataStore = new PluginLoader(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        screenHelper = new ServiceStateTracker();
        screenHelper.register(this);

        surfaceView = (SurfaceView) findViewById(com.sydavel.android.R.id.view_play_screen);
        playButton = (AppCompatImageView) findViewById(R.id.play);
        progressContainer = findViewById(com.sydavel.android.R.id.progress_container);
        emptyContainer = findViewById(com.sydavel.android.R.id.empty_container);
        playContainer =  findViewById(com.sydavel.android.R.id.play_container);
        actionsView = findViewById(R.id.media_actions);
        emptyText = (TextView) findViewById(com.sydavel.android.R.id.empty_text);
        seekBar =  (AppCompatSeekBar) findViewById(com.sydavel.android.R.id.seekBar);
        currentTimeView = (TextView) findViewById(com.sydavel.android.R.id.currentTime);
        totalTimeView = (TextView) findViewById(com.sydavel.android.R.id.totalTime);
        loadingText = (TextView) findViewById(com.sydavel.android.R.id.loading_text);
        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        handler = new Handler();


        playButton.setOnClickListener(playClickListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // Mode 2 means native video resolution, as described at setRenderingMode. It is only
        // stored here and not applied.
        renderingMode = 2;
        itemData = AppUtils.parseItem(getIntent().getStringExtra("item"));

        try {
            // The layout's SurfaceView must also be an FFmpegDisplay. Any RuntimeException from
            // the cast or the constructor, ClassCastException included, leads to the unsupported
            // screen and stops loads.
            player = new FFmpegPlayer((FFmpegDisplay) surfaceView, this);
            playerInitFailed = false;
        } catch (RuntimeException exception) {
            playerInitFailed = true;
            updatePlaybackState(STATE_UNSUPPORTED);
        }
        isLive = getIntent().getBooleanExtra("islive", true);

        // The controls are shown at start, and onPostCreate then schedules them to hide.
        controller.show();
        updateTitle();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        controller.delayedHide();

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            controller.delayedHide();
        } else {
            controller.cancelHide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataStore.release();

        surfaceView.setOnClickListener(null);
        if (player != null) {
            player.setMpegListener(null);
            player.FFRelease();
        }
        screenHelper.unregister();
        controller.cancelHide();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;

        if (!playerInitFailed) {
            new MediaLoadTask(this).executeOnExecutor(AsyncTaskExecutor.concurrentExecutor, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        updatePlaybackState(STATE_STOPPED);
        stopped = true;
        loadingShown = false;

        if (player != null) {
            player.FFstop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        if (isLive) {
            inflater.inflate(com.sydavel.android.R.menu.actionbar_video_player_stream, menu);
        }  else inflater.inflate(com.sydavel.android.R.menu.actionbar_video_player_local, menu);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (controller.state.visible) {
                    controller.hide();
                } else controller.show();
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.onTouchEvent(event);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                controller.delayedHide();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                controller.delayedHide();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses or resumes according to playing and then flips the flag. An IllegalStateException
     * from the player leaves the flag unchanged. onFFResume and onFFPause also set the flag when
     * the player confirms.
     */
    private final View.OnClickListener playClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.play:

                            try {
                                if (playing) {
                                    player.FFpause();
                                } else {
                                    player.FFresume();

                                }
                                playing = !playing;
                            } catch (IllegalStateException e) {
                                return;
                            }
                            break;
                        default:
                            // Only the play button has this listener, so any other id cannot reach
                            // this case.
                            throw new RuntimeException();
                    }
                }
            };

    /**
     * Reacts when the controls helper shows or hides the controls, and does nothing after onStop.
     * Hiding fades out the play container, and for non-live media it also hides the action view.
     * Showing fades the play container in only after a source has loaded and while no loading
     * progress is shown. Every show schedules the next hide.
     */
    private final LifecycleHelper.LifecycleListener controlsListener =
            new LifecycleHelper.LifecycleListener() {
                public void onVisibilityChange(boolean show) {
                    if (stopped) {
                        return;
                    }

                    if (!show) {
                        if (playContainer != null && playContainer.getVisibility() == View.VISIBLE) {
                            playContainer.setVisibility(View.GONE);
                            playContainer.startAnimation(fadeOutAnimation);
                        }
                        if (!isLive) {
                            actionsView.setVisibility(View.GONE);
                        }
                    } else {
                        if (controlsEnabled && !(playContainer != null && playContainer.getVisibility() == View.VISIBLE)
                                && !(progressContainer != null && progressContainer.getVisibility() == View.VISIBLE)
                                && !(playContainer != null && playContainer.getVisibility() == View.VISIBLE)) {
                            playContainer.setVisibility(View.VISIBLE);
                            playContainer.startAnimation(fadeInAnimation);
                        }
                        if (!isLive) {
                            actionsView.invalidate();
                            actionsView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (show) {
                        controller.delayedHide();
                    }
                }
            };
    private final FFmpegListener ffmpegListener =
            new FFmpegListener() {

                @Override
                public void onFFInitListener() {
                    updatePlaybackState(STATE_LOADING);
                }

                @Override
                public void onFFDataSourceLoaded(FFmpegError error, FFmpegStreamInfo[] streamInfo) {
                    if (error != null) {
                        switch (error.getErrorState()) {
                            case OFFLINE:
                                updatePlaybackState(STATE_OFFLINE);
                                break;
                            case NETWORK_ERROR:
                                updatePlaybackState(STATE_CONNECTION_ERROR);
                                break;
                            default:
                                updatePlaybackState(STATE_OFFLINE);
                                break;
                        }

                        Intent resultIntent = new Intent();
                        MediaPlayerStream.this.setResult(RESULT_OK, resultIntent);
                    }  else { 
                      if (streamInfo != null){
                            for (FFmpegStreamInfo info : streamInfo) {
                                new StringBuilder().append(info.getMediaType().name()).append(" ").append(info.getStreamNumber()).append(" ");
                            }
                        }
                        controlsEnabled = true;
                        updatePlaybackState(STATE_PLAYING);
                        isLive = (player.getVideoDuration() == 0);
                        player.FFresume();
                        player.FFseek(seekPosition);

                    }

                }

                @Override
                public void onFFStop(FFmpegError error) {
                }


                @Override
                public void onFFResume(FFmpegError error) {
                    // The icon and flag change only when the player confirms the resume without
                    // error, so a failed resume keeps the earlier state.
                    if (error == null) {
                        playButton.setImageResource(com.sydavel.android.R.drawable.button_play_stop);
                        playing = true;
                    }
                }

                @Override
                public void onFFPause(FFmpegError error) {
                    // The pause icon and flag are set only when the pause succeeds.
                    if (error == null) {
                        playButton.setImageResource(com.sydavel.android.R.drawable.button_play_play);
                        playing = false;
                    }
                }

                @Override
                public void onFFBuffering(int percent) {
                }

                @Override
                public void onFFSeeked( FFmpegError error) {
                }

                @Override
                public void onFFFinished() {
                }

                @Override
                public void onFFUpdateTime(long currentTime, long totalTime) {
                    // Skipped for live media and while the user drags the bar, so playback updates
                    // do not move the thumb under the finger.
                    if (!isLive && seekBar != null && currentTimeView != null) {
                        if (!userSeeking) {
                            currentTime = currentTime/1000;
                            totalTime = totalTime/1000;

                            seekBar.setMax((int) (totalTime/1000));
                            seekBar.setProgress((int) (currentTime/1000));
                            currentTimeView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours((int) currentTime),
                                    TimeUnit.MILLISECONDS.toMinutes((int) currentTime) -
                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((int) currentTime)),
                                    TimeUnit.MILLISECONDS.toSeconds((int) currentTime) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((int) currentTime))));
                            totalTimeView.setText(String.format(Locale.US, "%02d:%02d:%02d",
                                    TimeUnit.MILLISECONDS.toHours((int) totalTime),
                                    TimeUnit.MILLISECONDS.toMinutes((int) totalTime) -
                                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((int) totalTime)),
                                    TimeUnit.MILLISECONDS.toSeconds((int) totalTime) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((int) totalTime))));
                        }
                    }

                }

                @Override
                public void onFFSizeChanged(int width, int height) {
                    new StringBuilder("onFFSizeChanged ").append(width).append(" ").append(height);
                    // Chooses landscape when the width is greater than the height divided by 1.3.
                    // A 1280x720 video gives 720/1.3 ≈ 553.8, so landscape. A 480x640 video gives
                    // 640/1.3 ≈ 492.3, so portrait. A 600x720 video gives 553.8, so landscape even
                    // though it is taller.
                    if (width > (height/1.3)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                }

            };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case com.sydavel.android.R.id.more:
                final Bundle bundle = new Bundle();
                // The item map is converted to a Serializable so the options dialog can receive it
                // through its arguments bundle.
                bundle.putSerializable("item", AppUtils.toSerializable(itemData));

                final ItemOptionsDialog popularFragment = new ItemOptionsDialog();
                popularFragment.setArguments(bundle);
                popularFragment.show(getSupportFragmentManager(),
                        ItemOptionsDialog.class.getName());
                controller.delayedHide();
                break;

            case com.sydavel.android.R.id.render:
                toggleRenderingMode();
                controller.delayedHide();
                break;

            case com.sydavel.android.R.id.rotate:
                rotateScreen();
                break;

            case com.sydavel.android.R.id.sleep:
                final SleepTimerDialog sleepTimerDialog = new SleepTimerDialog();
                sleepTimerDialog.show(getSupportFragmentManager(),
                        SleepTimerDialog.class.getName());
                break;

        }
        return true;
    }

    private void rotateScreen() {
        // Works out the device's natural orientation from the rotation and the current pixel size,
        // maps the rotation to a fixed orientation, and then requests the sensor variant of the
        // opposite one. For example, a phone that is naturally portrait, held at ROTATION_90 with
        // width greater than height, maps to LANDSCAPE and requests SENSOR_PORTRAIT. A device that
        // is naturally landscape, at ROTATION_0 with width greater than height, takes the second
        // branch, maps to LANDSCAPE, and also requests SENSOR_PORTRAIT.
        int screenRotation = getWindowManager().getDefaultDisplay().getRotation();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // True when the current size matches a device that is naturally portrait: upright or
        // upside down while taller than wide, or turned sideways while wider than tall.
        if (((screenRotation == Surface.ROTATION_0
                || screenRotation == Surface.ROTATION_180) && height > width
                || (screenRotation == Surface.ROTATION_90
                || screenRotation == Surface.ROTATION_270) && width > height)) {
            switch (screenRotation) {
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
            switch (screenRotation) {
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
        // Switch to the opposite orientation of the current one
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    private void toggleRenderingMode() {
        new StringBuilder("toggleRenderingMode ").append(renderingMode);
        // Cycles through the modes in the order 2 → 0 → 1 → 2, and applies the new mode straight
        // away.
        renderingMode++;
        renderingMode = renderingMode % 3;
        setRenderingMode();
    }

    /**
     * Sets the rendering mode:
     * <p/>
     * 0: the surface fills the complete screen, no matter if the video ratio is preserved.
     * <p/>
     * 1: the surface takes the screen height and a width that keeps the video's aspect ratio.
     * <p/>
     * 2: the video is rendered with its real resolution without scaling.
     */
    private void setRenderingMode() {
        String.format("SetRenderingMode: %d", renderingMode);
        // Does nothing until a source has loaded, which sets controlsEnabled, and the view has
        // FrameLayout params. Mode 1 keeps the aspect ratio at full screen height: a 1920x1080
        // video on a 720 px tall screen gives a ratio of about 1.778 and a width of 1280. The
        // surface is always centred in its frame.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (lp != null && controlsEnabled && player != null) {
            switch (renderingMode) {
                case 0:
                    lp.height = screenHeight;
                    lp.width = screenWidth;
                    break;
                case 1:
                    lp.height = screenHeight;
                    float ratio = (float) player.getVideoWidth() / player.getVideoHeight();
                    lp.width = (int) (ratio * lp.height);
                    break;
                case 2:
                    lp.height = player.getVideoHeight();
                    lp.width = player.getVideoWidth();
                    break;
                default:
                    lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    break;
            }
            lp.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(lp);
        }
    }

    private void pickRandomBackground() {
        // Picks a random colour resource from the category colour array to tint the empty screen.
        // The TypedArray is recycled after it is read.
        Random random = new Random();

        final TypedArray backgroundArray = getResources().obtainTypedArray(
                com.sydavel.android.R.array.categories_action_bar_colors);

        final int currentLevel = random.nextInt(backgroundArray.length());
        final int backgroundRes = backgroundArray.getResourceId(currentLevel, 0);

        surfaceView.setBackgroundColor(ContextCompat.getColor(this, backgroundRes));

        backgroundArray.recycle();
    }

    /**
     * Updates the state and UI based on playback.
     *
     * @param state one of the STATE_ constants.
     */
    private void updatePlaybackState(final int state) {
        // Returns without a change if any container view is missing from the layout.
        if (progressContainer == null || emptyContainer == null || playContainer == null) {
            return;
        }

        switch (state) {
            case STATE_UNSUPPORTED:
                surfaceView.setBackgroundColor(Color.BLACK);
                progressContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
                playContainer.setVisibility(View.GONE);
                showEmptyText(com.sydavel.android.R.string.media_player_unsupported);

                // The random colour replaces the black set at the start of this case, so the
                // unsupported screen shows a colour.
                pickRandomBackground();
                break;

            case STATE_CONNECTION_ERROR:
                progressContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
                playContainer.setVisibility(View.GONE);
                showEmptyText(com.sydavel.android.R.string.media_player_connection_error);
                break;

            case STATE_STOPPED:
                surfaceView.setBackgroundColor(Color.BLACK);
                progressContainer.setVisibility(View.GONE);
                Drawable drawable = ContextCompat.getDrawable(MediaPlayerStream.this, com.sydavel.android.R.drawable.button_play_play);
                playButton.setImageDrawable(drawable);
                emptyContainer.setVisibility(View.GONE);
                loadingShown = false;
                break;

            // Repeated loading calls, such as from onPreExecute and then onFFInitListener, set up
            // the views only once, until a playing or stopped state clears loadingShown.
            case STATE_LOADING:
                if (loadingShown) {
                    return;
                }
                loadingText.setText(isLive ? com.sydavel.android.R.string.media_player_loading : com.sydavel.android.R.string.media_player_local_loading);
                progressContainer.setVisibility(View.VISIBLE);
                playContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.GONE);
                loadingShown = true;
                break;

            case STATE_OFFLINE:
                progressContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
                playContainer.setVisibility(View.GONE);
                showEmptyText(isLive ? com.sydavel.android.R.string.media_player_offline_stream : com.sydavel.android.R.string.media_player_offline_local);

                pickRandomBackground();
                break;

            case STATE_PLAYING:
            default:
                // A transparent background lets the video drawn on the surface show through. The
                // button switches to its stop image.
                surfaceView.setBackgroundColor(Color.TRANSPARENT);
                progressContainer.setVisibility(View.GONE);
                Drawable d = ContextCompat.getDrawable(MediaPlayerStream.this, com.sydavel.android.R.drawable.button_play_stop);
                playButton.setImageDrawable(d);
                emptyContainer.setVisibility(View.GONE);
                loadingShown = false;
                break;
        }
    }

    private void showEmptyText(int resid) {
        if (emptyText != null) {
            emptyText.setText(resid);
        }
    }

    @Override
    public final void cancelSleepTimer() {
        handler.removeCallbacksAndMessages(null);
        Toast.makeText(this, com.sydavel.android.R.string.sleep_timer_disabled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void startSleepTimer(int timer) {
        // Any earlier timer is cancelled first, so only one can be pending. For example, a timer
        // of 5400000 ms gives 5400 s, then 1 h, 30 min and 0 s for the toast. A zero or negative
        // value only cancels, without a toast.
        handler.removeCallbacksAndMessages(null);

        int seconds = timer / 1000;
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        seconds = seconds % 60;

        if (timer > 0) {
            handler.postDelayed(finishRunnable, timer);
            Toast.makeText(this,
                    String.format(getString(com.sydavel.android.R.string.sleep_timer_enabled), hours, minutes, seconds),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted by startSleepTimer. When the delay ends it closes the activity, and onStop and
     * onDestroy then stop and release the player.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public final void run() {
            finish();
        }
    };

    private void updateTitle() {
        // Sets the title only when the item has a name, upper-cased with the default locale. It
        // runs at start and again after the load task may have filled in the name.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && itemData != null && itemData.get("name") != null) {
            actionBar.setTitle(itemData.get("name").toUpperCase());
        }
    }
}
