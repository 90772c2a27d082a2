/*
 * Adds casting and ad handling to the app's base activity. onCreate builds a route selector for
 * the app's cast control category. RouteCallback then tracks route availability and selection to
 * drive castMenuItem and castDevice, and the menu listener opens either a chooser or a controller
 * dialog. playItem sends the chosen item to the cast player when a matching route is selected, and
 * otherwise to the local stream player, possibly deferring that launch until an interstitial is
 * dismissed. loadAds and releaseAds create and tear down the banner and interstitial.
 */
package com.sydavel.android;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.cast.CastDevice;
import com.sydavel.providers.DbAdapter;
import com.sydavel.utils.NativeUtils;
import com.sydavel.videoplayers.MediaCastPlayer;
import com.sydavel.videoplayers.MediaPlayerStream;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;

import unnamed.CastingChooserDialog;
import unnamed.CastingControllerDialog;
import unnamed.ItemMapper;
import unnamed.CategoryHelper;

public class BaseCastingActivity extends BaseActivity {

	protected MediaRouter mediaRouter;

	protected MediaRouteSelector routeSelector;

	protected RouteCallback routeCallback;

	protected CastDevice castDevice;

	/**
	 * Counts routes reported by onRouteAdded minus onRouteRemoved; only the moves to 1 and to 0
	 * change the menu item. Example: two routes added gives 2, and removing one leaves 1, so the
	 * item stays visible.
	 */
	private int routeCount = 0;

	/**
	 * Opens the chooser when the selected route is the default one or does not match
	 * routeSelector, and the controller otherwise. Each dialog is looked up by tag first, so
	 * repeated taps don't stack copies. Returning false leaves the click unconsumed for normal
	 * menu handling.
	 */
	protected final MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(final MenuItem item) {
			final FragmentManager fm = getFragmentManager();
			final MediaRouter.RouteInfo selectedRoute = mediaRouter.getSelectedRoute();
			if (selectedRoute.isDefault() || !selectedRoute.matchesSelector(BaseCastingActivity.this.routeSelector)) {
				// Show chooser dialog
				if (fm.findFragmentByTag("CastingChooserDialog") == null) {
					final Bundle args = new Bundle();
					args.putBundle("selector", BaseCastingActivity.this.routeSelector
							.asBundle());
					args.putBoolean("activeScan", true);
					final CastingChooserDialog chooserFragment = new CastingChooserDialog();
					chooserFragment.setArguments(args);
					chooserFragment.show(fm, "CastingChooserDialog");
				}
			} else {
				// Show controller dialog
				if (fm.findFragmentByTag("CastingControllerDialog") == null) {
					new CastingControllerDialog().show(fm, "CastingControllerDialog");
				}
			}
			return false;
		}
	};

	/**
	 * Only ever shows the item and sets its on or off icon; it never hides it when no route is
	 * available. castMenuItem must be non-null once a route is available, since it is not
	 * null-checked here.
	 */
	protected final void updateCastIcon() {
		if (this.mediaRouter != null && this.routeSelector != null
				&& this.mediaRouter.isRouteAvailable(this.routeSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)) {
			this.castMenuItem.setVisible(true);
			if (isCasting()) this.castMenuItem.setIcon(R.drawable.mr_ic_media_route_on_holo_dark);
			else this.castMenuItem.setIcon(R.drawable.mr_ic_media_route_off_holo_dark);
		}
	}

	/**
	 * Assigned outside this class; every use in RouteCallback checks it for null first, unlike
	 * updateCastIcon.
	 */
	protected MenuItem castMenuItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.mediaRouter = MediaRouter.getInstance(this.getApplicationContext());
        // Only routes supporting the control category built from the casting_id resource match, so
        // isCasting and the menu ignore other route types.
        this.routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CategoryHelper
                        .controlCategory(getString(R.string.casting_id)))
                .build();
        this.routeCallback = new RouteCallback();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    // Registers with active scanning on each resume, reusing the same callback object so that
	    // later removal finds it.
	    if (this.mediaRouter != null) this.mediaRouter.addCallback(this.routeSelector, this.routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	}

	@Override
	public void onPause() {
	    // The callback is only dropped here when the activity is finishing; an ordinary pause
	    // keeps it registered until onDestroy removes it.
	    if (isFinishing()) if (this.mediaRouter != null) this.mediaRouter.removeCallback(this.routeCallback);
	    super.onPause();
	}

	@Override
	public void onDestroy() {
	    if (this.mediaRouter != null) this.mediaRouter.removeCallback(this.routeCallback);
	    super.onDestroy();
	}

	final class RouteCallback extends MediaRouter.Callback {

		@Override
		public void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo info){
			super.onRouteSelected(router, info);
			new StringBuilder("Connected to ").append(info.getName());
			// Reads the cast device from the route's extras; onRouteUnselected sets it back to
			// null.
			BaseCastingActivity.this.castDevice = CastDevice.getFromBundle(info.getExtras());
			if (BaseCastingActivity.this.castMenuItem != null) BaseCastingActivity.this.castMenuItem.setIcon(R.drawable.mr_ic_media_route_on_holo_dark);
		}

		@Override
		public void onRouteUnselected(final MediaRouter router, final MediaRouter.RouteInfo info) {
			super.onRouteUnselected(router, info);
			new StringBuilder("onRouteUnselected  ").append(info.getName());
			// Selecting the default route returns the router to local playback, so isCasting turns
			// false.
			if (BaseCastingActivity.this.mediaRouter != null) BaseCastingActivity.this.mediaRouter.selectRoute(BaseCastingActivity.this.mediaRouter.getDefaultRoute());
			if (BaseCastingActivity.this.castMenuItem != null) BaseCastingActivity.this.castMenuItem.setIcon(R.drawable.mr_ic_media_route_off_holo_dark);
			BaseCastingActivity.this.castDevice = null;
		}

		@Override
		public void onRouteAdded(final MediaRouter router, final MediaRouter.RouteInfo info) {
			new StringBuilder("onRouteAdded: info=").append(info);
			// Both onRouteAdded and onRouteRemoved lock this same callback instance, so their
			// counter updates cannot interleave.
			synchronized (this) {
				BaseCastingActivity.this.routeCount++;
				if (BaseCastingActivity.this.routeCount == 1)
				    if (BaseCastingActivity.this.castMenuItem != null) {
						BaseCastingActivity.this.castMenuItem.setVisible(true);
						BaseCastingActivity.this.castMenuItem.setEnabled(true);
						BaseCastingActivity.this.castMenuItem.setIcon(R.drawable.mr_ic_media_route_off_holo_dark);
				    }
			}
		}

		@Override
		public void onRouteRemoved(final MediaRouter router, final MediaRouter.RouteInfo info) {
			new StringBuilder("onRouteRemoved: info=").append(info);
			synchronized (this) {
				BaseCastingActivity.this.routeCount--;
				if (BaseCastingActivity.this.routeCount == 0 && BaseCastingActivity.this.castMenuItem != null) {
					BaseCastingActivity.this.castMenuItem.setVisible(false);
					BaseCastingActivity.this.castMenuItem.setEnabled(false);
				}
			}
		}
	}

	private final MoPubView.BannerAdListener bannerAdListener = new MoPubView.BannerAdListener() {
        public void onBannerFailed(MoPubView view, MoPubErrorCode errorCode) { }
        public void onBannerLoaded(MoPubView bannerView) {
			// The banner only becomes visible after an ad has loaded; a failure leaves its
			// visibility unchanged.
			BaseCastingActivity.this.bannerView.setVisibility(View.VISIBLE);
		}
        public void onBannerExpanded(MoPubView bannerView) { }
        public void onBannerCollapsed(MoPubView bannerView) { }
	    public void onBannerClicked(MoPubView bannerView) { }
	};
	
	private final MoPubInterstitial.InterstitialAdListener interstitialAdListener = new MoPubInterstitial.InterstitialAdListener() {
        public void onInterstitialLoaded(MoPubInterstitial interstitial) { }
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) { }
        public void onInterstitialShown(MoPubInterstitial interstitial) { }
	    public void onInterstitialClicked(MoPubInterstitial interstitial) { }
	    // Finishes the local playback path that playItem skipped when showInterstitial returned
	    // true: it records the item as recent and starts the stream player with the same request
	    // code as playItem's direct path. The interstitial is refreshed and adCounter reset
	    // whether or not an item is pending.
	    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
	    	if(BaseCastingActivity.this.interstitial != null){
	    		BaseCastingActivity.this.interstitial.forceRefresh();
	    	}
	    	if(BaseCastingActivity.this.currentItem != null){
		    	DbAdapter.getInstance().createRecent(BaseCastingActivity.this.getContentResolver(), BaseCastingActivity.this.currentItem);
		    	Intent next = new Intent(BaseCastingActivity.this, MediaPlayerStream.class);
			    next.putExtra("item", BaseCastingActivity.this.currentItem);
	            BaseCastingActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			    BaseCastingActivity.this.startActivityForResult(next, 342359);
			    BaseCastingActivity.this.lastPlayTime = System.currentTimeMillis();
	    	}
	    	BaseCastingActivity.adCounter = 0;
		}
	};
	
	/**
	 * Maps the details to currentItem first so that the interstitial listener can launch it later.
	 * When casting, the cast player starts with islive set and adCounter is left alone. Otherwise
	 * each call increments adCounter, and if showInterstitial returns true the launch waits for
	 * onInterstitialDismissed.
	 */
	public final void playItem(final HashMap<String, String> itemDetails) {
        this.currentItem = ItemMapper.fromMap(itemDetails);
		if (isCasting()) {
			final Intent next = new Intent(this, MediaCastPlayer.class);
			next.putExtra("item", this.currentItem);
			next.putExtra("islive", true);
			startActivityForResult(next, 473366);
			this.lastPlayTime = System.currentTimeMillis();
		} else {
			if(!showInterstitial()){
				DbAdapter.getInstance().createRecent(getContentResolver(), this.currentItem);
			    final Intent next = new Intent(this, MediaPlayerStream.class);
			    next.putExtra("item", this.currentItem);
	            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				startActivityForResult(next, 342359);
				this.lastPlayTime = System.currentTimeMillis();
			}
			BaseCastingActivity.adCounter++;
			new StringBuilder("adCounter ").append(BaseCastingActivity.adCounter);
		}
	}

	@Override
	protected final void loadAds() {
		BaseCastingActivity.this.adsEnabled = false;
		// A null ad unit id marks a banner not yet set up, so repeated calls don't reload it.
		// Likewise, the interstitial is only created when none exists and the activity is not
		// finishing.
		if(this.bannerView != null && this.bannerView.getAdUnitId() == null){
			this.bannerView.setAdUnitId(getString(R.string.mobpub_ads));
	        this.bannerView.setBannerAdListener(this.bannerAdListener);
	        this.bannerView.loadAd();
		}
		if(this.interstitial == null && !isFinishing()){
			this.interstitial = new MoPubInterstitial(this, getString(R.string.mobpub_interstitial));
	        this.interstitial.setInterstitialAdListener(this.interstitialAdListener);
	        this.interstitial.load();
		}
	}
	
	@Override
	protected final void releaseAds() {
		BaseCastingActivity.this.adsEnabled = String.valueOf(NativeUtils.safeLong()).equals(NativeUtils.safeString());
		// The banner is detached from its parent, or hidden if it has none, before being
		// destroyed. After nulling, a later loadAds can build a new interstitial, but a null
		// bannerView makes it skip the banner.
		if(this.bannerView != null){
			final ViewGroup parentView = (ViewGroup) this.bannerView.getParent();
	        if(parentView != null) parentView.removeView(this.bannerView);
            else this.bannerView.setVisibility(View.GONE);
            this.bannerView.destroy();
            this.bannerView = null;
		}
		if(this.interstitial != null){
			this.interstitial.destroy();
			this.interstitial = null;
		}
	}
	
	/**
	 * True only when a non-default route that matches routeSelector is selected; the menu listener
	 * uses the same test, negated, to pick the chooser dialog.
	 */
	public final boolean isCasting() {
        return this.mediaRouter != null && this.routeSelector != null && !this.mediaRouter.getSelectedRoute().isDefault()
				&& this.mediaRouter.getSelectedRoute().matchesSelector(this.routeSelector);
	}
}
