/*
 * Hosts one TV settings screen chosen by the integer "_id" extra and adds its fragment to
 * fragment_container on a fresh start. Values 0 to 13 each map to one settings fragment; 0 is also
 * the value used when there are no extras, and it shows the quit screen. Every fresh start also
 * asks for external storage read and write permissions with request code 100. A ControlsHideTimer
 * is started in onCreate and started again on each resume.
 */
package com.sydavel.tv;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import app.controls.ControlsHideTimer;
import app.settings.fragment.AboutSettingsFragment;
import app.settings.fragment.AdsFragment;
import app.settings.fragment.DisplayFragment;
import app.settings.fragment.DnsSettingsFragment;
import app.settings.fragment.FilterSettingsFragment;
import app.settings.fragment.GridSettingsFragment;
import app.settings.fragment.HardwareDecodingFragment;
import app.settings.fragment.HelpSettingsFragment;
import app.settings.fragment.HistoryClearFragment;
import app.settings.fragment.LanguagesFragment;
import app.settings.fragment.ParentalFragment;
import app.settings.fragment.QuitFragment;
import app.settings.fragment.SearchHistoryFragment;
import app.settings.fragment.SortingFragment;

import com.sydavel.android.R;

/**
 * Settings activity standalone implementation for settings list and
 * settings-items standalone
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Null after a recreation, because onCreate returns before creating it; onResume checks for
     * that.
     */
    public ControlsHideTimer settingsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_settings_layout);

        // On recreation, the FragmentManager restores the fragment already shown, so returning
        // here avoids adding a second one. The timer setup and the permission request are skipped
        // as well.
        if (savedInstanceState != null) {
            return;
        }

        // No listener is passed, so this activity only starts the timer and handles none of its
        // reports.
        settingsHelper = new ControlsHideTimer(this, 3, 2, null);
        settingsHelper.start();

        Intent intent = this.getIntent();
        // Missing extras and a missing "_id" key both give 0, which selects the quit screen.
        int settingsType = intent.getExtras() != null
                ? intent.getExtras().getInt("_id", 0) : 0;
        FragmentManager fragmentManager = getSupportFragmentManager();

        // No case checks for an existing tag before adding; the early return on saved state is
        // what keeps a recreation from adding a duplicate.
        switch (settingsType) {
            case 0:
                QuitFragment quitFragment = new QuitFragment();
                // Each fragment's class name serves as its tag, so it can later be found with
                // findFragmentByTag.
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, quitFragment, QuitFragment.class.getName())
                        .commit();
                break;
            case 1:
                AdsFragment adsFragment = new AdsFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, adsFragment, AdsFragment.class.getName())
                        .commit();
                break;
            case 2:
                DnsSettingsFragment dnsFragment = new DnsSettingsFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, dnsFragment,
                                DnsSettingsFragment.class.getName())
                        .commit();
                break;
            case 3:
                DisplayFragment displayFragment = new DisplayFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, displayFragment,
                                DisplayFragment.class.getName())
                        .commit();
                break;
            case 4:
                GridSettingsFragment gridSettingsFragment = new GridSettingsFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, gridSettingsFragment,
                                GridSettingsFragment.class.getName())
                        .commit();
                break;
            case 5:
                HardwareDecodingFragment hardwareDecodingFragment =
                        new HardwareDecodingFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, hardwareDecodingFragment,
                                HardwareDecodingFragment.class.getName())
                        .commit();
                break;
            case 6:
                LanguagesFragment languagesFragment = new LanguagesFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, languagesFragment,
                                LanguagesFragment.class.getName())
                        .commit();
                break;
            case 7:
                SortingFragment sortingFragment = new SortingFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, sortingFragment,
                                SortingFragment.class.getName())
                        .commit();
                break;
            case 8:
                ParentalFragment parentalFragment = new ParentalFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, parentalFragment,
                                ParentalFragment.class.getName())
                        .commit();
                break;
            case 9:
                HistoryClearFragment historyFragment = new HistoryClearFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, historyFragment,
                                HistoryClearFragment.class.getName())
                        .commit();
                break;
            case 10:
                SearchHistoryFragment searchHistoryFragment = new SearchHistoryFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, searchHistoryFragment,
                                SearchHistoryFragment.class.getName())
                        .commit();
                break;
            case 11:
                HelpSettingsFragment helpFragment = new HelpSettingsFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, helpFragment,
                                HelpSettingsFragment.class.getName())
                        .commit();
                break;
            case 12:
                AboutSettingsFragment aboutSettingsFragment = new AboutSettingsFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, aboutSettingsFragment,
                                AboutSettingsFragment.class.getName())
                        .commit();
                break;
            case 13:
                FilterSettingsFragment filterSettingsFragment = new FilterSettingsFragment();
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, filterSettingsFragment,
                                FilterSettingsFragment.class.getName())
                        .commit();
                break;
            // An unknown id adds no fragment but still asks for the storage permissions, then
            // returns before the common request below.
            default:
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        100);
                return;
        }
        // Reached after any of cases 0 to 13, so each fresh start issues exactly one permission
        // request, with the same code 100 as the default path. The request is asynchronous: the
        // answer arrives through the activity's permission callback, and onCreate finishes without
        // waiting.
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.FragmentActivity#onResume()
     */
    @Override
    public void onResume() {
        // Runs after onCreate on every start, so the timer is started again each time the activity
        // comes to the foreground.
        super.onResume();
        if (settingsHelper != null) {
            settingsHelper.start();
        }
    }
}
