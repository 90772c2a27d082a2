/*
 * Routes play and download requests to a local player, a casting player with its background
 * service, or a downloads fragment, and sets up casting, ads and first-launch prompts for the
 * activities built on it. The cast state and session listeners are registered in onResume and
 * removed in onPause. While registered, they keep castStarting, castRequested and castSession
 * current. playStream and playLocal read those fields to choose a path, and the connected callback
 * finishes a stream that was queued while a device was still connecting. onCreate can return early
 * depending on the display preference. On the dashboard, it chains the welcome screen, the delayed
 * storage-permission request and then the update check. onResume loads a banner, and
 * onActivityResult loads an interstitial after a player returns.
 */
package com.sydavel.android;

import app.util.ActivityLauncher;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.StandaloneActionMode;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import app.ads.AdConsentHelper;
import app.ads.AdManager;
import app.cast.proxy.ProxyConfig;
import app.downloads.DownloadsPagerFragment;
import app.eldabex.AppUtils;
import app.ui.dialog.PermissionDialog;
import app.update.UpdateDownloader;
import app.update.UpdateFragment;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.google.android.gms.cast.CastDevice;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sydavel.cast.CastService;
import com.sydavel.videoplayers.MediaPlayerCasting;
import com.sydavel.videoplayers.MediaPlayerStream;

import java.lang.reflect.Field;
import java.util.HashMap;

public class BaseActivity extends AppCompatActivity {
    /**
     * Runs the delayed permission request; onDestroy clears its pending callbacks so nothing runs
     * after the activity is gone.
     */
    public final Handler handler = new Handler();
    public AppLovinAdView adView;
    public AdManager adManager;
    public AdConsentHelper rateDialogHelper;
    public LinearLayout adContainer;
    public AppLovinAd loadedAd;
    public AppCompatButton actionButton;
    public static final String TAG = BaseActivity.class.getName();
    /**
     * True from the connecting state until any other cast state arrives or onStop runs; playStream
     * and playLocal use it to queue the item instead of playing.
     */
    public boolean castStarting;
    /**
     * Set only by playStream while connecting; the connected callback consumes it to open the
     * casting player.
     */
    public boolean castRequested;
    public CastSession castSession;
    public CastContext castContext;
    public final CastStateListener castListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int state) {
            switch (state) {
                case 3: // connecting
                    castStarting = true;
                    break;
                case 4: // connected
                    castStarting = false;
                    removeCastProgress();
                    // playLocal never sets castRequested, so a local item queued while connecting
                    // is not started automatically here.
                    if (castRequested) {
                        castRequested = false;
                        Intent startIntent = new Intent(BaseActivity.this, MediaPlayerCasting.class);
                        startActivity(startIntent);
                        boolean online = false;
                        // Scans the running services so the start action is sent only when the
                        // cast service is not already running.
                        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        if (manager != null) {
                            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                                if (CastService.class.getName().equals(service.service.getClassName())) {
                                    online = true;
                                    break;
                                }
                            }
                        }

                        if (!online) {
                            Intent serviceIntent = new Intent(BaseActivity.this, CastService.class);
                            serviceIntent.setAction("com.sydavel.cast.ACTION_START_CASTING");
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 2: // not connected
                    castRequested = false;
                    castStarting = false;
                    removeCastProgress();
                    // A disconnect also stops the cast service and clears castSession, so the next
                    // play falls back to the local player.
                    stopCasting(BaseActivity.this);
                    break;
                default:
                    // Any other state, including no devices available, cancels both the pending
                    // connect and any queued play.
                    castStarting = false;
                    castRequested = false;
                    break;
            }
        }
    };
    public String castDeviceName;
    /**
     * Static so any BaseActivity can be stopped from a listener; clearing castSession makes
     * playStream and playLocal treat casting as off.
     */
    public static void stopCasting(BaseActivity activity) {
        Intent stopIntent = new Intent(activity, CastService.class);
        stopIntent.setAction("com.sydavel.cast.ACTION_STOP_CASTING");
        activity.startService(stopIntent);
        activity.castSession = null;
    }
    public final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession s) {
        }

        @Override
        public void onSessionStarted(CastSession s, String sessionId) {
            CastDevice device = s.getCastDevice();
            if (device != null) {
                // Kept only to name the device in the start-failure toast.
                castDeviceName = device.getFriendlyName();
            }
            castSession = s;
        }

        @Override
        public void onSessionStartFailed(CastSession s, int error) {
            // castDeviceName is only set in onSessionStarted, so the toast appears only if a
            // session has started earlier in this activity instance.
            if (castDeviceName != null) {
                String message = String.format(getString(R.string.casting_error_status), castDeviceName);
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
            stopCasting(BaseActivity.this);
        }

        @Override
        public void onSessionEnding(CastSession s) {
        }

        @Override
        public void onSessionEnded(CastSession s, int error) {
            stopCasting(BaseActivity.this);
        }

        @Override
        public void onSessionResuming(CastSession s, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession s, boolean wasSuspended) {
            // A resumed session is adopted just like a new one, so playback goes to the device
            // again.
            castSession = s;
        }

        @Override
        public void onSessionResumeFailed(CastSession s, int error) {
            stopCasting(BaseActivity.this);
        }

        @Override
        public void onSessionSuspended(CastSession s, int reason) {
        }
    };
    /**
     * 0 means play services are available; only then are castContext and castSession fetched in
     * onCreate.
     */
    public int playServicesResult;
    public void playStream(HashMap<String, String> item) {
        if (castSession != null) {
            castSession.isConnected();
        }
        // Three paths: while connecting, the item is stored and queued behind a non-cancelable
        // progress dialog; with no connected session, it plays locally; otherwise, it is sent to
        // the casting player and service.
        if (castStarting) {
            CastProgressDialog newFragment = new CastProgressDialog();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(newFragment, CastProgressDialog.class.getName()).commit();
            // The true flag marks a stream for the proxy config; playLocal passes false for the
            // same call.
            ProxyConfig.getInstance().setConfig(item, true);
            // The connected callback sees this flag and opens the casting player;
            // removeCastProgress dismisses the dialog on connect, disconnect or resume.
            castRequested = true;
        } else if (castSession == null || !castSession.isConnected()) {
            ActivityLauncher.launch(this, MediaPlayerStream.class, item, 0, true);
            // Analytics runs after the player launch and inside its own try block, so an analytics
            // error cannot stop playback.
            try {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle params = new Bundle();
                params.putString("Category", item.get("category"));
                params.putString("Name", item.get("name"));
                mFirebaseAnalytics.logEvent("Video_Played", params);
            } catch (Exception error) {
                // analytics failures must not block playback
            }
        } else {
            ProxyConfig.getInstance().setConfig(item, true);
            Intent intent = new Intent(this, MediaPlayerCasting.class);
            // Started for a result so onActivityResult can load an interstitial and show the
            // helper dialog when the player returns.
            startActivityForResult(intent, REQUEST_MEDIA_PLAYER);
            Intent serviceIntent = new Intent(this, CastService.class);
            serviceIntent.setAction("com.sydavel.cast.ACTION_START_CASTING");
            startService(serviceIntent);
        }
    }
    /**
     * Same three-way choice as playStream, but with no castRequested flag, no analytics, and plain
     * startActivity, so no interstitial follows a local or cast playback started here.
     */
    public void playLocal(HashMap<String, String> item) {
        if (castStarting) {
            CastProgressDialog newFragment = new CastProgressDialog();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(newFragment, CastProgressDialog.class.getName()).commit();
            ProxyConfig.getInstance().setConfig(item, false);
        } else if (castSession == null || !castSession.isConnected()) {
            Intent intent = new Intent(this, MediaPlayerStream.class);
            // The item map travels as a query string built by AppUtils and is parsed back by the
            // player.
            intent.putExtra("item", AppUtils.buildQuery(item));
            intent.putExtra("islive", false);
            startActivity(intent);
        } else {
            ProxyConfig.getInstance().setConfig(item, false);
            Intent intent = new Intent(this, MediaPlayerCasting.class);
            startActivity(intent);
            Intent serviceIntent = new Intent(this, CastService.class);
            serviceIntent.setAction("com.sydavel.cast.ACTION_START_CASTING");
            startService(serviceIntent);
        }
    }
    /**
     * A null item opens the downloads screen; a non-null item is passed as a query string with the
     * start-download action. START and OPEN intents both land here, so START without an item
     * behaves like OPEN.
     */
    public void openDownloads(HashMap<String, String> item) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment newFragment = new DownloadsPagerFragment();
        Bundle args = new Bundle();
        String action = "com.sydavel.download.ACTION_OPEN_DOWNLOAD";
        if (item != null) {
            args.putSerializable("item", AppUtils.buildQuery(item));
            action = "com.sydavel.download.ACTION_START_DOWNLOAD";
        }
        args.putString("action", action);
        newFragment.setArguments(args);
        // Added to the back stack so Back returns to the fragment that was in fragment_container
        // before.
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, newFragment, DownloadsPagerFragment.class.getName()).commit();
    }
    @TargetApi(21)
    public void setStatusBarColor(@ColorRes final int statusBarColor) {
        if (AppUtils.isLollipopOrLater()) {
            if (getWindow() != null) {
                Window window = getWindow();
                // Android applies setStatusBarColor only when the window draws system bar
                // backgrounds and the translucent-status flag is cleared, so both flag changes
                // come first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(this, statusBarColor));
            }
        }
    }
    public void setWindowBackground(@DrawableRes final int background) {
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(background);
        }
    }
    public void setActionBarColor(@ColorRes final int actionBarColor) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, actionBarColor)));
        }
    }

    /**
     * Reaches the private context view of StandaloneActionMode by reflection. Any failure, such as
     * a missing field or an action mode of another class, is caught, so the call never throws.
     */
    public void setActionModeColor(final ActionMode actionMode, @ColorRes final int color) {
        try {
            Field field = StandaloneActionMode.class.getDeclaredField("mContextView");
            field.setAccessible(true);
            Object contextView = field.get(actionMode);
            if (contextView != null) {
                ((View) contextView).setBackground(new ColorDrawable(ContextCompat.getColor(this, color)));
            }
        } catch (Throwable error) {
            // the action mode keeps its default background
        }
    }

    /**
     * Sets the action bar title, then stops at the first TextView child of the navigation toolbar
     * to strip its compound drawables and restore font padding; other TextViews are left
     * unchanged.
     */
    public void setToolbarTitle(@StringRes final int titleString) {
        ActionBar actionBar = getSupportActionBar();
        Toolbar toolbar = findViewById(R.id.navigation_toolbar);
        if (actionBar != null) {
            actionBar.setTitle(titleString);
        }
        if (toolbar != null) {
            int childCount = toolbar.getChildCount();
            for (int loop = 0; loop < childCount; loop++) {
                View view = toolbar.getChildAt(loop);
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    textView.setIncludeFontPadding(true);
                    break;
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            HashMap<String, String> hashMap = null;
            if (intent.hasExtra("item")) {
                // With no item extra, hashMap stays null and is passed on as is; openDownloads
                // treats null as a plain open.
                hashMap = AppUtils.parseQuery(intent.getStringExtra("item"));
            }
            switch (action) {
                case "com.sydavel.player.ACTION_PLAY_STREAM":
                    playStream(hashMap);
                    break;
                case "com.sydavel.player.ACTION_PLAY_LOCAL":
                case "com.sydavel.download.ACTION_SEARCH_PLAY_LOCAL":
                    playLocal(hashMap);
                    break;
                case "com.sydavel.download.ACTION_START_DOWNLOAD":
                case "com.sydavel.download.ACTION_OPEN_DOWNLOAD":
                    openDownloads(hashMap);
                    break;
                default:
                    // Unrecognised actions return early and leave the intent's action in place.
                    return;
            }
            // Clearing the action marks this Intent object as handled, so any later code that
            // reads it sees no action to repeat.
            intent.setAction(null);
        }
    }

    /**
     * Request codes for the welcome screen, the casting player started in playStream and the
     * storage-permission request.
     */
    private static final int REQUEST_EULA = 0x63;
    private static final int REQUEST_MEDIA_PLAYER = 0x73;
    private static final int REQUEST_PERMISSIONS = 0x64;
    public final Runnable permissionRequest = new Runnable() {
        @Override
        public void run() {
            // The write permission is requested first and the read permission second;
            // onRequestPermissionsResult reads grantResults[0] and [1] in that order.
            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
        }
    };

    /**
     * Does nothing while the activity is finishing; otherwise it destroys the banner, empties and
     * hides its container and hides the action button.
     */
    public void hideAds() {
        if (!isFinishing()) {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
                adContainer.removeAllViews();
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.GONE);
            }
        }
    }

    public final AppLovinAdLoadListener bannerLoadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd ad) {
            if (adContainer != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                adContainer.setVisibility(View.VISIBLE);
                // Removing all views first detaches a previously added adView, since adding a view
                // that still has a parent throws.
                adContainer.removeAllViews();
                adContainer.addView(adView, params);
            }
        }

        @Override
        public void failedToReceiveAd(int code) {
            if (adContainer != null) {
                // On failure, the container is hidden and emptied, so the earlier banner
                // disappears too.
                adContainer.setVisibility(View.GONE);
                adContainer.removeAllViews();
            }
        }
    };
    public final AppLovinAdLoadListener interstitialLoadListener = new AppLovinAdLoadListener() {
        @Override
        public void adReceived(AppLovinAd ad) {
            // Holds the latest interstitial; a failed load resets it to null, so it never keeps an
            // older ad.
            loadedAd = ad;
        }

        @Override
        public void failedToReceiveAd(int code) {
            loadedAd = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: the casting player from playStream returns RESULT_OK with ads enabled (the
        // preference defaults to true), so an interstitial is loaded and the helper dialog shown;
        // a RESULT_CANCELED return does neither.
        if ((requestCode == 83 || requestCode == REQUEST_MEDIA_PLAYER) && resultCode != RESULT_CANCELED
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.sydavel.android.preferences.ads", true)) {
            adManager.loadAd(this, interstitialLoadListener);
            rateDialogHelper.show(this);
        }
        if (requestCode == REQUEST_EULA) {
            // Declining the welcome screen closes the activity; accepting clears pending callbacks
            // and schedules one permission request after 500 ms.
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(permissionRequest, 500L);
            }
        }
    }

    public final AppLovinAdDisplayListener adDisplayListener = new AppLovinAdDisplayListener() {
        @Override
        public void adDisplayed(AppLovinAd ad) {
        }

        @Override
        public void adHidden(AppLovinAd ad) {
            // Resetting requestCount and startTime on the ad manager when an interstitial closes
            // restarts its counters from this moment.
            adManager.requestCount = 0;
            adManager.startTime = System.currentTimeMillis();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String mode = settings.getString("com.sydavel.android.preferences.display", "0");
        // Display mode "0" returns early on a TV, and "2" always returns early; any other value
        // continues. An early return leaves cast, adManager and rateDialogHelper unset, and
        // onResume checks adManager for null.
        switch (mode) {
            case "0":
                UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                if (uiModeManager != null && (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || App.isTv())) {
                    return;
                }
                break;
            case "2":
                return;
        }

        // Only the dashboard runs the welcome-or-permission sequence; other subclasses skip it.
        if (this instanceof DashBoardActivity) {
            if (!settings.getBoolean("com.sydavel.android.preferences.system.eula", false)) {
                Intent intent = new Intent(this, WelcomeActivity.class);
                try {
                    // If the welcome screen cannot start, the error is swallowed and no permission
                    // request is scheduled on this launch.
                    startActivityForResult(intent, REQUEST_EULA);
                } catch (RuntimeException error) {
                    // the welcome screen could not be opened
                }
            } else {
                // Clearing first leaves exactly one pending permission request even if one was
                // already queued.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(permissionRequest, 500L);
            }
        }
        try {
            playServicesResult = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            if (playServicesResult == 0) {
                castContext = CastContext.getSharedInstance(this);
                castSession = castContext.getSessionManager().getCurrentCastSession();
            }
        } catch (Exception error) {
            castContext = null;
            castSession = null;
            playServicesResult = 8;
        }
        rateDialogHelper = new AdConsentHelper(this, false);
        adManager = AdManager.getInstance();
        adManager.loadSettings(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The counter only advances while the dialog has not been shown and ads are on. Trace: the
        // first launch stores count 1 and the current time, so nothing shows; the next launch
        // writes 2, shows the dialog and sets the don't-show flag, which stops further counting.
        if (!sharedPreferences.getBoolean("com.sydavel.android.preferences.system.plan.dontshowagain", false) && sharedPreferences.getBoolean("com.sydavel.android.preferences.ads", true)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            long launchCount = sharedPreferences.getLong("com.sydavel.android.preferences.system.plan.count", 0) + 1;
            editor.putLong("com.sydavel.android.preferences.system.plan.count", launchCount);
            long initialDate = sharedPreferences.getLong("com.sydavel.android.preferences.system.plan.firstlaunch", 0);
            if (initialDate == 0) {
                initialDate = System.currentTimeMillis();
                editor.putLong("com.sydavel.android.preferences.system.plan.firstlaunch", initialDate);
            }
            // shown from the second launch on, or once a day has passed since the first
            if (launchCount >= 2L || System.currentTimeMillis() >= initialDate + 86400000L) {
                rateDialogHelper.show(this);
                editor.putBoolean("com.sydavel.android.preferences.system.plan.dontshowagain", true);
            }
            // apply writes the count, first-launch time and flag in one asynchronous commit.
            editor.apply();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage access needs both grants. When granted, and the activity is live and the app not
        // yet initialized, the update check runs through a headless UpdateFragment; when refused,
        // the permission dialog is shown.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.length > 0) {
            boolean storagePermissions = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean readPermissions = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (storagePermissions && readPermissions) {
                if (!isFinishing() && !isDestroyed() && !App.initialized) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The existing fragment is reused by tag, so repeated results do not stack
                    // update fragments.
                    UpdateFragment fragment = (UpdateFragment) fragmentManager.findFragmentByTag(UpdateFragment.class.getName());
                    if (fragment == null) {
                        fragment = new UpdateFragment();
                        // The result can arrive after the state has been saved, where a plain
                        // commit would throw.
                        fragmentManager.beginTransaction().add(fragment, UpdateFragment.class.getName()).commitAllowingStateLoss();
                    }
                    // startUpdate may return null, in which case no task is executed.
                    AsyncTask<Void, ?, ?> task = UpdateDownloader.startUpdate(fragment.updateListener, false);
                    if (task != null) {
                        task.execute();
                    }
                }
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The tag check keeps a second permission dialog from opening over one already
                // shown.
                if (fragmentManager.findFragmentByTag(PermissionDialog.class.getName()) == null) {
                    new PermissionDialog().show(fragmentManager, PermissionDialog.class.getName());
                }
            }
        }
    }

    /**
     * Removes the cast progress dialog by tag if one is showing; it is called on connect, on
     * disconnect and on every resume.
     */
    public final void removeCastProgress() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CastProgressDialog castProgressFragment = (CastProgressDialog) fragmentManager.findFragmentByTag(CastProgressDialog.class.getName());
        if (castProgressFragment != null) {
            fragmentManager.beginTransaction().remove(castProgressFragment).commit();
        }
    }

    @Override
    public void onResume() {
        if (castContext != null) {
            castContext.addCastStateListener(castListener);
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            // The session is refetched because the cast state may have changed while the listeners
            // were removed in onPause.
            castSession = castContext.getSessionManager().getCurrentCastSession();
        }
        // Clears a progress dialog left from a connect that ended while the activity was paused.
        removeCastProgress();
        super.onResume();
        if (adManager != null) {
            if (adManager.adsEnabled) {
                if (adView == null) {
                    // The is_phone resource picks a banner size on phones and a leaderboard size
                    // on other screens; the view is created only once and reused across resumes.
                    AppLovinAdSize size = getResources().getBoolean(R.bool.is_phone) ? AppLovinAdSize.BANNER : AppLovinAdSize.LEADER;
                    adView = new AppLovinAdView(size, BaseActivity.this);
                    adView.setAdLoadListener(bannerLoadListener);
                    adView.loadNextAd();
                }
            } else {
                // When ads are disabled, hideAds removes any banner that an earlier resume
                // created.
                hideAds();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A stopped activity no longer tracks a pending connect, so later plays are not queued
        // behind it.
        castStarting = false;
    }

    @Override
    public void onPause() {
        if (castContext != null) {
            // Mirrors onResume, so the listeners are attached only while the activity is in the
            // foreground.
            castContext.removeCastStateListener(castListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        // Drops a pending permission request so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Non-cancelable, untitled progress dialog shown while a cast device connects. The public
     * no-argument constructor lets the fragment manager re-create it.
     */
    public static final class CastProgressDialog extends androidx.fragment.app.DialogFragment {
        public CastProgressDialog() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (dialog.getWindow() != null) {
                // requestFeature must be called before the dialog's content is set, which is why
                // it runs here before the view from onCreateView is attached.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_dialog_cast_progress, container, false);
        }
    }
}
