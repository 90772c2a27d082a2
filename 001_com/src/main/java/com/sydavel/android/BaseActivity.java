/*
 * Serves as the shared base for the app's activities: it sets up the layout, billing, Google Cast
 * and banner and interstitial ads, and routes playback and download requests. onCreate binds
 * BillingService and fetches a CastContext, unless the device is a television, in which case it
 * returns before any of that and leaves those fields unset. Intents that arrive through
 * onNewIntent carry a serialized "item" map and go to startDownload, playStream or playLocal.
 * Playback picks one of three routes from castAvailable and castSession: a pending-cast progress
 * dialog, the casting player, or the local stream player. Billing replies reach MessageHandler,
 * which hides ads or loads a banner. Interstitials are preloaded before streaming and shown in
 * onActivityResult when a player returns.
 */
package com.sydavel.android;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetra.sdk.BannerView;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.zzd;
import com.google.android.gms.cast.framework.zzv;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.zzbp;
import com.sydavel.cast.CastService;
import com.sydavel.services.BillingService;
import com.sydavel.utils.NativeUtils;
import com.sydavel.videoplayers.MediaPlayerCasting;
import com.sydavel.videoplayers.MediaPlayerStream;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import unnamed.AdManager;
import unnamed.AdProvider;
import unnamed.AdSdkHelper;
import unnamed.AppUtils;
import unnamed.BannerEventListener;
import unnamed.CastConfig;
import unnamed.DownloadFragment;
import unnamed.InterstitialListener;
import unnamed.WatchHistoryStore;

/**
 * onCreate sets a layout only for DashBoardActivity and SearchActivity; for any other subclass
 * layoutId stays 0 when setContentView runs.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getName();
    /**
     * Stays null on a television, when Play services report anything but SUCCESS, or when the cast
     * lookup threw. onPause and onResume check it before touching listeners.
     */
    private CastContext castContext;
    /**
     * Set and cleared by castSessionListener. playStream and playLocal use the casting player only
     * when this is non-null and its f() returns true.
     */
    private CastSession castSession;
    /**
     * True from onServiceConnected until unbindBillingService or onServiceDisconnected, and guards
     * unbindBillingService so unbindService runs at most once per binding.
     */
    private boolean billingBound;
    /**
     * Process-wide instance that supplies the ad mode string and the timing and frequency gates
     * used by preloadInterstitial and onActivityResult.
     */
    private AdManager adManager;

    // amazon app key
    private static final byte[] amazonAppKey;
    /**
     * Created by preloadInterstitial on the Amazon path and dropped by destroyAds, so every use
     * checks it for null first.
     */
    private InterstitialAd interstitialAd;
    /**
     * Starts true in onCreate and becomes false when an Amazon banner fails to load. After that,
     * every later loadBanner call in this activity uses the other ad SDK.
     */
    private boolean useAmazonBanner;
    /**
     * Starts true in onCreate; InterstitialAdListener turns it off on a load failure, which
     * switches preloading and showing to AdProvider/AdSdkHelper.
     */
    private boolean useAmazonInterstitial;
    /**
     * Blocks a second preload while one is pending or loaded. It is reset in onCreate and by
     * InterstitialAdListener on failure or dismissal.
     */
    private boolean interstitialLoading;
    /**
     * Amazon banner view; it is added to bannerContainer only after BannerAdListener reports a
     * successful load.
     */
    private AdLayout amazonBanner;

    // fallback ad sdk key
    private static final byte[] sdkKey;
    /**
     * Banner from the other ad SDK; bannerEventListener adds it to the container once it has
     * loaded.
     */
    private BannerView bannerView;

    /**
     * Null when the layout has no banner_container, so every listener and destroyAds checks it
     * first.
     */
    private LinearLayout bannerContainer;
    /**
     * True only while the cast state is CONNECTING. playStream and playLocal then show
     * CastProgressDialog and leave launching the player to castStateListener on CONNECTED.
     */
    private boolean castAvailable;
    /**
     * Holds INTERNAL_ERROR when the cast setup threw, otherwise the value compared against
     * ConnectionResult.SUCCESS.
     */
    public int playServicesStatus;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // skip layout, billing, casting and ads on tv
        final UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Returning here after super.onCreate leaves adManager, castContext and bannerContainer
        // null and billingBound false. Later lifecycle methods tolerate that because they check
        // those values first.
        if (uiModeManager != null
                && (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || App.isTelevision())) {
            return;
        }

        int layoutId = 0;
        if (DashBoardActivity.class.isInstance(this)) {
            layoutId = R.layout.dashboard_layout;
        } else if (SearchActivity.class.isInstance(this)) {
            layoutId = R.layout.search_list_layout;
        }

        // Each new activity starts with the Amazon provider for both ad kinds and no preload
        // pending, whatever a previous instance switched to.
        this.interstitialLoading = false;
        this.useAmazonInterstitial = true;
        this.useAmazonBanner = true;

        setContentView(layoutId);

        // Looked up after setContentView, because the view only exists once the chosen layout is
        // inflated.
        this.bannerContainer = (LinearLayout) findViewById(R.id.banner_container);

        // bind billing service
        final Intent mServiceIntent = new Intent(this, BillingService.class);
        // BIND_AUTO_CREATE creates the service if needed. The binding completes later in
        // billingConnection.onServiceConnected, so serviceMessenger is null until then.
        bindService(mServiceIntent, billingConnection, BIND_AUTO_CREATE);

        // google cast
        try {
            // get play services status
            this.playServicesStatus = GoogleApiAvailability.a().a(this);

            // cast only when play services are available
            if (this.playServicesStatus == ConnectionResult.SUCCESS) {
                this.castContext = CastContext.a(this);
                this.castSession = this.castContext.b().b();
            }
        } catch (final Exception ignored) {
            this.castContext = null;
            this.castSession = null;
            this.playServicesStatus = ConnectionResult.INTERNAL_ERROR;
        }

        // Initialized after billing and cast setup; the ad paths read adManager.mode and its
        // checks later, not during onCreate.
        this.adManager = AdManager.getInstance();
        this.adManager.init(this);
    }

    @Override
    public void onNewIntent(final Intent newIntent) {
        super.onNewIntent(newIntent);

        // An intent without an action or an "item" extra is ignored, so only the four action
        // strings below with a payload lead anywhere.
        if (newIntent == null || newIntent.getAction() == null
                || !newIntent.hasExtra("item")) {
            return;
        }

        final String action = newIntent.getAction();
        // Turns the serialized "item" string back into a map. AppUtils.serializeMap produces that
        // form when this class builds player and download arguments.
        final HashMap<String, String> item = AppUtils
                .parseMap(newIntent.getStringExtra("item"));

        switch (action) {
            case "com.sydavel.download.ACTION_START_DOWNLOAD":
                startDownload(item);
                // Clearing the action on the handled intent object marks it as consumed.
                newIntent.setAction(null);
                break;
            case "com.sydavel.player.ACTION_PLAY_STREAM":
                playStream(item);
                newIntent.setAction(null);
                break;
            case "com.sydavel.player.ACTION_PLAY_LOCAL":
                playLocal(item);
                newIntent.setAction(null);
                break;
            // Both local-play actions share the same route through playLocal.
            case "com.sydavel.download.ACTION_SEARCH_PLAY_LOCAL":
                playLocal(item);
                newIntent.setAction(null);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 115 is the request code of the casting player and 83 that of the stream player, both
        // launched by playStream. Their return is where an interstitial may be shown. playLocal
        // uses startActivity, so it never reaches this case.
        switch (requestCode) {

            // casting player
            case 115:
            // stream player
            case 83:

                boolean show = false;

                // The config is refreshed before adManager.mode is read, so the switch below uses
                // the current mode.
                adManager.refreshConfig();

                // "adsTiming" gates on checkTimingReady, while "adsFrequency" and any other mode
                // gate on checkFrequencyReady. Every branch also requires ads not to be suppressed
                // and the active provider to report a ready ad.
                switch (adManager.mode) {
                    case "adsTiming":
                        if (this.useAmazonInterstitial) {
                            show = !this.adsSuppressed
                                    && this.interstitialAd != null
                                    && this.interstitialAd.isReady()
                                    && adManager.checkTimingReady();
                        } else {
                            show = !this.adsSuppressed
                                    && AdProvider.getInstance().isReady(this)
                                    && adManager.checkTimingReady();
                        }

                        break;


                    case "adsFrequency":
                        if (this.useAmazonInterstitial) {
                            show = !this.adsSuppressed
                                    && this.interstitialAd != null
                                    && this.interstitialAd.isReady()
                                    && adManager.checkFrequencyReady();
                        } else {
                            show = !this.adsSuppressed
                                    && AdProvider.getInstance().isReady(this)
                                    && adManager.checkFrequencyReady();
                        }

                        break;

                    default:
                        if (this.useAmazonInterstitial) {
                            show = !this.adsSuppressed
                                    && this.interstitialAd != null
                                    && this.interstitialAd.isReady()
                                    && adManager.checkFrequencyReady();
                        } else {
                            show = !this.adsSuppressed
                                    && AdProvider.getInstance().isReady(this)
                                    && adManager.checkFrequencyReady();
                        }

                        break;
                }

                // The ad is shown by the same provider that passed the readiness check, chosen by
                // useAmazonInterstitial.
                if (show) {
                    if (this.useAmazonInterstitial) {
                        this.interstitialAd.showAd();
                    } else {
                        AdSdkHelper.interstitial.show(this);
                    }
                }
                break;


            // Whatever activity was started with request code 99, a cancelled result from it
            // closes this activity.
            case 99:
                if (resultCode == RESULT_CANCELED) {
                    this.finish();
                }
                break;


            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Ads are torn down before the billing unbind, while the activity's views still exist.
        destroyAds();
        unbindBillingService();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the same castStateListener and castSessionListener are removed here,
        // so callbacks stop while the activity is paused.
        if (this.castContext != null) {
            final CastContext cast = this.castContext;
            final CastStateListener listener = this.castStateListener;

            // remove the cast state listener
            zzbp.b("Must be called from the main thread.");
            if (listener != null) {
                final SessionManager sessionManager = cast.a;
                try {
                    sessionManager.b.b(new zzd(listener));
                } catch (final RemoteException e) {
                    // A RemoteException is only logged, and the session listener is still removed.
                    SessionManager.a.b("Unable to call %s on %s.", "removeCastStateListener",
                            zzv.class.getSimpleName());
                }
            }

            this.castContext.b().b(this.castSessionListener, CastSession.class);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Cleared on every resume, so a CONNECTING state seen before the pause does not send
        // playback to the progress dialog. castStateListener sets it again on the next state
        // change.
        this.castAvailable = false;

        if (this.castContext != null) {
            final CastContext cast = this.castContext;
            final CastStateListener listener = this.castStateListener;

            // add the cast state listener
            zzbp.b("Must be called from the main thread.");
            // The cast state listener is added here and removed in onPause, so the two calls stay
            // paired across the visible lifetime.
            zzbp.a(listener);
            final SessionManager sessionManager = cast.a;
            zzbp.a(listener);
            try {
                sessionManager.b.a(new zzd(listener));
            } catch (final RemoteException e) {
                SessionManager.a.b("Unable to call %s on %s.", "addCastStateListener",
                        zzv.class.getSimpleName());
            }

            // Registers castSessionListener for CastSession events. That listener keeps
            // castSession current and starts or stops CastService.
            this.castContext.b().a(this.castSessionListener, CastSession.class);
        }

        super.onResume();
    }

    public final void setWindowBackground(final int resid) {
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(resid);
        }
    }

    public final void setActionBarTitle(final int resid) {
        final ActionBar actionBar = getSupportActionBar();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.navigation_toolbar);

        // Without a support action bar the title is not set, but the toolbar text view is still
        // reset below.
        if (actionBar != null) {
            actionBar.setTitle(resid);
        }

        // reset drawables and font padding of the first text view in the toolbar
        if (toolbar != null) {
            // Walks the toolbar's direct children and stops at the first TextView, so only that
            // one loses its compound drawables and gets font padding back.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                final View childView = toolbar.getChildAt(i);

                if (childView instanceof TextView) {
                    ((TextView) childView)
                            .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                    ((TextView) childView).setIncludeFontPadding(true);

                    break;
                }
            }
        }
    }

    public final void setActionBarColor(final int colorId) {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // colorId is a color resource; ContextCompat resolves it to a color value before it is
            // wrapped in a drawable.
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(ContextCompat.getColor(this, colorId)));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void setStatusBarColor(final int colorId) {
        // Window.setStatusBarColor exists only from Lollipop on. The window also needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared, or the color
        // is not drawn.
        if (AppUtils.isLollipop() && getWindow() != null) {
            final Window win = getWindow();

            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            win.setStatusBarColor(ContextCompat.getColor(this, colorId));
        }
    }

    /**
     * Assigned in destroyAds and cleared by MessageHandler for what 4 and 5. While it is true,
     * preloadInterstitial loads nothing and onActivityResult shows nothing.
     */
    private boolean adsSuppressed = false;

    protected final void playStream(final HashMap<String, String> item) {
        // The preload starts before the player opens, so an interstitial may be ready by the time
        // onActivityResult sees request 83 or 115.
        preloadInterstitial();

        // While a cast device is still connecting, a non-cancelable dialog is added under its
        // class-name tag. castStateListener looks up that tag on CONNECTED to remove the dialog
        // and launch the casting player.
        if (this.castAvailable) {
            final CastProgressDialog playerDialogFragment = new CastProgressDialog();

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(playerDialogFragment, CastProgressDialog.class.getName());

            transaction.commit();

            // playStream passes true here and "islive" true to the stream player, while playLocal
            // passes false for both.
            CastConfig.getInstance().startPlayback(item, true);
        } else {
            // With an established session, playback goes straight to the casting player for result
            // 115, and CastService is started as well.
            if (this.castSession != null && this.castSession.f()) {
                CastConfig.getInstance().startPlayback(item, true);

                // start casting player
                startActivityForResult(new Intent(this, MediaPlayerCasting.class), 115);

                // start cast service
                Intent serviceCastIntent =
                        new Intent(this, CastService.class);

                serviceCastIntent.setAction("com.sydavel.cast.ACTION_START_CASTING");

                startService(serviceCastIntent);
            } else {
                // save to history
                WatchHistoryStore.getInstance().save(getContentResolver(), item);

                // start stream player
                final Intent intent = new Intent(this, MediaPlayerStream.class);

                intent.putExtra("item", AppUtils.serializeMap(item));
                intent.putExtra("islive", true);

                // keep the keyboard hidden
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                startActivityForResult(intent, 83);
            }
        }

    }

    /**
     * Follows the same three routes as playStream but does not preload an interstitial. It starts
     * players without a result, so no ad follows local playback.
     */
    private void playLocal(final HashMap<String, String> item) {
        if (this.castAvailable) {
            final CastProgressDialog playerDialogFragment = new CastProgressDialog();

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(playerDialogFragment, CastProgressDialog.class.getName());

            transaction.commit();

            CastConfig.getInstance().startPlayback(item, false);
        } else {
            if (this.castSession != null && this.castSession.f()) {
                CastConfig.getInstance().startPlayback(item, false);

                startActivity(new Intent(this, MediaPlayerCasting.class));

                // start cast service
                final Intent serviceCastIntent = new Intent(this, CastService.class);

                serviceCastIntent.setAction("com.sydavel.cast.ACTION_START_CASTING");

                startService(serviceCastIntent);
            } else {
                final Intent intent = new Intent(this, MediaPlayerStream.class);

                intent.putExtra("item", AppUtils.serializeMap(item));
                intent.putExtra("islive", false);

                startActivity(intent);
            }
        }
    }

    protected final void startDownload(final HashMap<String, String> item) {
        // The download screen replaces whatever is in fragment_container, so the current layout
        // must contain that id.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        final Bundle args = new Bundle();

        // The item travels in its serialized string form, the same form the players receive.
        args.putSerializable("item", AppUtils.serializeMap(item));
        args.putString("action", "com.sydavel.download.ACTION_START_DOWNLOAD");

        final DownloadFragment playerDialogFragment = new DownloadFragment();

        playerDialogFragment.setArguments(args);

        // Adding to the back stack lets Back pop DownloadFragment and restore the previous
        // fragment.
        transaction.addToBackStack(null);

        transaction.replace(R.id.fragment_container, playerDialogFragment,
                DownloadFragment.class.getName()).commit();

    }

    private void destroyAds() {
        this.adsSuppressed = String.valueOf(NativeUtils.safeLong()).equals(NativeUtils.safeString());

        // The container is hidden before its views are released, so no empty banner area remains
        // on screen.
        if (this.bannerContainer != null) {
            this.bannerContainer.setVisibility(View.GONE);
        }

        if (this.amazonBanner != null) {
            // References are dropped after destroy, so a later loadBanner builds a new view
            // instead of reusing a released one.
            this.amazonBanner.destroy();

            this.amazonBanner = null;
        }

        if (this.bannerView != null) {
            this.bannerView.a();

            this.bannerView = null;
        }

        if (this.interstitialAd != null) {
            // Detaching the listener keeps the discarded ad's callbacks from changing
            // interstitialLoading or useAmazonInterstitial.
            this.interstitialAd.setListener(null);

            this.interstitialAd = null;
        }
    }

    private void loadBanner() {

        // No banner is built for an activity that is already finishing.
        if (this.isFinishing()) {
            return;
        }

        if (this.useAmazonBanner) {
            // Load banner ad from amazon
            // function which catches the error when app key can't be read
            try {
                // If the Amazon key is rejected, the method simply returns: no Amazon banner is
                // made and the other SDK is not tried on this call.
                AdRegistration.setAppKey(new String(amazonAppKey));
            } catch (final IllegalArgumentException e) {
                return;
            }

            final AdSize adSize = AdSize.SIZE_AUTO_NO_SCALE;

            this.amazonBanner = new AdLayout(this, adSize);

            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            this.amazonBanner.setLayoutParams(layoutParams);

            // BannerAdListener adds the view to bannerContainer on success. On failure it sets
            // useAmazonBanner to false and calls loadBanner again, which then takes the else
            // branch, so the fallback happens at most once.
            this.amazonBanner.setListener(new BannerAdListener());

            this.amazonBanner.loadAd();
        } else {
            // Load banner ad from the fallback sdk
            AdSdkHelper.setKey(new String(sdkKey));

            final int bannerSize = AdSdkHelper.Banner.AdSizes.bannerSize;

            // A zero size from AdSdkHelper throws here instead of creating a BannerView.
            if (bannerSize == 0) {
                throw new IllegalArgumentException("size must not be null");
            }

            this.bannerView = new BannerView(this, bannerSize);

            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.CENTER;

            this.bannerView.setLayoutParams(layoutParams);

            // bannerEventListener adds this view to the container only once it has loaded, and
            // hides the container if it fails.
            this.bannerView.setEventListener(this.bannerEventListener);

            this.bannerView.a.i();
        }
    }

    private void preloadInterstitial() {

        // A pending or loaded interstitial blocks another preload, and so does a finishing
        // activity.
        if (this.interstitialLoading || this.isFinishing()) {
            return;
        }

        boolean load = false;

        // Uses the same mode split as onActivityResult, but with the preload checks: "adsTiming"
        // uses checkTimingPreload, every other mode uses checkFrequencyPreload.
        switch (adManager.mode) {
            case "adsTiming":

                load = !this.adsSuppressed && adManager.checkTimingPreload();

                break;


            case "adsFrequency":

                load = !this.adsSuppressed && adManager.checkFrequencyPreload();

                break;

            default:
                load = !this.adsSuppressed && adManager.checkFrequencyPreload();

                break;
        }

        if (load) {
            if (this.useAmazonInterstitial) {
                // Load interstitial ad from amazon
                // function which catches the error when app key can't be read
                try {
                    // On a rejected key the method returns before interstitialLoading is set, so
                    // the next playStream tries again.
                    AdRegistration.setAppKey(new String(amazonAppKey));
                } catch (final IllegalArgumentException e) {
                    return;
                }

                this.interstitialAd = new InterstitialAd(this);

                this.interstitialAd.setListener(new InterstitialAdListener());

                this.interstitialAd.loadAd();

                // Marked only after loadAd starts. InterstitialAdListener clears the flag on
                // failure or dismissal.
                this.interstitialLoading = true;
            } else {
                // Load interstitial ad from the fallback sdk
                try {
                    // NoClassDefFoundError is raised when a class in this chain cannot be loaded
                    // at run time; the preload is then abandoned without marking it as loading.
                    AdSdkHelper.setKey(new String(sdkKey));

                    AdProvider.getInstance().init(this);

                    AdSdkHelper.interstitial.setListener(this.interstitialCloseListener);
                } catch (final NoClassDefFoundError ignored) {
                    return;
                }

                this.interstitialLoading = true;
            }


        }
    }

    private void unbindBillingService() {
        // Nothing happens when the service was never bound or has already been unbound or
        // disconnected.
        if (!this.billingBound) {
            return;
        }

        try {
            // A message with what 2, carrying replyMessenger, goes to the service before the
            // binding is released. A RemoteException from a dead service is ignored, and the
            // unbind still runs.
            final Message msg = Message.obtain(null, 2);
            msg.replyTo = this.replyMessenger;
            this.serviceMessenger.send(msg);
        } catch (final RemoteException ignored) {
            // there is nothing special we need to do if the service has crashed.
        }

        // Detach our existing connection.
        unbindService(this.billingConnection);
        this.billingBound = false;
    }

    /**
     * Assigned from the binder in onServiceConnected and set to null in onServiceDisconnected.
     */
    private Messenger serviceMessenger = null;

    // messenger the billing service replies to
    private final Messenger replyMessenger = new Messenger(new MessageHandler(this));

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName component,
                                             final IBinder binder) {
            // The flag is set first, so the RemoteException path below can reach
            // unbindBillingService and actually unbind.
            BaseActivity.this.billingBound = true;

            BaseActivity.this.serviceMessenger = new Messenger(binder);

            try {
                // The first message, what 1, passes replyMessenger so the service has a way to
                // answer this activity.
                final Message msg = Message.obtain(null, 1);
                msg.replyTo = BaseActivity.this.replyMessenger;
                BaseActivity.this.serviceMessenger.send(msg);

                final Intent mServiceIntent = new Intent(BaseActivity.this, BillingService.class);

                // Only a DashBoardActivity that is not finishing also starts the service. A
                // started service keeps running when bindings go away, while for other activities
                // the service lives only through this binding.
                if (DashBoardActivity.class.isInstance(BaseActivity.this) && !BaseActivity.this.isFinishing()) {
                    startService(mServiceIntent);
                }

            } catch (final RemoteException ignored) {
                unbindBillingService();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName component) {
            // After the service process has gone, the messenger is unusable and
            // unbindBillingService will skip unbinding.
            BaseActivity.this.serviceMessenger = null;
            BaseActivity.this.billingBound = false;
        }
    };

    /**
     * Handles the billing service's replies on the thread of the looper this handler was created
     * on.
     */
    static final class MessageHandler extends Handler {
        private final WeakReference<BaseActivity> activityRef;

        MessageHandler(final BaseActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final BaseActivity activity = this.activityRef.get();

            // Once the activity has been collected, a message falls through to the default Handler
            // behaviour.
            if (activity == null) {
                super.handleMessage(msg);

                return;
            }

            // What 3 hides and destroys ads. What 4 and 5 both lift suppression and load a banner.
            // What 2 releases the billing binding. Any other code goes to the default handler.
            switch (msg.what) {
                case 3:
                    activity.destroyAds();

                    break;

                case 4:
                    activity.adsSuppressed = false;

                    activity.loadBanner();

                    break;

                case 5:
                    activity.adsSuppressed = false;

                    activity.loadBanner();

                    break;

                case 2:
                    activity.unbindBillingService();

                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Tracks the cast state; only CONNECTING sets castAvailable to true, and every other state
     * clears it.
     */
    private final CastStateListener castStateListener = new CastStateListener() {
        @Override
        public final void a(final int newStatus) {
            switch (newStatus) {
                case CastState.CONNECTING:
                    BaseActivity.this.castAvailable = true;

                    return;

                case CastState.CONNECTED:
                    BaseActivity.this.castAvailable = false;

                    final FragmentManager fm = getSupportFragmentManager();

                    // remove progress dialog
                    final CastProgressDialog playerDialogFragment = (CastProgressDialog) fm
                            .findFragmentByTag(CastProgressDialog.class.getName());

                    // A dialog is found only if playStream or playLocal ran while the device was
                    // connecting. Only then does this code take over that request by opening the
                    // casting player and starting CastService. Without a dialog, CONNECTED just
                    // clears the flag.
                    if (playerDialogFragment != null) {
                        fm.beginTransaction().remove(playerDialogFragment).commit();

                        // start casting player
                        final Intent intent = new Intent(BaseActivity.this, MediaPlayerCasting.class);

                        startActivity(intent);

                        startService(new Intent(BaseActivity.this, CastService.class)
                                .setAction("com.sydavel.cast.ACTION_START_CASTING"));

                    }

                    return;

                default:
                    BaseActivity.this.castAvailable = false;

                    return;
            }
        }
    };

    private final BannerEventListener bannerEventListener = new BannerEventListener() {
        @Override
        public final void onBannerLoaded(final BannerView banner) {
            if (BaseActivity.this.bannerContainer != null) {
                // On a successful load the container's previous content is replaced by this
                // banner.
                BaseActivity.this.bannerContainer.setVisibility(View.VISIBLE);

                BaseActivity.this.bannerContainer.removeAllViews();

                BaseActivity.this.bannerContainer.addView(banner);
            }
        }

        @Override
        public final void onBannerFailed() {
            if (BaseActivity.this.bannerContainer != null) {
                // On a failure the container is hidden and cleared; this listener tries nothing
                // else.
                BaseActivity.this.bannerContainer.setVisibility(View.GONE);

                BaseActivity.this.bannerContainer.removeAllViews();
            }
        }
    };

    /**
     * Non-cancelable progress dialog shown while a cast connection is pending; only
     * castStateListener removes it, when the state reaches CONNECTED.
     */
    public static final class CastProgressDialog extends DialogFragment {
        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            this.setCancelable(false);
        }

        @Override
        public final Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);

            if (dialog.getWindow() != null) {
                // The title bar is switched off here because requestFeature must be called before
                // the dialog gets its content.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

            return dialog;
        }

        @Override
        public final View onCreateView(final LayoutInflater layoutInflater,
                                       final ViewGroup viewGroup, final Bundle savedInstanceState) {
            // attachToRoot is false because the DialogFragment places the returned view into the
            // dialog itself.
            return layoutInflater
                    .inflate(R.layout.fragment_dialog_cast_progress, viewGroup, false);
        }
    }

    /**
     * The callbacks that receive a CastSession (a and b) store it and start CastService with the
     * start action. The no-argument b, d and f send the stop action and clear castSession, so
     * playback falls back to the local player. a, c, e and g do nothing.
     */
    private SessionManagerListener<CastSession> castSessionListener =
            new SessionManagerListener<CastSession>() {

                @Override
                public final void a() {
                }

                @Override
                public final void a(final CastSession castSession) {
                    BaseActivity.this.castSession = castSession;

                    // start cast service
                    final Intent serviceCastIntent =
                            new Intent(BaseActivity.this, CastService.class);

                    serviceCastIntent.setAction("com.sydavel.cast.ACTION_START_CASTING");

                    startService(serviceCastIntent);
                }

                @Override
                public final void b() {
                    final Intent serviceCastIntent =
                            new Intent(BaseActivity.this, CastService.class);

                    serviceCastIntent.setAction("com.sydavel.cast.ACTION_STOP_CASTING");

                    startService(serviceCastIntent);

                    BaseActivity.this.castSession = null;
                }

                @Override
                public final void b(final CastSession castSession) {
                    BaseActivity.this.castSession = castSession;

                    // start cast service
                    final Intent serviceCastIntent =
                            new Intent(BaseActivity.this, CastService.class);

                    serviceCastIntent.setAction("com.sydavel.cast.ACTION_START_CASTING");

                    startService(serviceCastIntent);
                }

                @Override
                public final void c() {
                }

                @Override
                public final void d() {
                    final Intent serviceCastIntent =
                            new Intent(BaseActivity.this, CastService.class);

                    serviceCastIntent.setAction("com.sydavel.cast.ACTION_STOP_CASTING");

                    startService(serviceCastIntent);

                    BaseActivity.this.castSession = null;
                }

                @Override
                public final void e() {
                }

                @Override
                public final void f() {
                    final Intent serviceCastIntent =
                            new Intent(BaseActivity.this, CastService.class);

                    serviceCastIntent.setAction("com.sydavel.cast.ACTION_STOP_CASTING");

                    startService(serviceCastIntent);

                    BaseActivity.this.castSession = null;
                }

                @Override
                public final void g() {
                }

            };

    /**
     * Handles Amazon banner results; the expand and collapse callbacks do nothing.
     */
    final class BannerAdListener extends DefaultAdListener {
        @Override
        public final void onAdLoaded(final Ad ad, final AdProperties adProperties) {
            if (BaseActivity.this.bannerContainer != null) {
                BaseActivity.this.bannerContainer.setVisibility(View.VISIBLE);

                BaseActivity.this.bannerContainer.removeAllViews();

                // amazonBanner is added only on success, so a failed load leaves the container as
                // destroyAds or the layout left it.
                BaseActivity.this.bannerContainer.addView(BaseActivity.this.amazonBanner);
            }
        }

        @Override
        public final void onAdFailedToLoad(final Ad ad, final AdError error) {
            // The flag stays false for the rest of this activity, so later loadBanner calls go
            // straight to the other SDK.
            BaseActivity.this.useAmazonBanner = false;

            // load the fallback banner
            loadBanner();
        }

        @Override
        public final void onAdExpanded(final Ad ad) {
        }

        @Override
        public final void onAdCollapsed(final Ad ad) {
        }
    }

    /**
     * Handles Amazon interstitial events. interstitialLoading stays true after a successful load,
     * so no new preload starts until the ad is dismissed or fails.
     */
    final class InterstitialAdListener extends DefaultAdListener {
        //Amazon InterstitialListener
        @Override
        public final void onAdLoaded(final Ad ad, final AdProperties adProperties) {
            BaseActivity.this.useAmazonInterstitial = true;
        }

        @Override
        public final void onAdFailedToLoad(final Ad ad, final AdError error) {
            // A failed load switches this activity to the other provider and clears the pending
            // flag. The immediate retry goes through the same suppression and adManager gates.
            BaseActivity.this.useAmazonInterstitial = false;

            BaseActivity.this.interstitialLoading = false;

            preloadInterstitial();
        }

        @Override
        public final void onAdDismissed(final Ad ad) {
            // Reports the dismissal to adManager and allows the next preload.
            BaseActivity.this.adManager.onAdDismissed();

            BaseActivity.this.interstitialLoading = false;
        }
    }

    /**
     * Only the close event is acted on here: it reports the dismissal to adManager the same way
     * the Amazon listener does. Load, fail, open and click do nothing.
     */
    private final InterstitialListener interstitialCloseListener = new InterstitialListener() {
        @Override
        public final void onInterstitialLoaded() {
        }

        @Override
        public final void onInterstitialFailed() {
        }

        @Override
        public final void onInterstitialOpened() {
        }

        @Override
        public final void onInterstitialClicked() {
        }

        @Override
        public final void onInterstitialClosed() {
            BaseActivity.this.adManager.onAdDismissed();
        }
    };

    static {
        // Both keys are kept as byte arrays and turned back into Strings with new String(...) at
        // each setAppKey or setKey call, using the platform default charset in both directions.
        amazonAppKey = "YOUR_AMAZON_APP_KEY".getBytes();

        sdkKey = "YOUR_AD_SDK_APP_KEY".getBytes();
    }
}
