/*
 * Shows and controls a cast session run by CastService, and talks to it only through Messenger
 * messages with integer codes. onCreate binds to the service. On connection, onServiceConnected
 * registers replyMessenger and runs handleIntent, which either forwards a cancel or pause action
 * or, when Play Services are available, starts the service with the item from the launching
 * intent. CastingHandler applies the service's replies to the thumbnail, status text, times, seek
 * bar and play button, while taps and seek drags go back as messages. MediaRouter callbacks start
 * casting when a route is selected and stop it when one is unselected.
 */
package com.sydavel.videoplayers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydavel.android.R;
import com.sydavel.cast.CastService;
import com.sydavel.views.LayoutedTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import unnamed.CastUtils;
import unnamed.DrawableUtils;
import unnamed.PlayServicesHelper;
import unnamed.ViewUtils;

public class MediaPlayerCastingLocal extends AppCompatActivity implements ServiceConnection {

    private static final String TAG = MediaPlayerCastingLocal.class.getName();
    /*
     * Casting stuff
     */
    private final Messenger replyMessenger = new Messenger(new CastingHandler(this));
    /**
     * Read from the item's "duration" string in startCasting and used to scale seek-bar drags.
     * Stays 0 until an item with that key is handled.
     */
    private int duration;
    /**
     * Line count of the description after its latest layout. onConfigurationChanged uses a value
     * of 1 to pick the shorter portrait card height.
     */
    private int lineCount;
    /**
     * Set right after bindService and cleared in unbindCastService, so each bind is released at
     * most once.
     */
    private boolean isBound;
    private MediaRouter router;
    private MediaRouteSelector routeSelector;
    private MenuItem mediaRouteMenuItem;
    private ImageView thumbnailView;
    private TextView infoView;
    private TextView nameView;
    private TextView languageView;
    private LayoutedTextView descriptionView;
    private ImageView playButton;
    private View exitButton;
    private TextView partialTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. Each send checks it, and
     * CastingHandler ignores replies while it is null.
     */
    private Messenger serviceMessenger = null;
    private CardView cardView;
    /**
     * Shared by the play button, exit button and thumbnail. A thumbnail tap falls into the default
     * branch and does nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            switch (v.getId()) {
                case R.id.play:
                    sendPlayPause();
                    break;
                case R.id.exit:
                    stopCasting();
                    break;
                default:
                    break;
            }
        }
    };
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Only user drags are sent, so setProgress calls from CastingHandler do not echo a
            // seek back to the service.
            if (fromUser) {
                try {
                    // Seek request
                    final Message msg = Message.obtain(null, 19);
                    // Dividing as double keeps the fraction; integer division would give 0 for any
                    // progress below max. Progress 50 of max 100 with duration 120000 sends 60000.
                    msg.arg1 = (int) ((double) progress / seekBar.getMax() * duration);
                    msg.replyTo = replyMessenger;
                    if (serviceMessenger != null) serviceMessenger.send(msg);

                } catch (final RemoteException e) {
                    // A RemoteException on send releases the binding through unbindCastService.
                    unbindCastService();
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(final SeekBar seekBar) {
            // Just Override
        }

        @Override
        public final void onStopTrackingTouch(final SeekBar seekBar) {
            // Just Override
        }
    };
    private final MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            MediaPlayerCastingLocal.this.getSupportFragmentManager();
            // Returning false leaves the item unconsumed, so its normal handling still runs.
            return false;
        }
    };
    /**
     * Registered in onResume; removed in onPause when finishing, and in onDestroy.
     */
    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public final void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo route) {
            super.onRouteSelected(router, route);
            startCasting();
        }

        @Override
        public final void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo route) {
            super.onRouteUnselected(router, route);
            // Reselects the default route, then stopCasting sends message 6 and finishes the
            // activity.
            MediaPlayerCastingLocal.this.router.selectRoute(MediaPlayerCastingLocal.this.router.getDefaultRoute());
            stopCasting();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_media_cast_player)));
            actionBar.setTitle(null);
        }

        setContentView(R.layout.video_cast_player_local);

        final Typeface font_bold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        final Typeface font_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        final Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_other_language, null);
        // Tints the language icon black with the alpha from resources before it is set beside
        // languageView.
        DrawableUtils.tintDrawable(drawable, Color.BLACK, getResources().getInteger(R.integer.language_alpha));

        thumbnailView = findViewById(R.id.image);
        infoView = findViewById(R.id.info);
        nameView = findViewById(R.id.card_view_name);
        languageView = findViewById(R.id.card_view_language);
        descriptionView = findViewById(R.id.card_view_description);
        cardView = findViewById(R.id.card_view);
        playButton = findViewById(R.id.play);
        exitButton = findViewById(R.id.exit);
        partialTimeView = findViewById(R.id.parcialTime);
        totalTimeView = findViewById(R.id.totalTime);
        seekBar = findViewById(R.id.seekBar);

        nameView.setTypeface(font_bold);
        descriptionView.setTypeface(font_regular);
        languageView.setTypeface(font_regular);
        languageView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);

        router = MediaRouter.getInstance(this);
        // Matches routes that support either the app's cast category or generic remote playback.
        // onResume uses it to register routeCallback.
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastUtils.makeCategory(getString(R.string.casting_id)))
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();

        playButton.setOnClickListener(clickListener);
        exitButton.setOnClickListener(clickListener);
        thumbnailView.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // Bind to cast service in order to maintain the service
        bindService(new Intent(this, CastService.class), this, Context.BIND_AUTO_CREATE);

        // Marked bound right away, before any connection arrives, so unbindCastService still
        // releases the binding if onServiceConnected never runs.
        isBound = true;
    }

    /**
     * Rebuilds the button layout for the new orientation. Portrait puts exit centred above the
     * info view with play to its right. Landscape stacks play and then exit at the right edge.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int orientation = newConfig.orientation;
        final Resources resources = getResources();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            final int exitSize = (int) resources.getDimension(R.dimen.player_play_small);
            final int exitSizeh = (int) resources.getDimension(R.dimen.player_play_small);
            final int exitMarginleft = (int) resources.getDimension(R.dimen.player_play_margin_left);
            final int exitMarginbottom = (int) resources.getDimension(R.dimen.player_play_small_margin_bottom);
            final RelativeLayout.LayoutParams paramsExit = new RelativeLayout.LayoutParams(exitSize, exitSizeh);
            paramsExit.addRule(RelativeLayout.ABOVE, R.id.info);
            // -1 is RelativeLayout.TRUE, which turns on a rule that takes no anchor view.
            paramsExit.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            paramsExit.setMargins(0, 0, 0, exitMarginbottom);
            exitButton.setLayoutParams(paramsExit);
            exitButton.bringToFront();

            final int playSize = (int) resources.getDimension(R.dimen.player_play);
            final int playSizeh = (int) resources.getDimension(R.dimen.player_play);
            final int playMarginleft = (int) resources.getDimension(R.dimen.player_play_margin_left);
            final int playMarginbottom = (int) resources.getDimension(R.dimen.player_play_margin_bottom);
            final RelativeLayout.LayoutParams paramsplay = new RelativeLayout.LayoutParams(playSize, playSizeh);
            paramsplay.addRule(RelativeLayout.ABOVE, R.id.info);
            paramsplay.addRule(RelativeLayout.RIGHT_OF, R.id.exit);
            paramsplay.setMargins(playMarginleft, 0, 0, playMarginbottom);
            playButton.setLayoutParams(paramsplay);
            playButton.bringToFront();

            // A one-line description gets the constrained height, the same height the layout
            // listener in startCasting sets; other descriptions get the full height.
            if (lineCount == 1) {
                cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_constrained_height);
                cardView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.casting_card_view_width);
                cardView.requestLayout();
            } else {
                cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_height);
                cardView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.casting_card_view_width);
                cardView.requestLayout();
            }

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            final int playSize = (int) resources.getDimension(R.dimen.player_play);
            final int playSizeh = (int) resources.getDimension(R.dimen.player_play);
            final int playMarginright = (int) resources.getDimension(R.dimen.player_play_margin_right);
            final int playMargintop = (int) resources.getDimension(R.dimen.player_play_margin_top);
            final RelativeLayout.LayoutParams paramsplay = new RelativeLayout.LayoutParams(playSize, playSizeh);
            paramsplay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            paramsplay.setMargins(0, playMargintop, playMarginright, 0);
            playButton.setLayoutParams(paramsplay);
            playButton.bringToFront();

            final int exitSize = (int) resources.getDimension(R.dimen.player_play_small);
            final int exitSizeh = (int) resources.getDimension(R.dimen.player_play_small);
            final int exitMarginright = (int) resources.getDimension(R.dimen.player_play_small_margin_right);
            final int exitMargintop = (int) resources.getDimension(R.dimen.player_play_small_margin_top);
            final RelativeLayout.LayoutParams paramsExit = new RelativeLayout.LayoutParams(exitSize, exitSizeh);
            paramsExit.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            paramsExit.addRule(RelativeLayout.BELOW, R.id.play);
            paramsExit.setMargins(0, exitMargintop, exitMarginright, 0);
            exitButton.setLayoutParams(paramsExit);
            exitButton.bringToFront();

            // Landscape always uses the full card height, whatever lineCount is.
            cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_height);
            cardView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.casting_card_view_width);
            cardView.requestLayout();

        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls, such as in startCasting, see its extras.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * An intent with an action is acted on only while connected. An intent without one starts
     * casting when the availability check returns 0; otherwise a dialog is shown if the error can
     * be resolved by the user.
     */
    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            // If the service is not yet connected, the action is left in place, and
            // onServiceConnected handles getIntent again once it connects.
            if (serviceMessenger != null) {
                // The activity is already running and we are already bound to the service
                if (action.equals("com.sydavel.download.ActionCancel")) {
                    stopCasting();
                    // The action is cleared after handling, so if this intent is handled again it
                    // takes the no-action path.
                    intent.setAction(null);
                } else if (action.equals("com.sydavel.download.ActionPause")) {
                    sendPlayPause();
                    intent.setAction(null);
                }
            }
        } else {
            final PlayServicesHelper playServicesHelper = PlayServicesHelper.getInstance();
            final int result = playServicesHelper.checkAvailability(this);
            switch (result) {
                case 0:
                    // Services available
                    startCasting();
                    break;
                default:
                    if (playServicesHelper.isUserResolvable(result)) {
                        PlayServicesHelper.getErrorDialog(this, result).show();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the route callback, unregisters from and unbinds the service, and detaches the
        // thumbnail bitmap from its view.
        if (router != null) router.removeCallback(routeCallback);
        unbindCastService();
        if (thumbnailView != null) thumbnailView.setImageBitmap(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (router != null) {
            // The active-scan flag makes the router actively look for routes matching
            // routeSelector while the callback is registered.
            router.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        }
    }

    @Override
    public void onPause() {
        // The callback is removed here only when finishing. Otherwise it stays registered through
        // the pause, and onDestroy removes it.
        if (isFinishing() && router != null) {
            router.removeCallback(routeCallback);
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu_cast, menu);
        mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        mediaRouteMenuItem.setOnMenuItemClickListener(menuItemClickListener);
        return true;
    }

    /**
     * Sends message 8 with replyMessenger attached. It does nothing while serviceMessenger is
     * null.
     */
    private void sendPlayPause() {
        try {
            final Message msg = Message.obtain(null, 8);
            msg.replyTo = replyMessenger;
            if (serviceMessenger != null) serviceMessenger.send(msg);
        } catch (final RemoteException e) {
            unbindCastService();
        }
    }

    /**
     * Sends message 6 if connected, then finishes the activity whether or not a message went out.
     * The isFinishing check keeps finish from being called twice.
     */
    private void stopCasting() {
        try {
            final Message msg = Message.obtain(null, 6);
            msg.replyTo = replyMessenger;
            if (serviceMessenger != null) serviceMessenger.send(msg);
        } catch (final RemoteException e) {
            unbindCastService();
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Always starts CastService with the set-item action. The item, islive set to false, and the
     * card contents are added only when the current intent has an "item" extra.
     */
    private void startCasting() {
        final Intent serviceIntent = new Intent(this, CastService.class);
        serviceIntent.setAction("com.sydavel.download.ActionSetItemCasting");
        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("item")) {
            final HashMap<String, Object> item = (HashMap<String, Object>) extras.getSerializable("item");
            // The duration entry must be a decimal string; a missing or non-numeric value makes
            // Integer.valueOf throw.
            duration = Integer.valueOf((String) item.get("duration"));
            final String name = (String) item.get("name");
            // Falls back to the category when the description is null or empty.
            final String description = TextUtils.isEmpty((String) item.get("description")) ? (String) item.get("category") : (String) item.get("description");
            final String language = (String) item.get("language");
            nameView.setText(name.toUpperCase());
            languageView.setText(ViewUtils.formatText(language));
            descriptionView.setText(ViewUtils.formatText(description));
            // After layout, a single-line description shrinks the card to the constrained height.
            // lineCount is kept for later orientation changes.
            descriptionView.setOnLayoutListener(new LayoutedTextView.OnLayoutListener() {
                @Override
                public final void onLayout(TextView textView) {
                    lineCount = textView.getLineCount();
                    if (lineCount == 1) {
                        cardView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.casting_card_view_constrained_height);
                        cardView.requestLayout();
                    }
                }
            });

            serviceIntent.putExtra("item", item);
            serviceIntent.putExtra("islive", false);
        }
        // in order to maintain the service
        startService(serviceIntent);
    }

    private void unbindCastService() {
        // Guarded by isBound, so repeated calls from onDestroy and the RemoteException handlers
        // unbind only once. Message 2 goes out first, and only while a messenger exists.
        if (isBound) {
            // Unregister to updates
            if (serviceMessenger != null) {
                try {
                    final Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (final RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(this);
            isBound = false;
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // serviceMessenger is set before anything else, so handleIntent and CastingHandler see the
        // connection.
        serviceMessenger = new Messenger(service);
        try {
            // Register for updates
            final Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
            // Handles the launching intent only after registration, because its action branch is
            // skipped while serviceMessenger is null.
            handleIntent(getIntent());
        } catch (final RemoteException e) {
            // In this case the service has crashed before we could even do anything with it
            unbindCastService();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Only clears the messenger. isBound stays true, so a later unbindCastService still calls
        // unbindService.
        serviceMessenger = null;
    }

    /**
     * Runs on the thread that builds it, which is the activity's construction thread, since it is
     * created in a field initializer. The weak reference lets the activity be collected while
     * messages are pending, and replies that arrive after that, or while disconnected, are
     * dropped.
     */
    static final class CastingHandler extends Handler {
        private final WeakReference<MediaPlayerCastingLocal> activityRef;

        public CastingHandler(final MediaPlayerCastingLocal activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final MediaPlayerCastingLocal activity = activityRef.get();
            if (activity != null && activity.serviceMessenger != null) {
                switch (msg.what) {
                    case 12:
                        // msg.obj is expected to be a Bitmap. It is blurred before it replaces the
                        // thumbnail.
                        final Bitmap source = (Bitmap) msg.obj;
                        final Bitmap blur = ViewUtils.blurBitmap(activity, source);
                        activity.thumbnailView.setImageBitmap(blur);
                        break;
                    case 3:
                        // Status messages name the route selected in the router when the reply is
                        // handled.
                        activity.infoView.setText(String.format(activity.getString(R.string.casting_playing), activity.router.getSelectedRoute().getName()));
                        break;
                    case 11:
                        activity.infoView.setText(String.format(activity.getString(R.string.casting_error_status), activity.router.getSelectedRoute().getName()));
                        break;
                    case 10:
                        activity.infoView.setText(activity.getString(R.string.casting_not_supported_stream));
                        break;
                    case 9:
                        activity.infoView.setText(activity.getString(R.string.casting_error));
                        break;
                    case 15:
                        // Position and duration update
                        final int currentPosition = msg.arg1;
                        // This local shadows the field: it sets the seek bar max, while
                        // onProgressChanged scales by the field. Both arguments are milliseconds,
                        // so 125000 formats as 02:05, with seconds taken as total seconds minus
                        // whole minutes.
                        final int duration = msg.arg2;

                        activity.partialTimeView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                                TimeUnit.MILLISECONDS.toSeconds(currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))));
                        activity.totalTimeView.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                        // Max is set before progress so the new position is not clamped to an
                        // older, smaller max.
                        activity.seekBar.setMax(duration);
                        activity.seekBar.setProgress(currentPosition);
                        break;
                    case 16:
                        // Playback status update
                        final boolean isPlaying = msg.arg1 == 17;
                        activity.playButton.setVisibility(View.VISIBLE);
                        activity.playButton.setImageResource(isPlaying ? R.drawable.button_play_stop_shadow : R.drawable.button_play_play_shadow);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
}
