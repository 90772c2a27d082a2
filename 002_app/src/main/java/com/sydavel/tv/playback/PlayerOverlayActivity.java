/*
 * Plays one content item full screen. onCreate reads the item from the intent's query string. Each
 * onResume or item update then runs a LoadItemTask on a single-thread executor, which takes the
 * item's own path, asks the ResolverRouter, or fetches the category list and resolves the entry
 * with the same id. The result becomes the FFmpegPlayer data source, and the ffmpegListener
 * callbacks then drive setPlaybackState, which switches the video, empty and progress views and
 * the isPlaying and isBuffering flags. The overlay controls fragment calls back to toggle pause,
 * cycle the rendering mode, swap the item, and set or cancel a sleep timer. The rendering mode is
 * saved to default shared preferences in onStop and read back in onCreate.
 */
package com.sydavel.tv.playback;

import app.util.ActivityLauncher;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.preference.PreferenceManager;

import app.config.ApiConfig;
import app.net.HttpClient;
import app.net.RequestException;
import app.extractor.ResolverRouter;
import app.controls.ControlsHideTimer;
import app.tv.browse.ErrorFragment;
import app.tv.browse.GeoBlockErrorFragment;
import app.player.ui.PlayerControlsFragment;
import app.ui.dialog.TimePickerDialog;
import app.eldabex.AppUtils;
import app.eldabex.ContentPrefs;
import app.eldabex.LockHolder;
import app.eldabex.NumericComparator;

import com.sydavel.android.R;
import com.sydavel.player.FFmpegDisplay;
import com.sydavel.player.FFmpegError;
import com.sydavel.player.FFmpegListener;
import com.sydavel.player.FFmpegPlayer;
import com.sydavel.player.FFmpegStreamInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen TV player that resolves the item passed in the intent and plays it with FFmpeg,
 * with the playback controls shown in an overlay fragment.
 */
public class PlayerOverlayActivity extends FragmentActivity implements TimePickerDialog.TimeSelectionListener, PlayerControlsFragment.PlayerCallback {
	
	public static final String TAG = PlayerOverlayActivity.class.getName();

	private static final int PLAYBACK_STATE_UNKNOWN = -1;
	private static final int PLAYBACK_STATE_OFFLINE = 1;
	private static final int PLAYBACK_STATE_PLAYING = 2;
	private static final int PLAYBACK_STATE_BUFFERING = 3;
	private static final int PLAYBACK_STATE_ERROR = 4;
	private static final int PLAYBACK_STATE_PAUSED = 5;

	public FFmpegPlayer player;
	public Map<String, String> streamInfos;
	/**
	 * Set in onCreate when building the player throws; while true, reloadItem starts no load and
	 * onPostExecute never calls setDataSource.
	 */
	public boolean playerInitFailed;
	/**
	 * Set in onStop and cleared in onResume, so a load that finishes after the screen stopped
	 * drops its result instead of starting playback.
	 */
	public boolean isStopped;
	// Item loads run one after another on this screen's own thread.
	private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
	public boolean isBuffering;
	public boolean isDataSourceLoaded;
	public boolean isPlaying;
	/**
	 * Starts true in onCreate and is recomputed once the data source loads; while true,
	 * onFFUpdateTime leaves the controls row untouched.
	 */
	public boolean isLive;
	/**
	 * True when the parsed item has a "geoblock" key at all, whatever its value.
	 */
	public boolean isGeoBlocked;
	public int audioStreamIndex;
	public int subtitleStreamIndex;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Values 0 to 3 select a layout in applyRenderingMode; any other value, such as an
	 * out-of-range saved preference, falls to the match-parent default.
	 */
	public int renderingMode;
	/**
	 * These three come from the "result", "headers" and "options" keys of the load result; a
	 * directly played path leaves headers and options null.
	 */
	public String dataSourcePath;
	public String dataSourceHeaders;
	public String dataSourceOptions;
	public HashMap<String, String> itemData;
	public PlayerControlsFragment controlsFragment;
	public ResolverRouter resolverRouter;
	public Handler handler;
	public SurfaceView surfaceView;
	public TextView emptyText;
	public View videoContainer;
	public View emptyContainer;
    public LockHolder lockHolder;

	// Updates the views and the playback flags for the given state
	public static void setPlaybackState(PlayerOverlayActivity a, int state) {
		switch (state) {
			case PLAYBACK_STATE_UNKNOWN:
				a.videoContainer.setVisibility(View.GONE);
				a.emptyContainer.setVisibility(View.VISIBLE);
				a.controlsFragment.setProgressVisible(false);
				a.showEmptyText(R.string.media_player_unsupported);
				a.applyBackground(true);
				return;
			case PLAYBACK_STATE_ERROR:
				a.videoContainer.setVisibility(View.GONE);
				a.emptyContainer.setVisibility(View.VISIBLE);
				a.controlsFragment.setProgressVisible(false);
				a.showEmptyText(R.string.media_player_connection_error);
				a.applyBackground(true);
				return;
			case PLAYBACK_STATE_OFFLINE:
				a.emptyContainer.setVisibility(View.VISIBLE);
				a.controlsFragment.setProgressVisible(false);

				if (a.isGeoBlocked) {
					a.emptyText.setClickable(true);
					GeoBlockErrorFragment errorFragment = new GeoBlockErrorFragment();
					a.getSupportFragmentManager().beginTransaction()
						.add(R.id.fragment_container, errorFragment, ErrorFragment.class.getName())
						.commit();
				} else {
					a.showEmptyText(a.isLive ? R.string.media_player_offline_stream : R.string.media_player_offline_local);
				}

				a.applyBackground(false);
				return;
			case PLAYBACK_STATE_BUFFERING:
				// The flag check keeps repeated buffering callbacks from redoing the view changes;
				// only the playing and paused states clear it again.
				if (a.isBuffering) {
					// already buffering, skipping
					return;
				}

				a.applyBackground(true);
				a.emptyContainer.setVisibility(View.GONE);
				a.controlsFragment.setProgressVisible(true);
				a.isPlaying = false;
				a.isBuffering = true;
				return;
			case PLAYBACK_STATE_PAUSED:
				a.surfaceView.setBackgroundColor(Color.BLACK);
				a.controlsFragment.updatePlayPauseIcon(false);
				a.isBuffering = false;
				a.isPlaying = false;
				return;
			case PLAYBACK_STATE_PLAYING:
			default:
				a.surfaceView.setBackgroundColor(Color.TRANSPARENT);
				a.videoContainer.setVisibility(View.VISIBLE);
				a.controlsFragment.setProgressVisible(false);
				a.isBuffering = false;
				a.isPlaying = true;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// If the OSD is active, every key press should reset the timeout timer for the OSD
		if(controlsFragment != null) {
			controlsFragment.handler.removeCallbacksAndMessages(null);
			// Each key press restarts the 5000 ms countdown, so the controls hide five seconds
			// after the last key.
			controlsFragment.handler.postDelayed(controlsFragment.hideControlsTask, 5000);
		}
		// In any case, forward the event
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onNextRequested() {
		// Cycles through the four modes and wraps, for example 3 becomes (3 + 1) % 4 = 0.
		renderingMode = (renderingMode + 1) % 4;
		applyRenderingMode();
	}
	
	public static class LoadItemTask extends AsyncTask<Void, Void, HashMap<String, String>> {

		public final WeakReference<PlayerOverlayActivity> activityRef;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			PlayerOverlayActivity a = activityRef.get();
			if (a != null) {
				// Runs on the main thread before the background work, so the buffering views show
				// while the item resolves.
				setPlaybackState(a, PLAYBACK_STATE_BUFFERING);
			}
		}

		public LoadItemTask(PlayerOverlayActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public HashMap<String, String> doInBackground(Void... params) {
			PlayerOverlayActivity a = activityRef.get();

			// A collected or finishing activity, or no item data, ends the load with null;
			// onPostExecute then either ignores it or shows the offline or error state.
			if (null == a || a.isFinishing() || a.itemData == null) {
				return null;
			}

			HashMap<String, String> resolverPayload = null;

			// items that carry their own path are played directly
			if (a.itemData.containsKey("path")) {
				resolverPayload = new HashMap<>();
				resolverPayload.put("result", a.itemData.get("path"));
				return resolverPayload;
			}

			// resolve standard channel urls
			resolverPayload = a.resolverRouter.resolve(a.itemData, false);

			// A resolver result counts only if it has a "result" key; otherwise the category
			// lookup below is tried.
			if (resolverPayload != null && resolverPayload.containsKey("result")) {
				return resolverPayload;
			}

			// otherwise look the item up by its id in the list of its category and resolve that entry
			String itemId = a.itemData.get("_id");
			String categoryName = a.itemData.get("category");

			HashMap<String, String> postBody = new HashMap<>();
			postBody.put("data", categoryName);

			ContentPrefs prefs = new ContentPrefs();
			try {
				HttpClient client = HttpClient.createWithToken();
				ArrayList<HashMap<String, String>> items = prefs.parseList(client.performPost(new String(ApiConfig.listEndpoint), postBody).body);
				if (items == null) {
					return null;
				}

				for (HashMap<String, String> item : items) {
					if (item == null) {
						continue;
					}

					String task = item.get("_id");

					// The first entry whose "_id" equals the item's id wins; its name is copied
					// into itemData and its resolved map is returned even when it has no "result".
					if (task != null && task.equals(itemId)) {
						a.itemData.put("name", item.get("name"));
						resolverPayload = a.resolverRouter.resolve(item, false);
						return resolverPayload;
					}
				}
			} catch (RequestException e) {
			}

			// Reached when the request fails or no entry matches the id. Null is returned so the
			// offline or error state is shown.
			return null;
		}

		@Override
		public void onPostExecute(HashMap<String, String> o) {
			super.onPostExecute(o);

			PlayerOverlayActivity a = activityRef.get();

			// Results for a stopped or finishing screen are dropped, so a late load cannot start
			// playback in the background.
			if (null == a || a.isFinishing() || a.isStopped) {
				return;
			}

			if (o == null) {
				// With a connection the item is shown as offline; without one the connection error
				// is shown.
				setPlaybackState(a, ActivityLauncher.isConnected(a) ? PLAYBACK_STATE_OFFLINE : PLAYBACK_STATE_ERROR);
				return;
			}

			a.dataSourcePath = o.get("result");
			a.dataSourceHeaders = o.get("headers");
			a.dataSourceOptions = o.get("options");

			if (!a.playerInitFailed) {
				// The listener is attached before setDataSource, so the load callback reaches
				// onFFDataSourceLoaded.
				a.player.setMpegListener(a.ffmpegListener);
				a.player.setDataSource(a.dataSourcePath, a.dataSourceHeaders, a.dataSourceOptions);	
			}
	 	}
	}

	public final void applyRenderingMode() {

		String.format("SetRenderingMode: %d", renderingMode);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

		// Nothing is laid out until a data source has loaded, because the modes below need the
		// video size.
		if (null == params || !isDataSourceLoaded || null == player) {
			return;
		}

		int width;

		switch (renderingMode) {
			case 0: // scale up to the screen width
				// The factor applies only when the screen is wider than the video: a 1280x720
				// video on a 1920 screen gets 1.5 and becomes 1920x1080, while a 2560-wide video
				// keeps its size.
				width = (int) (player.getVideoWidth() * (screenWidth > player.getVideoWidth() ? screenWidth / (float) player.getVideoWidth() : 1));
				params.height = (int) (player.getVideoHeight() * (screenWidth > player.getVideoWidth() ? screenWidth / (float) player.getVideoWidth() : 1));
				break;
			case 1: // stretch to the screen
				width = screenWidth;
				params.height = screenHeight;
				break;
			case 2: // original video size
				width = player.getVideoWidth();
				params.height = player.getVideoHeight();
				break;
			case 3: // screen height, keeping the video aspect ratio
				// Width follows the video aspect ratio: on a 1080-high screen a 640x480 video
				// becomes 1080 * 1.333 = 1440 wide.
				width = (int) (screenHeight * (player.getVideoWidth() / (float) player.getVideoHeight()));
				params.height = screenHeight;
				break;
			default:
				width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		params.width = width;
		params.gravity = Gravity.CENTER;

		surfaceView.setLayoutParams(params);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tv_video_mediaplayer_stream);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		android.view.Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		new ControlsHideTimer(this, 3, 2, null).start();

		resolverRouter = new ResolverRouter(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        lockHolder = new LockHolder();
        lockHolder.acquireLocks(this);

		surfaceView = (SurfaceView) findViewById(R.id.view_play_screen);
		videoContainer = findViewById(R.id.video_container);
		emptyContainer = findViewById(R.id.empty_container);
		emptyText = (TextView) findViewById(R.id.empty_text);

		handler = new Handler();

        // Load video rendering preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read here and written back in onStop under the same key, with 0 as the default mode.
		renderingMode = prefs.getInt("com.sydavel.android.preferences.player.rendering", 0);

		itemData = AppUtils.parseQuery(getIntent().getStringExtra("item"));
		isGeoBlocked = itemData.containsKey("geoblock");

		Bundle extras = getIntent().getExtras();

		// Integer.MAX_VALUE stands for a missing "_id" extra and is passed on to the controls
		// fragment.
		int tag = Integer.MAX_VALUE;

		if (extras != null && extras.containsKey("_id")) {
			tag = extras.getInt("_id", Integer.MAX_VALUE);
		}

		controlsFragment = new PlayerControlsFragment();
		controlsFragment.setProgressVisible(true);

		String streamInfo = AppUtils.buildQuery(itemData);

		if (extras != null) {
			extras.putString("item", streamInfo);
			// The live flag given to the fragment defaults to true when the intent does not carry
			// it.
			extras.putBoolean("islive", getIntent().getBooleanExtra("islive", true));
			extras.putInt("_id", tag);
		}

		controlsFragment.setArguments(extras);

		getSupportFragmentManager().beginTransaction()
			.add(R.id.fragment_container, controlsFragment, PlayerControlsFragment.class.getName())
			.commit();

		try {
			streamInfos = new TreeMap<>(new NumericComparator());

			// The layout's surface view must also implement FFmpegDisplay; a failing cast or
			// constructor is caught as a RuntimeException and marks init as failed.
			player = new FFmpegPlayer((FFmpegDisplay) surfaceView, PlayerOverlayActivity.this);

			playerInitFailed = false;
		} catch (RuntimeException x) {
			playerInitFailed = true;
		}

		isLive = true;
	}
	
	public final FFmpegListener ffmpegListener = new FFmpegListener() {
		@Override
		public void onFFDataSourceLoaded(FFmpegError error, FFmpegStreamInfo[] list) {
			if (error != null) {
				// An error whose state ordinal is not 0 shows the offline state; ordinal 0 shows
				// the connection error.
				PlayerOverlayActivity.setPlaybackState(PlayerOverlayActivity.this, error.getErrorState().ordinal() != 0 ? PLAYBACK_STATE_OFFLINE : PLAYBACK_STATE_ERROR);
				PlayerOverlayActivity.this.setResult(RESULT_CANCELED);
			} else {
				if (list != null) {
					for (FFmpegStreamInfo info : list) {
						FFmpegStreamInfo.CodecType type = info.getMediaType();
						// Ordinal 1 stores the selected stream into audioStreamIndex and ordinal 2
						// into subtitleStreamIndex; every other kind hits continue, so only these
						// two kinds reach streamInfos.
						switch (type.ordinal()) {
							case 1:
								audioStreamIndex = info.getSelectedStream();
								break;
							case 2:
								subtitleStreamIndex = info.getSelectedStream();
								break;
							default:
								continue;
						}
						// Keys are stream numbers ordered by the NumericComparator; a repeated
						// stream number replaces the earlier entry.
						streamInfos.put(String.valueOf(info.getStreamNumber()), info.getStreamInfo());
					}
				}

		 		setPlaybackState(PlayerOverlayActivity.this, PLAYBACK_STATE_PLAYING);
	 			// The flag must be set before applyRenderingMode, which otherwise returns without
	 			// sizing the surface.
	 			isDataSourceLoaded = true;
	 			applyRenderingMode();
	 			// A duration of 0 marks the stream as live, which turns off time updates in the
	 			// controls.
	 			isLive = (player.getVideoDuration() == 0);
	 			// Playback starts as soon as the source loads; onFFResume then switches the
	 			// play/pause icon.
	 			player.FFresume();
				setResult(RESULT_OK);
			}
		}

		@Override
		public void onFFResume(FFmpegError error) {
			if (error == null) {
				controlsFragment.updatePlayPauseIcon(true);
				isPlaying = true;
			}
		}

		@Override
		public void onFFPause(FFmpegError error) {
			if (error == null) {
				controlsFragment.updatePlayPauseIcon(false);
				isPlaying = false;
			}
		}

		@Override
		public void onFFSeeked(FFmpegError error) {
		}

		@Override
		public void onFFStop(FFmpegError error) {
		}

		@Override
		public void onFFFinished() {
		}

        @Override
        public void onFFSizeChanged(int width, int height) {
        }

        @Override
		public void onFFUpdateTime(long time, long duration) {
			if (isLive) { return; }
			// Both values are divided by 1000 before reaching the row, so 65400 becomes 65.
			int seconds = (int) (time / 1000);
			int duration_seconds = (int) (duration / 1000);
			if (controlsFragment.rowAdapter != null) {
				// The controls row is the first item of the fragment's row adapter; either lookup
				// may find no row and is then skipped.
				PlaybackControlsRow row = (PlaybackControlsRow) controlsFragment.rowAdapter.get(0);
                if (row != null)
                    row.setCurrentPosition(seconds);
			}
            if (controlsFragment.rowAdapter != null) {
                PlaybackControlsRow row = (PlaybackControlsRow) controlsFragment.rowAdapter.get(0);
                if (row != null)
                    row.setDuration(duration_seconds);
            }
		}

		@Override
		public void onFFBuffering(int percent) {
	 	    // Only a full 100 percent switches to the playing state; lower values keep or enter
	 	    // buffering.
	 	    if (percent >= 100) {
				setPlaybackState(PlayerOverlayActivity.this, PLAYBACK_STATE_PLAYING);
    	    } else {
				setPlaybackState(PlayerOverlayActivity.this, PLAYBACK_STATE_BUFFERING);
    	    }
        }

        @Override
        public void onFFInitListener() {
    	    setPlaybackState(PlayerOverlayActivity.this, PLAYBACK_STATE_BUFFERING);
        }
	};

	@Override
	public void onResume() {
		super.onResume();
		isStopped = false;
		// Every resume, including the first after onCreate, starts a new load of the current item.
		reloadItem();
	}

	@Override
	public void onTimeSelected(int delay) {
		// Clearing the handler drops any earlier sleep timer, so only the newest selection counts;
		// a delay of 0 just cancels.
		handler.removeCallbacksAndMessages(null);
		long delayMillis = TimeUnit.SECONDS.toMillis(delay);

		// The seconds are split for the toast, for example 3725 gives 1 hour, 2 minutes and 5
		// seconds.
		int hours = delay / 3600;
		int remainder = delay % 3600;
		int minutes = remainder / 60;
		int seconds = remainder % 60;

		if (delayMillis > 0L) {
			handler.postDelayed(finishRunnable, delayMillis);
			Toast.makeText(this, String.format(getString(R.string.sleep_timer_enabled), hours, minutes, seconds), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRefreshRequested() {
		try {
			// The local flag is flipped right away, and onFFResume or onFFPause set it again when
			// the player reports back; an IllegalStateException leaves it unchanged.
			if (isPlaying) { player.FFpause(); } else { player.FFresume(); }
			isPlaying = !isPlaying;
		} catch (IllegalStateException x) {
			return;
		}
	}

	@Override
	public void onItemUpdated(String item) {
		if (item != null) {
			// A null item keeps the current data and starts no reload.
			itemData = AppUtils.parseQuery(item);
			reloadItem();
		}
	}

	@Override
	public void onCancelled() {
		handler.removeCallbacksAndMessages(null);
		Toast.makeText(this, R.string.sleep_timer_disabled, Toast.LENGTH_SHORT).show();
	}

	public final void applyBackground(boolean video) {
	    // Geo-blocked items always get a black surface, never the random color.
	    if (video || isGeoBlocked) {
			surfaceView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
		} else {
			Random random = new Random();
			TypedArray obtainTypedArray = getResources().obtainTypedArray(R.array.categories_action_bar_colors);
			// Picks a random entry of the color array for the empty container's background on each
			// offline display.
			int randomColor = random.nextInt(obtainTypedArray.length());
			emptyContainer.setBackgroundColor(ContextCompat.getColor(this, obtainTypedArray.getResourceId(randomColor, 0)));
			obtainTypedArray.recycle();
		}

		// Every call reports a cancelled result; a successful data source load later replaces it
		// with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	public final void reloadItem() {
		// The progress indicator is shown even when init failed and no load is started.
		controlsFragment.setProgressVisible(true);

		if (!playerInitFailed) {
			// Runs on this screen's own single-thread executor, so loads started by a resume and
			// an item update run one after another, and no other app task delays them.
			new LoadItemTask(this).executeOnExecutor(loadExecutor);
		}
	}

	public final void showEmptyText(int resId) {
		if (emptyText != null) {
			emptyText.setText(resId);
		}
	}

	public final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted by onTimeSelected, so the screen closes when the sleep timer runs out.
			finish();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Shutdown refuses new loads but lets a queued or running one finish; its weak reference
		// and the finishing check keep it from touching the screen.
		loadExecutor.shutdown();

		if (player != null) {
			player.FFRelease();
		}

		// Router release, lock release and clearing the handler undo the setup from onCreate;
		// clearing the handler also drops a pending sleep timer.
		resolverRouter.release();
		surfaceView.setOnClickListener(null);
        lockHolder.releaseLocks();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		isStopped = true;

		if (player != null) {
			// The player is stopped, not released, so onResume can load into it again.
			player.FFstop();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Saves the current mode so the next onCreate starts with it.
		editor.putInt("com.sydavel.android.preferences.player.rendering", renderingMode);
		editor.apply();
	}
}
