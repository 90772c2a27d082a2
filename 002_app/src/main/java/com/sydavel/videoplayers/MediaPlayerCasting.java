/*
 * Shows a control screen for media that is already being cast. It reads the current item's fields
 * from the query string held by ProxyConfig, fills the card views, draws a blurred copy of the
 * thumbnail, and mirrors the remote player's state in the info text and the play button. onCreate
 * needs Play services and a current CastSession; without them it sends the user to
 * DashBoardActivity and finishes. The activity binds to CastService and talks to it through
 * Messengers, sending message 1 on connect and message 2 before unbinding, while CastHandler shows
 * buffering and error replies. The cast-state and session listeners live between onResume and
 * onPause, and an ended session stops casting and closes the screen.
 */
package com.sydavel.videoplayers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import app.util.ActivityLauncher;
import app.cast.proxy.ProxyConfig;
import app.image.ImageCacheManager;
import app.library.FavoriteRepository;
import app.eldabex.AppUtils;
import app.core.cast.CastStateAdapter;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.cast.CastService;
import com.sydavel.views.LayoutedTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements ServiceConnection itself, so this instance is what bindService and unbindService
 * receive.
 */
public class MediaPlayerCasting extends AppCompatActivity implements ServiceConnection {
    public static final String TAG = MediaPlayerCasting.class.getName();

    /**
     * Sent as replyTo with every message to CastService, so the service's replies reach
     * CastHandler on the Looper of the thread that constructed the activity.
     */
    public final Messenger replyMessenger = new Messenger(new CastHandler(this));
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null,
     * CastHandler drops every reply and unbindCastService skips message 2.
     */
    public Messenger serviceMessenger = null;
    /**
     * Becomes true at the bindService call in onCreate and false in unbindCastService, so
     * unbindService runs at most once per bind and never after the early redirect return.
     */
    public boolean bound;

    public CastContext castContext;
    /**
     * Result of the Play services check; only 0 lets onCreate use the Cast framework and lets
     * onCreateOptionsMenu add the route button.
     */
    public int availabilityCode;
    /**
     * Session that was current when onCreate ran; it is not looked up again, so updateCastInfo and
     * playPause keep acting on it.
     */
    public CastSession castSession;

    public TextView nameText, languageText, infoText;
    public LayoutedTextView descriptionText;

    public AppCompatImageView thumbnailView;
    public AppCompatImageButton favoriteButton;

    public ImageView playView;
    public View favoriteView, downloadView, shareView;

    public View exitView;
    /**
     * Query string holding the item's fields (name, description, category, language, _id, img),
     * parsed again by AppUtils.parseQuery at each use.
     */
    public String videoData;

    /**
     * Maps the remote player state to the info text and play icon. A missing media status counts
     * as 0 and shows the connecting text, and any state outside 0 to 3 leaves the views unchanged.
     * It needs a non-null castSession, which holds once onCreate is past the redirect.
     */
    public final void updateCastInfo() {
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) return;

        int state = remoteMediaClient.getMediaStatus() != null ? remoteMediaClient.getMediaStatus().getPlayerState() : 0;

        switch (state) {
            // playing
            case 2: {
                // The device's friendly name fills the placeholder in the casting_playing string.
                String friendlyName = castSession.getCastDevice().getFriendlyName();
                infoText.setText(String.format(getString(R.string.casting_playing), friendlyName));

                playView.setVisibility(View.VISIBLE);
                playView.setImageResource(R.drawable.button_play_stop_shadow);
                break;
            }
            // paused
            case 3:
                // Paused keeps whatever info text was last shown and only switches the icon to the
                // play image.
                playView.setVisibility(View.VISIBLE);
                playView.setImageResource(R.drawable.button_play_play_shadow);
                break;
            // unknown or idle
            case 0:
            case 1:
                infoText.setText(R.string.casting_connecting);
                break;
        }
    }

    /**
     * Only onStatusUpdated reacts, by rerunning updateCastInfo; the other callbacks are ignored.
     */
    public final RemoteMediaClient.Listener castStateListener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            updateCastInfo();
        }

        @Override
        public void onMetadataUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }
    };

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a destroyed
     * activity alive; replies that arrive after the activity is collected or after the service
     * disconnected are dropped.
     */
    public static class CastHandler extends Handler {
        public final WeakReference<MediaPlayerCasting> activityRef;

        public CastHandler(MediaPlayerCasting activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            MediaPlayerCasting act = activityRef.get();
            if (act == null || act.serviceMessenger == null) return;

            switch (msg.what) {
                // buffering progress in arg1
                case 8:
                    // arg1 is formatted under Locale.US, so the digits do not follow the device
                    // locale; for example, arg1 = 40 puts 40 into the casting_buffering text.
                    act.infoText.setText(String.format(Locale.US, act.getString(R.string.casting_buffering), msg.arg1));
                    break;
                // stream offline
                case 11:
                    act.infoText.setText(R.string.casting_offline_stream);
                    break;
                // stream not supported
                case 12:
                    act.infoText.setText(R.string.casting_unsupported);
                    break;
            }
        }
    }

    /**
     * Only onSessionEnded acts, by asking CastService to stop and closing the screen; the other
     * callbacks are left empty.
     */
    public final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionEnded(@NonNull CastSession session, int error) {
            stopCasting();
        }

        @Override
        public void onSessionEnding(@NonNull CastSession session) {
        }

        @Override
        public void onSessionResumeFailed(@NonNull CastSession session, int error) {
        }

        @Override
        public void onSessionResumed(@NonNull CastSession session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResuming(@NonNull CastSession session, @NonNull String sessionId) {
        }

        @Override
        public void onSessionStartFailed(@NonNull CastSession session, int error) {
        }

        @Override
        public void onSessionStarted(@NonNull CastSession session, @NonNull String sessionId) {
        }

        @Override
        public void onSessionStarting(@NonNull CastSession session) {
        }

        @Override
        public void onSessionSuspended(@NonNull CastSession session, int reason) {
        }
    };

    /**
     * Built with this activity as its argument, added to castContext in onResume and removed in
     * onPause.
     */
    public final CastStateListener sessionManagerListener = new CastStateAdapter(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_media_cast_player)));
            actionBar.setTitle(null);
        }

        // Item data comes from the shared ProxyConfig instance, not from the launching Intent.
        videoData = ProxyConfig.getInstance().headerText;
        Typeface tpMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface tpRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        int languageIconColor = Color.BLACK;
        int alphaValue = getResources().getInteger(R.integer.language_alpha);
        Drawable languageIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_other_language, null);

        if (languageIcon != null) {
            // mutate gives this drawable its own state, so the color filter and alpha do not
            // change other drawables loaded from ic_other_language.
            languageIcon.mutate();
            languageIcon.setColorFilter(languageIconColor, PorterDuff.Mode.SRC_IN);
            // An alpha of 0 from resources is treated as unset, leaving the drawable's own alpha.
            if (alphaValue != 0) languageIcon.setAlpha(alphaValue);
        }

        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.video_cast_player);

        thumbnailView = findViewById(R.id.image);
        infoText = findViewById(R.id.info);
        nameText = findViewById(R.id.card_view_name);
        languageText = findViewById(R.id.card_view_language);
        descriptionText = findViewById(R.id.card_view_description);
        playView = findViewById(R.id.play);

        exitView = findViewById(R.id.exit);
        favoriteButton = findViewById(R.id.button_favorite);

        favoriteView = findViewById(R.id.favorite);
        downloadView = findViewById(R.id.download);
        shareView = findViewById(R.id.share);

        nameText.setTypeface(tpMedium);
        descriptionText.setTypeface(tpRegular);
        languageText.setTypeface(tpRegular);
        languageText.setCompoundDrawablesWithIntrinsicBounds(languageIcon, null, null, null);

        playView.setOnClickListener(clickListener);
        exitView.setOnClickListener(clickListener);
        thumbnailView.setOnClickListener(clickListener);

        availabilityCode = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);

        boolean redirect = false;
        // 0: play services available
        if (availabilityCode == 0) {
            castContext = CastContext.getSharedInstance(this);
            // Picks up the session already running; this screen never starts one itself.
            castSession = castContext.getSessionManager().getCurrentCastSession();

            if (castSession == null) {
                redirect = true;
            } else {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    if (castStateListener != null) {
                        remoteMediaClient.addListener(castStateListener);
                    }
                }

                playView.setOnClickListener(clickListener);
                exitView.setOnClickListener(clickListener);
                favoriteView.setOnClickListener(clickListener);
                downloadView.setOnClickListener(clickListener);
                shareView.setOnClickListener(clickListener);
            }
        } else {
            redirect = true;
        }
        // With no session there is nothing to control, so the user goes to DashBoardActivity and
        // this activity finishes; returning here also skips binding, so bound stays false.
        if (redirect) {
            Intent intent = new Intent(MediaPlayerCasting.this, DashBoardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        if (videoData != null && !videoData.isEmpty()) {
            HashMap<String, String> mapData = AppUtils.parseQuery(videoData);

            String name = mapData.get("name");
            // Falls back to the category field when description is empty or missing; for example,
            // description= with category=News shows News.
            String description = mapData.get(TextUtils.isEmpty(mapData.get("description")) ? "category" : "description");
            // The default_language string is used when the language field is missing or empty.
            String language = TextUtils.isEmpty(mapData.get("language")) ? getString(R.string.default_language) : mapData.get("language");

            // The no-argument toUpperCase uses the device's default locale.
            nameText.setText(name != null ? name.toUpperCase() : "");
            languageText.setText(language == null ? "" : language);
            descriptionText.setText(description == null ? "" : description);

            // A favorite item starts with the filled star; otherwise the layout's own background
            // stays.
            if (FavoriteRepository.getInstance().containsHash(mapData.get("_id"))) {
                favoriteButton.setBackgroundResource(R.drawable.ic_action_star_1_white);
            }
        }

        Bitmap currentBitmap = null;
        String imageUrl = AppUtils.parseQuery(videoData).get("img");

        if (URLUtil.isValidUrl(imageUrl)) {
            currentBitmap = ImageCacheManager.getInstance().getBitmap(imageUrl);
        } else if (imageUrl != null) {
            try {
                currentBitmap = ImageCacheManager.getInstance().getBitmap(Uri.fromFile(new File(imageUrl)).toString());
            } catch (NullPointerException nullPointerException) {
                currentBitmap = null;
            }
        }

        // blurred copy of the thumbnail as background
        if (currentBitmap != null) {
            try {
                // If copying throws, the cached bitmap itself becomes the blur input.
                currentBitmap = AppUtils.copyBitmap(currentBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The output has the input's size and the ARGB_8888 config, matching the U8_4 element
            // the blur script is created with.
            Bitmap outBitmap = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            RenderScript rs = RenderScript.create(this);

            Allocation input = Allocation.createFromBitmap(rs, currentBitmap);
            Allocation output = Allocation.createFromBitmap(rs, outBitmap);

            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            scriptIntrinsicBlur.setInput(input);

            // 15 lies within the intrinsic blur's allowed radius, which tops out at 25.
            scriptIntrinsicBlur.setRadius(15);
            scriptIntrinsicBlur.forEach(output);
            // copyTo writes the blurred pixels back into outBitmap before the RenderScript context
            // is destroyed.
            output.copyTo(outBitmap);

            rs.destroy();
            thumbnailView.setImageBitmap(outBitmap);
        }

        // Shows the current player state right away instead of waiting for the first status
        // update.
        updateCastInfo();

        Intent intent = new Intent(this, CastService.class);
        // BIND_AUTO_CREATE starts CastService if it is not running; the connect message is sent
        // later, in onServiceConnected.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    @Override
    public void onDestroy() {
        // onDestroy also runs after the redirect, where bound is false and castSession is null, so
        // the guards below skip the service and listener steps.
        unbindCastService();
        descriptionText.setOnLayoutListener(null);

        if (castSession != null) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                if (castStateListener != null) {
                    remoteMediaClient.removeListener(castStateListener);
                }
            }
        }

        if (thumbnailView != null) thumbnailView.setImageBitmap(null);
        super.onDestroy();
    }

    /**
     * Sends message 2 only while a service messenger exists, then unbinds; a RemoteException is
     * swallowed so unbinding still happens. It is called from onDestroy, and from
     * onServiceConnected when the connect message fails.
     */
    public final void unbindCastService() {
        if (bound) {
            if (serviceMessenger != null) {
                try {
                    // 2: client disconnecting
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            unbindService(this);
            bound = false;
        }
    }

    /**
     * Dispatches on view ids. Clicks on the thumbnail reach the default branch and do nothing.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.play:
                    MediaPlayerCasting.this.playPause(MediaPlayerCasting.this.castSession.getRemoteMediaClient());
                    return;
                case R.id.exit:
                    MediaPlayerCasting.this.stopCasting();
                    return;
                case R.id.share:
                    // Each action parses the videoData captured in onCreate again, rather than
                    // keeping a parsed map.
                    ActivityLauncher.share(MediaPlayerCasting.this, AppUtils.parseQuery(MediaPlayerCasting.this.videoData));
                    return;
                case R.id.download:
                    ActivityLauncher.download(MediaPlayerCasting.this, DashBoardActivity.class, AppUtils.parseQuery(MediaPlayerCasting.this.videoData));
                    return;
                case R.id.favorite:
                    HashMap<String, String> mapData = AppUtils.parseQuery(MediaPlayerCasting.this.videoData);
                    // The icon is chosen from the state before ActivityLauncher.toggleFavorite runs, so it shows the new
                    // state: filled if the id was not a favorite, hollow if it was.
                    int resource = FavoriteRepository.getInstance().containsHash(mapData.get("_id")) ? R.drawable.ic_action_star_0_white : R.drawable.ic_action_star_1_white;
                    MediaPlayerCasting.this.favoriteButton.setBackgroundResource(resource);
                    ActivityLauncher.toggleFavorite(MediaPlayerCasting.this, mapData);
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Asks CastService to stop through an intent action rather than a message, so it works even
     * when the binding is not connected. The isFinishing check avoids a second finish, for example
     * when the session ends after the exit button was pressed.
     */
    public final void stopCasting() {
        Intent serviceIntent = new Intent(this, CastService.class);
        serviceIntent.setAction("com.sydavel.cast.ACTION_STOP_CASTING");
        startService(serviceIntent);
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Chooses pause or play from isPlaying at the moment of the click; the status update that
     * follows refreshes the icon through castStateListener.
     */
    private void playPause(RemoteMediaClient remoteMediaClient) {
        // Nothing happens without a remoteMediaClient or when castSession.isConnected() returns false.
        if (remoteMediaClient != null && MediaPlayerCasting.this.castSession.isConnected()) {
            if (remoteMediaClient.isPlaying()) {
                remoteMediaClient.pause();
            } else {
                remoteMediaClient.play();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu_cast, menu);
        // The route button is only set up when Play services were available, the same condition
        // onCreate uses for castContext.
        if (availabilityCode == 0) {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back; returning false leaves every item, home included,
        // unconsumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onPause() {
        // castContext is null when Play services were unavailable, in which case onResume never
        // added these listeners.
        if (castContext != null) {
            castContext.removeCastStateListener(sessionManagerListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (castContext != null) {
            // Added on resume and removed on pause, so cast callbacks only arrive while the screen
            // is in the foreground.
            castContext.addCastStateListener(sessionManagerListener);
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        }
        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder in a Messenger; message 1 carries replyMessenger so the service knows
        // where to send its replies.
        serviceMessenger = new Messenger(service);
        try {
            // 1: client connecting
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // If the service cannot be reached, the binding is dropped at once.
            unbindCastService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the messenger makes CastHandler ignore late replies and unbindCastService skip
        // message 2; bound stays true, so onDestroy still unbinds.
        serviceMessenger = null;
    }
}
