/*
 * Shows playback controls for one media item that a bound CastService casts, and talks to that
 * service only through Messengers. onCreate binds the service and hands the launch intent to
 * handleIntent. Action-less launches start casting through startCasting, while cancel and pause
 * actions are forwarded as messages, or deferred until the connection exists. Each outgoing
 * message carries replyMessenger, so the service's answers reach PlayerHandler, which drives the
 * spinner, play/pause icon, times, seek bar and error text. Media-route selection events restart
 * or end casting, and serviceMessenger, bound, duration, retryAvailable and mIntentPending are the
 * state these paths share.
 */
package com.sydavel.videoplayers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sydavel.android.AboutActivity;
import com.sydavel.android.HelpActivity;
import com.sydavel.android.R;
import com.sydavel.android.UserSettingsActivity;
import com.sydavel.cast.CastService;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import unnamed.CastingControllerDialog;
import unnamed.CastIdHelper;

public class MediaLocalCastPlayer extends Activity implements ServiceConnection {
    /**
     * Set as replyTo on every outgoing message, so all service replies land in PlayerHandler. The
     * handler holds the activity only weakly.
     */
    private final Messenger replyMessenger = new Messenger(new PlayerHandler(this));
    private MediaRouter mediaRouter;
    private MediaRouteSelector routeSelector;
    private ImageView image;
    private View progressBar;
    private TextView progressBarText;
    private ImageView playPauseView;
    private View stopButton;
    private TextView partialTime;
    private TextView totalTime;
    private SeekBar seekBar;
    private MenuItem castMenuItem;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every sender checks it
     * and silently drops its message while it is null.
     */
    private Messenger serviceMessenger = null;
    /**
     * Set true right after bindService and cleared in disconnectService, so unbindService runs at
     * most once per bind even if several failure paths call disconnectService.
     */
    private boolean bound;
    /**
     * Taken from the "duration" extra in startCasting. The seek listener uses it to turn a
     * seek-bar fraction into an absolute position.
     */
    private int duration;
    /**
     * Only error message 9 sets this. It allows one tap on the image or the error text to restart
     * casting, and it is cleared after that retry.
     */
    private boolean retryAvailable = false;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.playPauseView:
                    pausePlayback();
                    break;
                case R.id.stopButton:
                    stopAndFinish();
                    break;
                case R.id.image:
                    if (retryAvailable) {
                        startCasting();
                        retryAvailable = false;
                    }
                    break;
                case R.id.progressBarText:
                    if (retryAvailable) {
                        startCasting();
                        retryAvailable = false;
                    }
                    break;
            }
        }
    };
    /**
     * True when an action intent arrived before the service connected. onServiceConnected replays
     * getIntent() and then clears it.
     */
    private boolean mIntentPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayOptions(0xE);
        setContentView(R.layout.video_cast_player_local);
        // Binding completes asynchronously, so serviceMessenger is still null when handleIntent
        // runs below; any action intent at launch is therefore deferred.
        bindService(new Intent(this, CastService.class), this, BIND_AUTO_CREATE);
        bound = true;
        image = (ImageView) findViewById(R.id.image);
        progressBar = findViewById(R.id.progressBar);
        progressBarText = (TextView) findViewById(R.id.progressBarText);
        playPauseView = (ImageView) findViewById(R.id.playPauseView);
        stopButton = findViewById(R.id.stopButton);
        partialTime = (TextView) findViewById(R.id.parcialTime);
        totalTime = (TextView) findViewById(R.id.totalTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        mediaRouter = MediaRouter.getInstance(this);
        // Matches routes that support either the app's casting control category or generic remote
        // playback. onResume registers it with an active scan.
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastIdHelper.getControlCategory(getString(R.string.casting_id)))
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        playPauseView.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
        image.setOnClickListener(clickListener);
        progressBarText.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // Runs last because startCasting touches progressBar and progressBarText, which must
        // already be looked up.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Cancel and pause actions need a live service connection; a null action means a plain launch
     * that starts casting.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (serviceMessenger != null) {
                // Clearing the action after handling keeps the same intent from acting again when
                // it is replayed. Other actions are neither handled nor cleared.
                if (action.equals("com.sydavel.download.ActionCancel")) {
                    stopAndFinish();
                    intent.setAction(null);
                } else if (action.equals("com.sydavel.download.ActionPause")) {
                    pausePlayback();
                    intent.setAction(null);
                }
            } else {
                // Activity.onNewIntent does not replace getIntent(), so copying the action onto
                // getIntent() is what lets onServiceConnected replay it later.
                getIntent().setAction(action);
                mIntentPending = true;
            }
        } else {
            // Casting starts only when Play Services reports SUCCESS. Any other result shows the
            // library's error dialog, with request code 0.
            final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MediaLocalCastPlayer.this);
            switch (result) {
                case ConnectionResult.SUCCESS:
                    startCasting();
                    return;
                default:
                    GooglePlayServicesUtil.getErrorDialog(result, MediaLocalCastPlayer.this, 0).show();
                    return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addCallback in onResume, so the router does not keep calling into a
        // destroyed activity.
        if (mediaRouter != null) {
            mediaRouter.removeCallback(routerCallback);
        }
        disconnectService();
        // Dropping the bitmap lets the image memory be released with the activity.
        if (image != null) {
            image.setImageBitmap(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaRouter != null) {
            // Re-registered on every resume with an active scan, so route changes are seen while
            // the screen is visible.
            mediaRouter.addCallback(routeSelector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
    }

    @Override
    public void onPause() {
        // Only a finishing activity drops the callback here; otherwise it stays registered through
        // pause until onDestroy removes it.
        if (isFinishing() && mediaRouter != null) {
            mediaRouter.removeCallback(routerCallback);
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu_cast, menu);
        castMenuItem = menu.findItem(R.id.media_route_menu_item);
        // Tapping the route item opens CastingControllerDialog through menuItemClickListener.
        castMenuItem.setOnMenuItemClickListener(menuItemClickListener);
        return true;
    }

    public void onClickOverflow(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.settings:
                intent = new Intent(this, UserSettingsActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the target screen forward
                // instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.help:
                intent = new Intent(this, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.about:
                intent = new Intent(this, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
        }
    }

    /**
     * Sends message 8. The icon is not changed here; it follows the state the service reports back
     * in message 16. A RemoteException means the service is gone, so the connection is torn down.
     */
    private void pausePlayback() {
        try {
            final Message msg = Message.obtain(null, 8);
            msg.replyTo = replyMessenger;
            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
            }
        } catch (final RemoteException e) {
            disconnectService();
        }
    }

    private void setActionBarTitle(String title) {
        if (title != null && getActionBar() != null) {
            getActionBar().setTitle(title);
        }
    }

    /**
     * The stop message is best effort: the activity finishes even when no service is connected or
     * the send fails.
     */
    private void stopAndFinish() {
        try {
            final Message msg = Message.obtain(null, 6);
            msg.replyTo = replyMessenger;
            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
            }
        } catch (final RemoteException e) {
            disconnectService();
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Called on launch, on retry after error 9 and on route selection, each time re-reading the
     * current intent's extras. The "file" extra travels under the map key "url". The spinner is
     * shown until message 3 or 16 hides it.
     */
    private void startCasting() {
        Intent FileIntent = new Intent(this, CastService.class);
        String output_item_name = getIntent().getExtras().getString("name");
        String output_item_media = getIntent().getExtras().getString("file");
        String output_item_img = getIntent().getExtras().getString("img");
        duration = getIntent().getExtras().getInt("duration");
        final HashMap item = new HashMap();
				item.put("url", output_item_media);
				item.put("name", output_item_name);
				item.put("img", output_item_img);
        setActionBarTitle(output_item_name);

        FileIntent.putExtra("duration", duration);
        // HashMap is Serializable, so the whole item map travels as one extra.
        FileIntent.putExtra("item", (Serializable) item);
        FileIntent.putExtra("islive", false);
        startService(FileIntent);

        progressBarText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private final MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final FragmentManager manager = getFragmentManager();

            // Create and show the dialog.
            if (manager.findFragmentByTag("CastingControllerDialog") == null) {
                new CastingControllerDialog().show(manager, "CastingControllerDialog");
            }
            return false;
        }
    };

    /**
     * Runs on the main thread, where CastService replies arrive. The WeakReference keeps a pending
     * message from holding a destroyed activity.
     */
    static final class PlayerHandler extends Handler {
        private final WeakReference<MediaLocalCastPlayer> playerRef;

        public PlayerHandler(final MediaLocalCastPlayer player) {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final MediaLocalCastPlayer player = playerRef.get();
            // Replies are ignored once the activity is collected or the service connection is
            // lost.
            if (player == null || player.serviceMessenger == null) {
                return;
            }
            switch (msg.what) {
                // Hides the spinner and any error text, then reveals the play/pause button without
                // changing its icon.
                case 3:
                    player.progressBar.setVisibility(View.GONE);
                    player.progressBarText.setVisibility(View.GONE);
                    player.playPauseView.setVisibility(View.VISIBLE);
                    break;
                case 16:
                    final int playbackState = msg.arg1;
                    // 17 marks the playing state
                    final boolean isPlaying = playbackState == 17;

                    player.progressBar.setVisibility(View.GONE);
                    player.progressBarText.setVisibility(View.GONE);
                    player.playPauseView.setVisibility(View.VISIBLE);
                    player.playPauseView.setImageResource(isPlaying ? R.drawable.btn_pause_large : R.drawable.btn_play_large);
                    break;
                case 14:
                    player.setActionBarTitle((String) msg.obj);
                    break;
                case 15:
                    // arg1 is the current position and arg2 the total, both in milliseconds.
                    final int videoProgressCur = msg.arg1;
                    final int videoProgressTot = msg.arg2;
                    // Minutes come first and the remainder becomes seconds. For example, 125000 ms
                    // is 2 minutes and 125 - 120 = 5 seconds, shown as "02:05"; 100 minutes or
                    // more prints three digits.
                    player.partialTime.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(videoProgressCur),
                            TimeUnit.MILLISECONDS.toSeconds(videoProgressCur) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoProgressCur))));
                    player.totalTime.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(videoProgressTot),
                            TimeUnit.MILLISECONDS.toSeconds(videoProgressTot) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(videoProgressTot))));
                    // The seek bar works in milliseconds of the reported total, so setProgress
                    // matches arg1 directly.
                    player.seekBar.setMax(videoProgressTot);
                    player.seekBar.setProgress(videoProgressCur);
                    break;
                case 9:
                case 10:
                case 11:
                    // All three error codes share one layout: the text is centred with a warning
                    // icon, the spinner and button are hidden, and the image is cleared.
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) player.progressBarText.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    player.progressBar.setVisibility(View.GONE);
                    player.playPauseView.setVisibility(View.GONE);
                    player.progressBarText.setVisibility(View.VISIBLE);
                    player.progressBarText.setLayoutParams(layoutParams);
                    player.image.setImageBitmap(null);
                    player.progressBarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_warning, 0, 0, 0);
                    // Only code 9 enables retry by tap; codes 10 and 11 leave retryAvailable as it
                    // was.
                    switch (msg.what) {
                        case 9:
                            player.progressBarText.setText(player.getString(R.string.casting_error));
                            player.retryAvailable = true;
                            break;
                        case 10:
                            player.progressBarText.setText(player.getString(R.string.offline_stream));
                            break;
                        case 11:
                            player.progressBarText.setText(String.format(player.getString(R.string.casting_error_status),
                                    player.mediaRouter.getSelectedRoute().getName()));
                            break;
                        default:
                            player.progressBarText.setText(player.getString(R.string.offline_stream));
                            break;
                    }
                    break;
                default:
                    // Unknown codes fall through to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only user drags send a seek. The setProgress calls made for message 15 have fromUser
            // false, so progress updates do not echo back to the service.
            if (fromUser) {
                try {
                    final Message msg = Message.obtain(null, 19);
                    // The seek fraction is scaled by the launch duration. For example, progress 50
                    // of max 200 with duration 600000 gives 0.25 × 600000 = 150000.
                    msg.arg1 = (int) ((progress * 1.0) / seekBar.getMax() * duration);
                    msg.replyTo = replyMessenger;
                    if (serviceMessenger != null) {
                        serviceMessenger.send(msg);
                    }
                } catch (final RemoteException e) {
                    disconnectService();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Message 2 is sent before unbinding. A failed send is ignored because unbinding must happen
     * either way.
     */
    private void disconnectService() {
        if (bound) {
            if (serviceMessenger != null) {
                try {
                    final Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (final RemoteException e) {
                }
            }

            unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Wraps the binder, then sends message 1 carrying replyMessenger before replaying any
        // deferred action. If the send throws, mIntentPending stays set.
        serviceMessenger = new Messenger(service);
        try {
            final Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
            if (mIntentPending) {
                handleIntent(getIntent());
                mIntentPending = false;
            }
        } catch (final RemoteException e) {
            disconnectService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Only the messenger is cleared; bound stays true, so a later disconnectService still
        // unbinds.
        serviceMessenger = null;
    }

    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteSelected(router, info);
            new StringBuilder("Connected to ").append(info.getName());
            startCasting();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteUnselected(router, info);
            // Falls back to the default route first, then stops the service and closes the player.
            mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
            // Stop and finish the player
            stopAndFinish();
        }
    };
}
