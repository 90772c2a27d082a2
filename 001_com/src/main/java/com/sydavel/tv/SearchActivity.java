/*
 * Shows either a search screen or a results screen for a list id, picked once from the launching
 * intent, and lets the player be started from there. onCreate adds exactly one of the two
 * fragments and keeps a reference to it. onKeyDown reads that reference to decide whether a left
 * key press should move focus to the search bar. playItem records the item in watch history and
 * starts the player with request code 83, which the base class checks on return before any
 * interstitial.
 */
package com.sydavel.tv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import com.sydavel.android.R;
import com.sydavel.services.BillingService;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import unnamed.AppUtils;
import unnamed.SearchFragment;
import unnamed.SearchResultsFragment;
import unnamed.WatchHistoryStore;

/**
 * SearchActivity class that loads the search or the search results fragment.
 */
public class SearchActivity extends LeanbackActivity {

    private SearchFragment searchFragment;
    private SearchResultsFragment resultsFragment;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_search_layout);

        // On recreation the fragment manager restores the added fragment, so this returns before
        // either fragment field is assigned and both stay null.
        if (savedInstanceState != null) return;

        // Setup ad
        isAdFree = BillingService.isPremium(this);

        Bundle args = getIntent().getExtras();

        FragmentManager fm = getSupportFragmentManager();

        // An "id" extra, as sent by the search button in ListsActivity, selects the results screen
        // for that id; without it the empty search screen is shown.
        if (args != null && args.containsKey("id")) {

            // Search results browse fragment
            resultsFragment = SearchResultsFragment.newInstance(args.getInt("id"));

            fm.beginTransaction()
                    .add(R.id.fragment_container, resultsFragment, SearchResultsFragment.class.getName())
                    .commit();

        } else {

            // Search browse fragment
            searchFragment = SearchFragment.newInstance();

            fm.beginTransaction()
                    .add(R.id.fragment_container, searchFragment, SearchFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the left key is handled, and every path still ends in super.onKeyDown, so normal
        // key handling runs after any focus change.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

            // Move the focus to the search bar when there are no results to focus
            if (resultsFragment != null
                    && !(resultsFragment.rowsAdapter.size() > 0 && resultsFragment.resultsShown)) {

                // Results count as focusable only when rows exist and resultsShown is set; with no
                // rows, or rows not yet shown, focus jumps to the search bar.
                if (resultsFragment.getView() != null) {
                    View searchBar = resultsFragment.getView().findViewById(R.id.lb_search_bar);
                    if (searchBar != null) {
                        searchBar.requestFocus();
                    }
                }

                return super.onKeyDown(keyCode, event);
            }

            // Only one of the two fragment fields is set per launch, so at most one of these two
            // checks can act.
            if (searchFragment != null && !(searchFragment.rowsAdapter.size() > 0)) {

                if (searchFragment.getView() != null) {
                    View searchBar = searchFragment.getView().findViewById(R.id.lb_search_bar);
                    if (searchBar != null) {
                        searchBar.requestFocus();
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the playback of the item; the interstitial is preloaded while the player is shown
     * and may be displayed when the player returns.
     */
    public final void playItem(String playbackPath, int contentId) {

        Intent intent = new Intent(SearchActivity.this, PlayerOverlayActivity.class);
        intent.putExtra("item", playbackPath);
        intent.putExtra("id", contentId);

        preloadInterstitial();

        // Every item played from search goes into watch history, while ListsActivity.playItem
        // records only live items.
        WatchHistoryStore.getInstance();
        WatchHistoryStore.insert(getContentResolver(), AppUtils.parseItem(playbackPath));

        // Code 83 matches the check in LeanbackActivity.onActivityResult, so on return the loaded
        // interstitial may be shown.
        startActivityForResult(intent, 83);
    }
}
