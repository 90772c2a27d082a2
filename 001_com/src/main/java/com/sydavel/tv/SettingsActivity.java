/*
 * Hosts one settings page per launch, chosen by the "id" extra, and receives the result of an
 * update check. onCreate builds a LifecycleHelper, runs its check, and adds one of twelve settings
 * fragments to the container under its class name as tag. That tag lets showUpdateChecking,
 * showUpdateProgress and resetUpdateProgress find the update progress fragment later and change
 * its bar and button. onUpdateResult either opens UpdateActivity or shows a toast, then resets
 * that fragment and removes the update check fragment if one is present.
 */
package com.sydavel.tv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.sydavel.android.R;

import unnamed.AboutSettingsFragment;
import unnamed.AccountSettingsFragment;
import unnamed.BufferSettingsFragment;
import unnamed.ClearCacheFragment;
import unnamed.DeviceSettingsFragment;
import unnamed.GeneralSettingsFragment;
import unnamed.LanguageSettingsFragment;
import unnamed.LifecycleHelper;
import unnamed.NetworkSettingsFragment;
import unnamed.ParentalSettingsFragment;
import unnamed.PlaybackSettingsFragment;
import unnamed.SubtitlesSettingsFragment;
import unnamed.UpdateCheckFragment2;
import unnamed.UpdateProgressFragment;

/**
 * The UpdateCheckListener interface is how an update check hands its result to onUpdateResult.
 */
public class SettingsActivity extends AppCompatActivity
        implements UpdateCheckFragment2.UpdateCheckListener {

    /**
     * Stays null when the activity is recreated, because onCreate returns before creating it.
     */
    private LifecycleHelper lifecycleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_settings_layout);

        // After recreation the fragment manager restores the page already added, so adding one
        // again here would stack a second fragment in the container.
        if (savedInstanceState != null) return;

        // check() runs once here and again on each resume through onResume.
        lifecycleHelper = new LifecycleHelper(this, null);
        lifecycleHelper.check();

        // Get the intent
        Intent intent = getIntent();
        // Get the content id
        int menuId = intent.getExtras() != null ? intent.getExtras().getInt("id", 0) : 0;

        FragmentManager fm = getSupportFragmentManager();

        // Ids 0 to 11 each add one fragment; any other id adds nothing and leaves the container
        // empty.
        switch (menuId) {

            case 0:

                // General settings fragment
                GeneralSettingsFragment generalSettingsFragment = new GeneralSettingsFragment();

                // Each fragment is tagged with its own class name, the same key findFragmentByTag
                // uses later in this class.
                fm.beginTransaction()
                        .add(R.id.fragment_container, generalSettingsFragment, GeneralSettingsFragment.class.getName())
                        .commit();

                break;
            case 1:

                // Playback settings fragment
                PlaybackSettingsFragment playbackSettingsFragment = new PlaybackSettingsFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, playbackSettingsFragment, PlaybackSettingsFragment.class.getName())
                        .commit();

                break;
            case 2:

                // Parental settings fragment
                ParentalSettingsFragment parentalSettingsFragment = new ParentalSettingsFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, parentalSettingsFragment, ParentalSettingsFragment.class.getName())
                        .commit();

                break;
            case 3:

                // Subtitles settings fragment
                SubtitlesSettingsFragment subtitlesSettingsFragment = new SubtitlesSettingsFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, subtitlesSettingsFragment, SubtitlesSettingsFragment.class.getName())
                        .commit();

                break;
            case 4:

                // Network settings fragment
                NetworkSettingsFragment networkSettingsFragment = new NetworkSettingsFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, networkSettingsFragment, NetworkSettingsFragment.class.getName())
                        .commit();

                break;

            case 5:

                // Accounts settings fragment
                AccountSettingsFragment accountSettingsFragment = new AccountSettingsFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, accountSettingsFragment, AccountSettingsFragment.class.getName())
                        .commit();

                break;

            case 6:

                // Buffer settings fragment
                BufferSettingsFragment commonSettingsFragment = new BufferSettingsFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, commonSettingsFragment, BufferSettingsFragment.class.getName())
                        .commit();

                break;

            case 7:

                // Language settings fragment
                LanguageSettingsFragment languageSettingsFragment = new LanguageSettingsFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, languageSettingsFragment, LanguageSettingsFragment.class.getName())
                        .commit();

                break;

            case 8:

                // About settings fragment
                AboutSettingsFragment aboutSettingsFragment = new AboutSettingsFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, aboutSettingsFragment, AboutSettingsFragment.class.getName())
                        .commit();

                break;

            // Id 9 is the only case that adds UpdateProgressFragment, so the update methods below
            // find nothing to change on other pages.
            case 9:

                // Update progress fragment
                UpdateProgressFragment updateProgressFragment = new UpdateProgressFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, updateProgressFragment, UpdateProgressFragment.class.getName())
                        .commit();

                break;

            case 10:

                // Clear cache fragment
                ClearCacheFragment clearCacheFragment = new ClearCacheFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, clearCacheFragment, ClearCacheFragment.class.getName())
                        .commit();

                break;
            case 11:

                // Device settings fragment
                DeviceSettingsFragment manageDevicesFragment = new DeviceSettingsFragment();

                fm.beginTransaction()
                        .add(R.id.fragment_container, manageDevicesFragment, DeviceSettingsFragment.class.getName())
                        .commit();

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers a recreated activity, in which onCreate never built the helper.
        if (lifecycleHelper != null) {
            lifecycleHelper.check();
        }
    }

    /**
     * Switches the progress bar to indeterminate and sets the button to the checking text; the
     * click listener is cleared so the button can't be pressed while a check runs.
     */
    public final void showUpdateChecking() {
        // Get the UpdateProgressFragment
        UpdateProgressFragment updateProgressFragment =
                (UpdateProgressFragment) getSupportFragmentManager().findFragmentByTag(UpdateProgressFragment.class.getName());
        if (updateProgressFragment != null) {
            // Each view reference is checked on its own, since either may be null while the
            // fragment has no view.
            if (updateProgressFragment.progressBar != null) {
                updateProgressFragment.progressBar.setIndeterminate(true);
            }
            if (updateProgressFragment.actionButton != null) {
                updateProgressFragment.actionButton.setText(R.string.update_dialog_checking);
                updateProgressFragment.actionButton.setOnClickListener(null);
            }
        }
    }

    /**
     * Makes the bar determinate and shows the given value, so after showUpdateChecking the bar
     * moves from spinning to a fixed amount; the value is passed through unchanged.
     */
    public final void showUpdateProgress(int progress) {
        // Get the UpdateProgressFragment
        UpdateProgressFragment updateProgressFragment =
                (UpdateProgressFragment) getSupportFragmentManager().findFragmentByTag(UpdateProgressFragment.class.getName());
        if (updateProgressFragment != null) {
            if (updateProgressFragment.progressBar != null) {
                updateProgressFragment.progressBar.setIndeterminate(false);
                updateProgressFragment.progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Does nothing when the update progress page is not the one shown.
     */
    public final void resetUpdateProgress() {
        // Get the UpdateProgressFragment
        UpdateProgressFragment updateProgressFragment =
                (UpdateProgressFragment) getSupportFragmentManager().findFragmentByTag(UpdateProgressFragment.class.getName());
        if (updateProgressFragment != null) {
            updateProgressFragment.resetProgress();
        }
    }

    /**
     * Called with the result of an update check; the new version name and description are used
     * only when an update is available.
     */
    @Override
    public final void onUpdateResult(boolean updateAvailable, String latestVersion, String latestVersionDescription) {

        // The version name and description go to UpdateActivity as the "versionName" and
        // "versionChangelog" extras.
        if (updateAvailable) {

            // Start the update activity
            Intent intent = new Intent(SettingsActivity.this, UpdateActivity.class);

            // Add version and description to intent
            intent.putExtra("versionName", latestVersion);
            intent.putExtra("versionChangelog", latestVersionDescription);

            // Start UpdateActivity
            this.startActivity(intent);
        } else {
            // Show message
            Toast.makeText(SettingsActivity.this, getString(R.string.update_latest_version), Toast.LENGTH_LONG).show();
        }

        // These cleanup steps run for both results, so the progress page returns to its start
        // state whether or not an update was found.
        FragmentManager manager = getSupportFragmentManager();

        // Reset the update progress fragment if present
        UpdateProgressFragment updateProgressFragment =
                (UpdateProgressFragment) manager.findFragmentByTag(UpdateProgressFragment.class.getName());

        if (updateProgressFragment != null) {

            // Reset progress
            updateProgressFragment.resetProgress();
        }


        // Get the update check fragment
        UpdateCheckFragment2 updateCheckFragment =
                (UpdateCheckFragment2) manager.findFragmentByTag(UpdateCheckFragment2.class.getName());

        // Found by its class name tag; when no check fragment was added under that tag, nothing is
        // removed.
        if (updateCheckFragment != null) {

            // Remove the UpdateCheckFragment
            manager.beginTransaction().remove(updateCheckFragment).commit();
        }
    }
}
