/*
 * Plays the video whose url and name arrive in the launching intent's "item" map, drawing it on an
 * FFmpegSurfaceView through FFmpegPlayer, with auto-hiding controls, a seek bar, a cycling size
 * mode and a sleep timer. onCreate wires the views and listeners, and the player's lifetime
 * follows the surface: surfaceCreated binds the player and loads the source, and surfaceDestroyed
 * releases it and sets it to null. Results come back through playerListener, which updates the
 * play icon, seek bar and time labels and sets sourceLoaded. lastPosition (microseconds) is
 * written by user seeks and time updates and read once by the buffering callback; seeking pauses
 * the time-driven UI updates.
 */
package com.sydavel.videoplayers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydavel.android.R;
import com.sydavel.player.FFmpegError;
import com.sydavel.player.FFmpegListener;
import com.sydavel.player.FFmpegPlayer;
import com.sydavel.player.FFmpegStreamInfo;
import com.sydavel.player.FFmpegSurfaceView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import unnamed.PlayerControls;
import unnamed.ScreenKeeper;
import unnamed.SleepTimerDialog;
import unnamed.ViewUtils;

public class MediaPlayerLocal extends AppCompatActivity implements SleepTimerDialog.SleepTimerListener {
    private static final String logTag = MediaPlayerLocal.class.getName();

    private ScreenKeeper screenKeeper;

    private FFmpegSurfaceView surfaceView;
    private FFmpegPlayer player;
    /**
     * Size mode index, always 0, 1 or 2, advanced by toggleRenderingMode; starting at 2 makes the
     * first render action go to mode 0.
     */
    private int renderingMode;

    private View mediaActions;
    private View playContainer;

    /**
     * Display size in pixels, read once in onCreate and used by size modes 0 and 1.
     */
    private int screenWidth;
    private int screenHeight;

    private PlayerControls controls;
    private Handler handler;

    private ImageView playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private AppCompatSeekBar seekBar;
    /**
     * True only while the user drags the seek bar; onFFUpdateTime skips bar and label updates
     * while set.
     */
    private boolean seeking = false;
    private String title;
    private String url;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Position in microseconds; set by user seeks and every time update, and cleared after
     * onFFBuffering seeks to it.
     */
    private long lastPosition;
    /**
     * Set only when the data source loads without error; until then the play container stays
     * hidden and toggleRenderingMode resizes nothing.
     */
    private boolean sourceLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_mediaplayer_local);
        PreferenceManager.getDefaultSharedPreferences(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ViewUtils.hideSystemUi(getWindow());

        final Display display = getWindowManager().getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;

        final Intent intent = getIntent();
        // The intent must carry a HashMap under "item"; without it item is null and the next line
        // throws.
        final HashMap<String, String> item = (HashMap<String, String>) intent.getSerializableExtra("item");
        url = item.get("url");
        title = item.get("name");

        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar){
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_media_player)));
            actionBar.setTitle(ViewUtils.formatTitle(title));
        }

        // PlayerControls reports show and hide through controlsListener, which fades the overlays.
        controls = new PlayerControls(this, controlsListener);
        // Volume keys then adjust the music stream, which onKeyDown leaves to the superclass.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        screenKeeper = new ScreenKeeper();
        screenKeeper.bind(this);

        surfaceView = (FFmpegSurfaceView) findViewById(R.id.view_play_screen);
        playButton = (ImageView) findViewById(R.id.play);
        seekBar = (AppCompatSeekBar) findViewById(R.id.seekBar);
        currentTimeView = (TextView) findViewById(R.id.currentTime);
        totalTimeView = (TextView) findViewById(R.id.totalTime);
        mediaActions = findViewById(R.id.media_actions);
        playContainer = findViewById(R.id.play_container);

        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        handler = new Handler();
        // The surface callback drives the player's lifetime, so the source is only loaded once a
        // surface exists.
        surfaceView.getHolder().addCallback(surfaceCallback);
        playButton.setOnClickListener(playClickListener);
        seekBar.setOnSeekBarChangeListener(seekListener);

        renderingMode = 2;
        // Created here so the first surfaceCreated reuses it; a new one is built only after
        // surfaceDestroyed has cleared this field.
        player = new FFmpegPlayer(this);
        lastPosition = 0;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        controls.resetHideTimer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus stops the auto-hide countdown; regaining it starts a fresh one.
        if (hasFocus) controls.resetHideTimer();
        else controls.cancelAutoHide();
    }

    @Override
    protected void onDestroy() {
        // Detaching listeners and clearing this handler's queue keeps a pending sleep-timer finish
        // or other posted work from running after destruction.
        surfaceView.getHolder().removeCallback(surfaceCallback);
        surfaceView.setOnClickListener(null);
        screenKeeper.release();
        controls.cancelAutoHide();
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is null once the surface is gone; the icon is set to play either way.
        if (player != null)
            player.FFpause();

        playButton.setImageResource(R.drawable.button_play_play);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_video_player_local, menu);

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Both play/pause and play keys toggle, so KEYCODE_MEDIA_PLAY pauses when already
            // playing; handled keys return true and others go to the superclass.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayback();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                togglePlayback();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                controls.keepControlsVisible();
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys restart the hide timer but still fall through so the volume changes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            controls.resetHideTimer();
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            controls.resetHideTimer();

        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only the first touch counts; the superclass result is returned, so the touch is not
        // consumed here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                controls.keepControlsVisible();
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The dialog reports the chosen time to onTimerSet or a cancel to onTimerCancelled on
            // this activity.
            case R.id.sleep:
                final SleepTimerDialog sleepTimerDialog = new SleepTimerDialog();
                final Bundle sleepBundle = new Bundle();
                sleepBundle.putBoolean("isAlarm", true);
                sleepTimerDialog.setArguments(sleepBundle);
                sleepTimerDialog.show(getSupportFragmentManager(), SleepTimerDialog.class.getName());
                break;
            case R.id.render:
                toggleRenderingMode();
                break;
            // Home and unknown items return before the hide-timer reset; only sleep and render
            // reach it.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return true;
        }
        controls.resetHideTimer();

        return true;
    }

    @Override
    public final void onTimerSet(final int hours, final int minutes, final int seconds) {
        // Removing any earlier finish first keeps at most one sleep timer pending.
        handler.removeCallbacks(finishRunnable);
        final Calendar now = Calendar.getInstance();
        final int currentHour = now.get(Calendar.HOUR_OF_DAY);
        final int currentMinute = now.get(Calendar.MINUTE);
        final int currentSecond = now.get(Calendar.SECOND);
        final long delay;
        // The arguments are a clock time of day; a target hour before the current hour rolls to
        // tomorrow. At 22:30:00 with a target of 01:15:00: (1-22+24)h + (15-30)min + 0s = 2h45m =
        // 9,900,000 ms.
        if (hours < currentHour) {
            delay = TimeUnit.HOURS.toMillis(hours - currentHour + 24) + TimeUnit.MINUTES.toMillis(minutes - currentMinute) + TimeUnit.SECONDS.toMillis(seconds - currentSecond);
        } else {
            delay = TimeUnit.HOURS.toMillis(hours - currentHour) + TimeUnit.MINUTES.toMillis(minutes - currentMinute) + TimeUnit.SECONDS.toMillis(seconds - currentSecond);
        }
        // A target earlier within the current hour (22:10 at 22:30) yields a negative delay, so
        // nothing is posted and no toast shows.
        if (delay > 0) {
            handler.postDelayed(finishRunnable, delay);
            // The delay is shown split into hours, minutes and seconds: 9,900,000 ms becomes 2,
            // 45, 0.
            Toast.makeText(this, String.format(getString(R.string.sleep_timer_enabled), (int) TimeUnit.MILLISECONDS.toHours(delay), (int) (TimeUnit.MILLISECONDS.toMinutes(delay) % 60), (int) (TimeUnit.MILLISECONDS.toSeconds(delay) % 60)), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onTimerCancelled() {
        // Clears every callback on this handler, which includes the pending finishRunnable.
        handler.removeCallbacksAndMessages(null);
        Toast.makeText(this, R.string.sleep_timer_disabled, Toast.LENGTH_SHORT).show();
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public final void surfaceCreated(final SurfaceHolder holder) {
            // Rebuilds the player if an earlier surfaceDestroyed released it, so each new surface
            // reloads the source.
            if (player == null)
                player = new FFmpegPlayer(MediaPlayerLocal.this);
            player.setSurfaceView(surfaceView);
            player.setMpegListener(MediaPlayerLocal.this.playerListener);
            // The load result arrives in onFFDataSourceLoaded.
            player.setDataSource(url, null);
        }

        @Override
        public final void surfaceChanged(final SurfaceHolder holder, final int format,
                                         final int width, final int height) {
        }

        @Override
        public final void surfaceDestroyed(final SurfaceHolder holder) {
            // Clearing the field makes togglePlayback, onPause and the seek bar skip the player
            // until the next surface exists.
            if (player != null)
                player.release();
            player = null;
        }
    };

    private final PlayerControls.ControlsVisibilityListener controlsListener = new PlayerControls.ControlsVisibilityListener() {
        @Override
        public final void onVisibilityChanged(final boolean visible) {
            // Hiding fades the play container out only if it is showing; showing brings it back
            // only after the source has loaded.
            if (!visible) {
                if (playContainer.getVisibility() == View.VISIBLE) {
                    playContainer.setVisibility(View.GONE);
                    playContainer.startAnimation(fadeOutAnimation);
                }
                mediaActions.setVisibility(View.GONE);
            } else {
                if (sourceLoaded) {
                    playContainer.setVisibility(View.VISIBLE);
                    playContainer.startAnimation(fadeInAnimation);
                }
                mediaActions.invalidate();
                mediaActions.setVisibility(View.VISIBLE);
            }

            // Every show restarts the countdown, so controls hide again after the timer runs out.
            if (visible)
                controls.resetHideTimer();
        }
    };

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public final void onClick(final View view) {
            // This listener is registered only on the play button.
            switch (view.getId()) {
                case R.id.play:
                    togglePlayback();
                    break;
                default:
                    throw new RuntimeException();
            }
        }
    };

    /**
     * Posted by onTimerSet; ends the activity when the sleep timer runs out.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public final void run() {
            finish();
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser) {
                // Bar progress is in seconds, as set by onFFUpdateTime, and the player seeks in
                // microseconds: 90 becomes 90,000,000. Storing it lets a later buffering report
                // seek back to the spot the user chose.
                final long seekPos = progress * 1000L * 1000L;
                lastPosition = seekPos;
                if (player != null)
                    player.FFseek(seekPos);
            }
        }

        @Override
        public final void onStartTrackingTouch(final SeekBar seekBar) {
            // While dragging, auto-hide is off and time updates leave the bar alone.
            controls.cancelAutoHide();
            seeking = true;
        }

        @Override
        public final void onStopTrackingTouch(final SeekBar seekBar) {
            seeking = false;
            controls.resetHideTimer();
        }
    };

    private void togglePlayback() {
        // The icon is not changed here; onFFResume and onFFPause set it once the player confirms
        // without error.
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.FFpause();
                } else {
                    player.FFresume();
                }
            }
        } catch (IllegalStateException e) {
            // player not ready yet; ignore the request
        }
    }

    private void toggleRenderingMode() {
        // Cycles 2 → 0 → 1 → 2; the index advances even when no resize happens.
        renderingMode = (renderingMode + 1) % 3;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        if (lp != null && sourceLoaded) {
            switch (renderingMode) {
                // Mode 0 stretches to the full screen, ignoring the video's shape.
                case 0:
                    lp.height = screenHeight;
                    lp.width = screenWidth;
                    break;
                case 1: {
                    // Mode 1 keeps the video's shape at full screen height: a 1920×1080 video on a
                    // 1080-pixel-high screen gets width 1.777… × 1080 = 1920.
                    final float aspect = (float) player.getVideoWidth() / player.getVideoHeight();
                    lp.height = screenHeight;
                    lp.width = (int) (aspect * screenHeight);
                    break;
                }
                case 2:
                    // Mode 2 uses the video's own pixel size.
                    lp.height = player.getVideoHeight();
                    lp.width = player.getVideoWidth();
                    break;
                default:
                    lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    break;
            }
            // Centering keeps a frame smaller or larger than the screen balanced in the
            // FrameLayout.
            lp.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(lp);
        }
    }

    private final FFmpegListener playerListener = new FFmpegListener() {
        @Override
        public final void onFFInitListener() {
        }

        @Override
        public final void onFFDataSourceLoaded(FFmpegError error, FFmpegStreamInfo[] streamInfo) {
            // A failed load returns RESULT_CANCELED to the caller and closes the activity.
            if (error != null) {
                error.getErrorState();

                final Intent intent = new Intent();
                MediaPlayerLocal.this.setResult(Activity.RESULT_CANCELED, intent);
                MediaPlayerLocal.this.finish();
            } else {
                sourceLoaded = true;
            }
        }

        @Override
        public final void onFFResume(FFmpegError error) {
            if (error == null) {
                // The icon changes only when the player reports success, so it follows the real
                // playback state.
                playButton.setImageResource(R.drawable.button_play_stop);
            }
        }

        @Override
        public final void onFFPause(FFmpegError error) {
            if (error == null) {
                playButton.setImageResource(R.drawable.button_play_play);
            }
        }

        @Override
        public final void onFFUpdateTime(long currentUs, long totalUs, boolean finishedUs) {
            // Guards against updates arriving before the views are set up.
            if (seekBar == null || currentTimeView == null) {
                return;
            }

            if (!seeking) {
                // Microseconds become whole seconds, so bar maximum and progress share one unit,
                // the one seekListener converts back.
                final int currentSecs = (int) (currentUs / 1000 / 1000);
                final int totalSecs = (int) (totalUs / 1000 / 1000);
                seekBar.setMax(totalSecs);
                seekBar.setProgress(currentSecs);

                lastPosition = currentUs;
                // Shows mm:ss, with minutes not wrapped at 60: currentUs 3,725,000,000 → 3,725,000
                // ms → 62 minutes and 3725 − 3720 = 5 seconds, shown as "62:05".
                currentTimeView.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(currentUs / 1000),
                        TimeUnit.MILLISECONDS.toSeconds(currentUs / 1000) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentUs / 1000))
                ));
                totalTimeView.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(totalUs / 1000),
                        TimeUnit.MILLISECONDS.toSeconds(totalUs / 1000) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalUs / 1000))
                ));
            }

            // The end check runs even during a drag, so reaching the end always closes the
            // activity.
            if (finishedUs) {
                finish();
            }
        }

        @Override
        public final void onFFStop(FFmpegError error) {
        }

        @Override
        public final void onFFSeeked(FFmpegError error) {
            // After any seek the icon is set to the stop image, whatever the error value.
            playButton.setImageResource(R.drawable.button_play_stop);
        }

        @Override
        public final void onFFBuffering(int percent) {
            // When buffering is reported, seeks once to the last known position and then clears
            // it; later time updates set it again.
            // lastPosition outlives player re-creation, so a reloaded source resumes there once it
            // starts buffering.
            if (player != null && lastPosition > 0){
                player.FFseek(lastPosition);
                lastPosition = 0;
            }
        }
    };

}
