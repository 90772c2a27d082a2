/*
 * Shows the consent popup of the io.lum.sdk api library and applies the user's answer to the app's
 * ads. The constructor removes any listener left from before, and show() configures the popup and
 * installs selectionListener just before opening it. When the user chooses, the listener stores
 * the choice in the default preferences and sets adsEnabled on the shared AdManager. It then
 * updates whichever list, settings or TV screen is open. optOut() takes the library's opt-out
 * route with the listener removed and ads kept on, and finishOnSelect makes either path finish the
 * activity.
 */
package app.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.config.ApiConfig;
import app.dashboard.SettingsFragment;
import app.channels.list.CategoryListFragment;
import app.settings.fragment.AdsFragment;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sydavel.android.BaseActivity;
import com.sydavel.tv.LeanbackActivity;
import com.sydavel.tv.TVActivity;

import io.lum.sdk.api;

import java.lang.ref.WeakReference;

public class AdConsentHelper {
    /**
     * Held weakly because the popup answer can arrive after the activity is gone; the listener
     * reads it once and treats null as "no screen to update".
     */
    public WeakReference<FragmentActivity> activityRef;
    public FirebaseAnalytics analytics;
    public SharedPreferences prefs;
    public AdManager adManager;
    /**
     * When true, the activity is finished after a choice: the one passed to optOut, or the one
     * still held in activityRef for popup answers.
     */
    public boolean finishOnSelect;

    public AdConsentHelper(@NonNull FragmentActivity activity, boolean finishOnSelect) {
        // Leaves no listener registered until show() installs this instance's own, so an answer
        // given before that has nowhere to go.
        api.set_selection_listener(null);
        this.activityRef = new WeakReference<>(activity);
        // The singleton, so the adsEnabled written here is the same flag that AdManager.shouldShow
        // and loadAd test.
        this.adManager = AdManager.getInstance();
        this.finishOnSelect = finishOnSelect;
        this.analytics = FirebaseAnalytics.getInstance(activity);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public void optOut(Activity activity) {
        // Opting out leaves ads on, the same state the declined branch of the listener produces.
        adManager.adsEnabled = true;
        api.set_selection_listener(null); // don't want callback
        api.opt_out(activity);
        if (finishOnSelect) {
            activity.finish();
        }
    }

    public void show(Activity activity) {
        // The terms link, decline-button text and colour are all set before the listener and
        // popup, so the popup opens fully configured and its answer reaches selectionListener.
        api.set_tos_link(new String(ApiConfig.tosLink));
        api.set_btn_not_peer_txt(api.BTN_NOT_PEER_TXT.ADS);
        api.set_btn_color("#ffd32f2f");
        api.set_selection_listener(selectionListener);
        api.popup(activity, true);
    }

    /**
     * The library reports the choice as an int: 1 is acceptance and every other value is handled
     * as a decline. Each branch writes the inverse of the choice under the preference key that
     * AdManager.loadSettings reads into adsEnabled, so the choice also holds after a restart.
     */
    public api.on_selection_listener selectionListener = new api.on_selection_listener() {
        @Override
        public void on_user_selection(int i) {
            // May be null; in the accepted branch the instanceof tests are simply false for null,
            // and the declined branch checks it explicitly.
            FragmentActivity activity = activityRef.get();
            if (i == 1) { // accepted
                analytics.logEvent("Luminati_Accept", (Bundle) null);
                SharedPreferences.Editor editor = prefs.edit();
                // false turns ads off; loadSettings falls back to true when the key is missing.
                editor.putBoolean("com.sydavel.android.preferences.ads", false);
                editor.apply();
                adManager.adsEnabled = false;
                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    baseActivity.hideAds();
                    // Puts the plain adapter back on the list in place of the ad wrapper. clearAds
                    // empties the loader's ads and drops its activity, and the wrapper is then
                    // discarded, so no ad rows remain.
                    CategoryListFragment categoryListFragment = (CategoryListFragment) baseActivity.getSupportFragmentManager()
                        .findFragmentByTag(CategoryListFragment.class.getName());
                    if (categoryListFragment != null) {
                        categoryListFragment.setListAdapter(categoryListFragment.adapter);
                        if (categoryListFragment.nativeAdAdapter != null) {
                            categoryListFragment.nativeAdAdapter.clearAds();
                            categoryListFragment.nativeAdAdapter = null;
                        }
                    }
                } else if (activity instanceof TVActivity) {
                    // On TV screens only the thank-you button is hidden; its field may be null.
                    ImageButton thankYouButton = ((TVActivity) activity).thankYouButton;
                    if (thankYouButton != null) {
                        thankYouButton.setVisibility(View.GONE);
                    }
                }
            } else { // declined
                analytics.logEvent("Luminati_Decline", (Bundle) null);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("com.sydavel.android.preferences.ads", true);
                editor.apply();
                adManager.adsEnabled = true;
                // The preference and flag above are written even with no activity; only the screen
                // updates need it.
                if (activity != null) {
                    SettingsFragment settingsFragment = (SettingsFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag(SettingsFragment.class.getName());
                    if (settingsFragment != null) {
                        // Both settings screens, when present, are switched to the ads-on state so
                        // they match the stored preference.
                        settingsFragment.adsPreference.setChecked(true);
                    }

                    AdsFragment adsFragment = (AdsFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag(AdsFragment.class.getName());
                    if (adsFragment != null) {
                        adsFragment.acceptBox.setChecked(true);
                        adsFragment.declineBox.setChecked(false);
                        adsFragment.acceptBox.requestLayout();
                        adsFragment.declineBox.requestLayout();
                    }

                    if (activity instanceof BaseActivity) {
                        BaseActivity baseActivity = (BaseActivity) activity;
                        // An interstitial is shown right away only if the activity already holds a
                        // loaded ad. shouldShow must also allow it, which needs adsEnabled (just
                        // set), a non-null ad and the mode's count or time threshold.
                        if (baseActivity.adManager.shouldShow(baseActivity.loadedAd)) {
                            AppLovinInterstitialAdDialog dialog =
                                AppLovinInterstitialAd.create(AppLovinSdk.getInstance(baseActivity), baseActivity);
                            dialog.setAdDisplayListener(baseActivity.adDisplayListener);
                            dialog.showAndRender(baseActivity.loadedAd);
                        }
                    }

                    if (activity instanceof LeanbackActivity) {
                        LeanbackActivity leanbackActivity = (LeanbackActivity) activity;
                        // The same immediate interstitial check for Leanback screens, using that
                        // activity's own ad manager, loaded ad and display listener.
                        if (leanbackActivity.adManager.shouldShow(leanbackActivity.loadedAd)) {
                            AppLovinInterstitialAdDialog dialog =
                                AppLovinInterstitialAd.create(AppLovinSdk.getInstance(leanbackActivity),
                                    leanbackActivity);
                            dialog.setAdDisplayListener(leanbackActivity.adDisplayListener);
                            dialog.showAndRender(leanbackActivity.loadedAd);
                        }
                    }
                }
            }

            // Runs after either branch, so accepting and declining both close the screen when
            // finishOnSelect is set.
            if (activity != null && finishOnSelect) {
                activity.finish();
            }
        }
    };
}
