/*
 * Controls playback on a cast device by exchanging Messenger messages with CastService, which it
 * both binds to and starts. Launch and new intents go through handleIntent: an intent without an
 * action checks Google Play Services and starts the service with the launching intent's item.
 * Cancel or pause actions become stop or toggle messages, held in pendingIntent until
 * onServiceConnected supplies serviceMessenger and registers this client. Replies arrive on
 * PlayerHandler, which switches between spinner, play/pause button and error text. A MediaRouter
 * callback restarts the service on route selection and stops on unselection; stopping finishes the
 * activity, and onDestroy unregisters and unbinds.
 */
package com.sydavel.videoplayers;

import android.app.ActionBar;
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
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sydavel.android.AboutActivity;
import com.sydavel.android.HelpActivity;
import com.sydavel.android.R;
import com.sydavel.android.UserSettingsActivity;
import com.sydavel.cast.CastService;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import unnamed.CastIdHelper;
import unnamed.CastingControllerDialog;

public class MediaCastPlayer extends Activity implements ServiceConnection {

    /**
     * Sent as replyTo on each outgoing message so the service can answer; its Handler is created
     * with the looper of the thread constructing the activity.
     */
    private final Messenger replyMessenger = new Messenger(new PlayerHandler(this));
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the senders check it,
     * and PlayerHandler drops replies while it is null.
     */
    private Messenger serviceMessenger = null;
    /**
     * Guards disconnectService so unregistering and unbindService happen at most once, even when a
     * RemoteException path and onDestroy both call it.
     */
    private boolean isBound;
    /**
     * Set together with pendingIntent when an action intent arrives before the service is
     * connected; onServiceConnected replays the intent and clears the flag.
     */
    private boolean intentPending;
    private Intent pendingIntent;
    private MediaRouteSelector routeSelector;
    private MediaRouter mediaRouter;
    private MenuItem castMenuItem;
    private View stopButton, progressBar;
    private ImageView image, playPauseView;
    private TextView progressBarText;
    /**
     * Set only by the retryable error reply (what 9); it lets one tap on the image or message text
     * restart the cast service.
     */
    private boolean retryAvailable = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        setContentView(R.layout.video_cast_player);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected is delivered later
        // through the main looper, so serviceMessenger is still null when handleIntent runs below.
        this.bindService(new Intent(this, CastService.class), this, BIND_AUTO_CREATE);
        // Marked bound without checking bindService's result; disconnectService relies on this
        // flag to decide whether to unbind.
        isBound = true;

        image = (ImageView) findViewById(R.id.image);
        progressBar = findViewById(R.id.progressBar);
        progressBarText = (TextView) findViewById(R.id.progressBarText);
        playPauseView = (ImageView) findViewById(R.id.playPauseView);
        stopButton = findViewById(R.id.stopButton);
        mediaRouter = MediaRouter.getInstance(this);
        // A route matches if it supports at least one of these categories: the app-specific
        // category built from casting_id, or generic remote playback.
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastIdHelper.controlCategoryFor(getString(R.string.casting_id)))
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();

        playPauseView.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
        image.setOnClickListener(clickListener);
        progressBarText.setOnClickListener(clickListener);

        // On first launch an action intent is therefore queued as pending rather than sent at
        // once.
        handleIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Routes only the new intent; getIntent() still returns the launching intent, which is
        // where startCastService reads its extras.
        this.handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // Intents carrying an action are treated as commands; once connected, any action other
        // than cancel or pause is ignored.
        if (action != null) {
            if (serviceMessenger != null) {
                if (action.equals("com.sydavel.download.ActionCancel")) {
                    sendStopMessage();
                    // Clearing the action keeps onServiceConnected's replay of pendingIntent from
                    // sending the same command a second time.
                    intent.setAction(null);
                } else if (action.equals("com.sydavel.download.ActionPause")) {
                    sendPauseMessage();
                    intent.setAction(null);
                }
            } else {
                // Only the latest intent is kept; an earlier pending one is overwritten.
                intentPending = true;
                pendingIntent = intent;
            }
        } else {
            // Casting starts only when Play Services reports SUCCESS; any other status shows the
            // library's error dialog with request code 0 and starts nothing.
            int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            switch (isGooglePlayServicesAvailable) {
                case ConnectionResult.SUCCESS:
                    startCastService();
                    break;
                default:
                    GooglePlayServicesUtil.getErrorDialog(isGooglePlayServicesAvailable, this, 0).show();
                    break;
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button behaves like back.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed here as well as in onPause, because onPause removes it only when the activity is
        // finishing.
        if (mediaRouter != null) mediaRouter.removeCallback(routerCallback);
        // Sends the unregister message and unbinds; this does nothing if a RemoteException path
        // already disconnected.
        disconnectService();
        if(image != null) image.setImageBitmap(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Active scanning runs from each resume; onPause keeps the callback registered unless the
        // activity is finishing.
        if (mediaRouter != null)
            mediaRouter.addCallback(routeSelector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @Override
    public void onPause() {
        if (this.isFinishing() && mediaRouter != null) mediaRouter.removeCallback(routerCallback);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu_cast, menu);
        castMenuItem = menu.findItem(R.id.media_route_menu_item);
        // The route item opens the casting controller dialog through menuItemClickListener.
        castMenuItem.setOnMenuItemClickListener(menuItemClickListener);
        return true;
    }

    public void onClickOverflow(MenuItem item) {
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target activity
        // forward instead of stacking a new one.
        switch (item.getItemId()) {
            case R.id.settings:
                Intent intentConfig = new Intent(this, UserSettingsActivity.class);
                intentConfig.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentConfig);
                break;
            case R.id.help:
                Intent intentHelp = new Intent(this, HelpActivity.class);
                intentHelp.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentHelp);
                break;
            case R.id.about:
                Intent intentAbout = new Intent(this, AboutActivity.class);
                intentAbout.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentAbout);
                break;
        }
    }

    /**
     * Play/pause and stop map to service messages; the image and message text act as a retry
     * button only after a retryable error, and the flag is cleared so a second tap does nothing
     * until the next such error.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.playPauseView:
                    sendPauseMessage();
                    break;
                case R.id.stopButton:
                    sendStopMessage();
                    break;
                case R.id.image:
                    if(retryAvailable) {
                        startCastService();
                        retryAvailable = false;
                    }
                    break;
                case R.id.progressBarText:
                    if(retryAvailable) {
                        startCastService();
                        retryAvailable = false;
                    }
                    break;
            }
        }
    };

    private void sendPauseMessage() {
        try {
            // 8: toggle play/pause on the cast service
            Message msg = Message.obtain(null, 8);
            msg.replyTo = replyMessenger;
            if (serviceMessenger != null) serviceMessenger.send(msg);
        } catch (RemoteException ignored) {
            // A failed send unregisters and unbinds from the service.
            disconnectService();
        }
    }

    private void setActionBarTitle(String name) {
        // Null names and a missing action bar are both ignored.
        if(name != null) if(getActionBar() != null) getActionBar().setTitle(name);
    }

    private void sendStopMessage() {
        try {
            // 6: stop casting
            Message msg = Message.obtain(null, 6);
            msg.replyTo = replyMessenger;
            if (serviceMessenger != null) serviceMessenger.send(msg);
        } catch (RemoteException ignored) {
            disconnectService();
        }
        // The activity finishes even when the stop message could not be sent; the check skips
        // finish when it is already finishing.
        if (!this.isFinishing()) finish();
    }

    private void startCastService() {
        Intent intentStartService = new Intent(this, CastService.class);
        // Extras come from the launching intent, not from one delivered later to onNewIntent.
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            if (extras.containsKey("item")) {
                // The item must be a serializable HashMap whose "name" entry, if present, is a
                // String; a missing name leaves the title unchanged. It is forwarded with islive
                // always true.
                HashMap<String, Object> item = (HashMap<String, Object>) extras.getSerializable("item");
                setActionBarTitle((String) item.get("name"));
                intentStartService.putExtra("item", item);
                intentStartService.putExtra("islive", true);
            }
        }
        startService(intentStartService);
        // Hides any error or retry text and shows the spinner until the service replies with what
        // 3, 16 or an error code.
        progressBarText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void disconnectService() {
        // Unregisters while the messenger is still usable; a failed send is ignored and unbinding
        // proceeds anyway.
        if (isBound) {
            if (serviceMessenger != null) {
                try {
                    // 2: unregister this client from the service
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException ignored) {
                }
            }
            this.unbindService(this);
            isBound = false;
        }
    }

    public void onServiceConnected(ComponentName className, IBinder binder) {
        // Registration goes out first, then any command that arrived before the connection is
        // replayed; handleIntent now sees a non-null messenger and sends it.
        serviceMessenger = new Messenger(binder);
        try {
            // 1: register this client with the service
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
            if (intentPending) {
                handleIntent(pendingIntent);
                intentPending = false;
            }
        } catch (RemoteException ignored) {
            disconnectService();
        }
    }

    public void onServiceDisconnected(ComponentName arg0) {
        // Only the messenger is cleared; isBound stays true so onDestroy still unbinds, and
        // PlayerHandler ignores replies until reconnection.
        serviceMessenger = null;
    }
    private final MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        public final boolean onMenuItemClick(MenuItem item) {
            FragmentManager fm = MediaCastPlayer.this.getFragmentManager();
            // Looks up the tag first so repeated taps do not stack a second dialog.
            if (fm.findFragmentByTag("CastingControllerDialog") == null) {
                CastingControllerDialog fragment = new CastingControllerDialog();
                fragment.show(fm, "CastingControllerDialog");
            }
            // Returning false leaves the click unconsumed for the default menu handling.
            return false;
        }
    };

    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        public final void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            new StringBuilder("Connected to ").append(route.getName());
            // Selecting a route starts the service again with the launching intent's item.
            startCastService();
        }

        public final void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
            // Falls back to the default route, then stops, which also finishes the activity.
            mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
            MediaCastPlayer.this.sendStopMessage();
        }
    };

    /**
     * Static with a weak reference, so queued replies neither keep the activity in memory nor
     * touch it after it has been collected.
     */
    static final class PlayerHandler extends Handler {
        private final WeakReference<MediaCastPlayer> playerRef;
        public PlayerHandler(MediaCastPlayer castPlayer) {
            super();
            playerRef = new WeakReference<MediaCastPlayer>(castPlayer);
        }

        public final void handleMessage(Message msg) {
            final MediaCastPlayer castPlayer = playerRef.get();
            if (castPlayer != null) {
                // Replies arriving while disconnected are dropped.
                if (castPlayer.serviceMessenger != null) {
                    switch (msg.what) {
                        case 3: // playback controls ready
                            castPlayer.progressBar.setVisibility(View.GONE);
                            castPlayer.progressBarText.setVisibility(View.GONE);
                            castPlayer.playPauseView.setVisibility(View.VISIBLE);
                            break;
                        case 14: // title
                            castPlayer.setActionBarTitle((String)msg.obj);
                            break;
                        case 16: // play/pause state, arg1 == 17 means playing
                            // While playing the button shows the pause icon, while paused the play
                            // icon.
                            final boolean playing = msg.arg1 == 17;
                            castPlayer.progressBar.setVisibility(View.GONE);
                            castPlayer.progressBarText.setVisibility(View.GONE);
                            castPlayer.playPauseView.setVisibility(View.VISIBLE);
                            castPlayer.playPauseView.setImageResource(playing ? R.drawable.btn_pause_large : R.drawable.btn_play_large);
                            break;
                        case 11: // casting status error
                            // The three error replies share this layout: text centered, spinner
                            // and button hidden, image cleared, warning icon shown; they differ in
                            // text and retry.
                            final RelativeLayout.LayoutParams lpMessage = (RelativeLayout.LayoutParams) castPlayer.progressBarText.getLayoutParams();
                            lpMessage.addRule(RelativeLayout.CENTER_IN_PARENT);
                            castPlayer.progressBar.setVisibility(View.GONE);
                            castPlayer.playPauseView.setVisibility(View.GONE);
                            castPlayer.progressBarText.setVisibility(View.VISIBLE);
                            castPlayer.progressBarText.setLayoutParams(lpMessage);
                            castPlayer.image.setImageBitmap(null);
                            castPlayer.progressBarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_warning, 0, 0, 0);
                            // The message formats the currently selected route's name into
                            // casting_error_status.
                            castPlayer.progressBarText.setText(String.format(castPlayer.getString(R.string.casting_error_status), castPlayer.mediaRouter.getSelectedRoute().getName()));
                            break;
                        case 9: // casting error, retry allowed
                            final RelativeLayout.LayoutParams lpError = (RelativeLayout.LayoutParams) castPlayer.progressBarText.getLayoutParams();
                            lpError.addRule(RelativeLayout.CENTER_IN_PARENT);
                            castPlayer.progressBar.setVisibility(View.GONE);
                            castPlayer.playPauseView.setVisibility(View.GONE);
                            castPlayer.progressBarText.setVisibility(View.VISIBLE);
                            castPlayer.progressBarText.setLayoutParams(lpError);
                            castPlayer.image.setImageBitmap(null);
                            castPlayer.progressBarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_warning, 0, 0, 0);
                            castPlayer.progressBarText.setText(castPlayer.getString(R.string.casting_error));
                            // Only this error arms the retry tap handled in clickListener.
                            castPlayer.retryAvailable = true;
                            break;
                        case 10: // stream offline
                            final RelativeLayout.LayoutParams lpOffline = (RelativeLayout.LayoutParams) castPlayer.progressBarText.getLayoutParams();
                            lpOffline.addRule(RelativeLayout.CENTER_IN_PARENT);
                            castPlayer.progressBar.setVisibility(View.GONE);
                            castPlayer.playPauseView.setVisibility(View.GONE);
                            castPlayer.progressBarText.setVisibility(View.VISIBLE);
                            castPlayer.progressBarText.setLayoutParams(lpOffline);
                            castPlayer.image.setImageBitmap(null);
                            castPlayer.progressBarText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_warning, 0, 0, 0);
                            // No retry is armed for an offline stream.
                            castPlayer.progressBarText.setText(castPlayer.getString(R.string.offline_stream));
                            break;
                        default:
                            // Unknown codes go to the base Handler.
                            super.handleMessage(msg);
                    }
                }
            }
        }
    }
}
