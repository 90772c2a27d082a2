/*
 * Serves as the entry screen of the TV interface. Depending on a stored display mode, it either
 * forwards to a dashboard activity and finishes, or shows a main browse fragment with search and
 * thank-you buttons. On a first start it opens a welcome screen under request code 99 until the
 * terms preference is set, then asks for storage write and read permission under request code 100.
 * When both are granted it attaches a headless update fragment and runs an update task that
 * reports to that fragment's listener; a denial shows a guided permission step instead.
 */
package com.sydavel.tv;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.ads.AdManager;
import app.tv.browse.MainBrowseFragment;
import app.tv.browse.PermissionGuidedFragment;
import app.update.UpdateDownloader;
import app.update.UpdateFragment;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;

public class TVActivity extends LeanbackActivity {
    public static final String CLASS_NAME = TVActivity.class.getName();
    public ImageButton thankYouButton;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Declining the welcome screen returns RESULT_CANCELED and closes this activity, while
        // accepting leads to the same permission request used when the terms were already
        // accepted.
        if (requestCode == 99) {
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 100);

        } else if (requestCode == 291) {
            // A cancelled result under code 291 also finishes this activity.
            if (resultCode == RESULT_CANCELED) finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The Leanback browse theme must be set before super.onCreate so that views inflated
        // afterwards use it.
        setTheme(androidx.leanback.R.style.Theme_Leanback_Browse);

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored as a string with default "0"; only "1" selects the dashboard.
        String currentMode = prefs.getString("com.sydavel.android.preferences.display", "0");

        if (currentMode.equals("1")) {
            startActivity(new Intent(this, DashBoardActivity.class));
            // Finishing right after starting the dashboard keeps this activity off the back stack,
            // and no layout is set on this path.
            finish();

        } else {
            setContentView(R.layout.tv_main_layout);

            final ImageButton search = findViewById(R.id.action_search);
            thankYouButton = findViewById(R.id.action_thankyou);

            thankYouButton.setOnClickListener(buttonClickListener);
            search.setOnClickListener(buttonClickListener);

            boolean showAds = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("com.sydavel.android.preferences.ads", true);

            // Initial visibility comes from the stored ads preference; onResume, which runs after
            // onCreate, sets it again from the AdManager state.
            if (!showAds) {
                thankYouButton.setVisibility(View.VISIBLE);

            } else {
                thankYouButton.setVisibility(View.GONE);
            }

            // After a restore the fragment manager brings back the main fragment and the welcome
            // and permission flow has already run, so none of it is repeated.
            if (savedInstanceState != null) return;

            final boolean theTermsPlayUser = prefs.getBoolean("com.sydavel.android.preferences.system.eula", false);

            if (!theTermsPlayUser) {
                Intent welcomeIntent = new Intent(this, TVWelcomeActivity.class);

                try {
                    startActivityForResult(welcomeIntent, 99);

                } catch (RuntimeException e) {
                    // ignored
                }

            } else {
                // With the terms already accepted, the flow goes straight to the permission
                // request.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 100);
            }

            // The main fragment is added even while the welcome screen is open, so it is ready
            // when that screen returns.
            FragmentManager fm = getSupportFragmentManager();
            MainBrowseFragment mainFragment = new MainBrowseFragment();

            fm.beginTransaction().add(R.id.fragment_container, mainFragment,
                    MainBrowseFragment.class.getName()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (thankYouButton != null) {
            AdManager adManager = AdManager.getInstance();

            if (adManager.adsEnabled) {
                thankYouButton.setVisibility(View.VISIBLE);
            } else {
                thankYouButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one handler, and any other view id returns before startActivity is
     * reached.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Intent intent;

            switch (id) {
                default:
                    return;

                case R.id.action_thankyou:
                    intent = new Intent(TVActivity.this, PlanActivity.class);
                    break;

                case R.id.action_search:
                    intent = new Intent(TVActivity.this, SearchActivity.class);
                    break;
            }

            startActivity(intent);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request lists write, then read, so results are read by position: index 0 is write
        // and index 1 is read. An empty result array, which comes from an interrupted request, is
        // ignored.
        if (requestCode == 100 && grantResults.length > 0) {
            boolean permissionWrite = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean permissionRead = grantResults[1] == PackageManager.PERMISSION_GRANTED;

            if (permissionWrite && permissionRead) {

                FragmentManager fm = getSupportFragmentManager();
                UpdateFragment updateFragment = (UpdateFragment) fm.findFragmentByTag(UpdateFragment.class.getName());

                // The update fragment is added without a container or view, and it is looked up
                // first so a repeated grant does not add a second one. commitAllowingStateLoss
                // lets the add go through even if this callback arrives after state was saved.
                if (updateFragment == null) {
                    updateFragment = new UpdateFragment();

                    fm.beginTransaction().add(updateFragment,
                            UpdateFragment.class.getName()).commitAllowingStateLoss();
                }

                // startUpdate may return null, in which case nothing runs; otherwise the task
                // executes with no arguments.
                AsyncTask task = UpdateDownloader.startUpdate(updateFragment.updateListener, false);

                if (task != null) {
                    //noinspection unchecked
                    task.execute(new Void[0]);
                }

            } else {
                // If either permission is denied, the guided permission step is shown.
                GuidedStepSupportFragment.add(getSupportFragmentManager(),
                        new PermissionGuidedFragment());
            }
        }
    }
}
