package com.sydavel.tv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;

import com.sydavel.android.R;
import com.sydavel.services.BillingService;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import unnamed.AppUtils;
import unnamed.ChannelsFragment;
import unnamed.DownloadsFragment;
import unnamed.FavoritesFragment;
import unnamed.HistoryFragment;
import unnamed.LiveTvFragment;
import unnamed.MoviesFragment;
import unnamed.SeriesFragment;
import unnamed.WatchHistoryStore;

/**
 * Activity that shows one of the TV list screens.
 */
public class ListsActivity extends LeanbackActivity {

    /**
     * List id from the "id" extra, 0 when absent.
     */
    private int contentId;
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View view) {

            if (view.getId() == R.id.action_search) {

                Intent intent =new Intent(ListsActivity.this, SearchActivity.class);
                // Passing "id" makes SearchActivity open the results fragment instead of the empty
                // search fragment.
                intent.putExtra("id", resolveContentId());
                startActivity(intent);
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_lists_layout);

        // Search
        ((ImageButton) findViewById(R.id.action_search)).setOnClickListener(searchClickListener);

        // Setup ad
        isAdFree = BillingService.isPremium(this);

        // Get intent extras
        Intent intent = getIntent();

        if (intent != null) {

            contentId = intent.getIntExtra("id", 0);

            // On recreation the fragment manager restores the fragments.
            if (savedInstanceState != null) return;

            // Fragment to inflate
            Fragment fragment;
            FragmentManager fm = getSupportFragmentManager();

            // Ids with no case here, including 0, leave the fragment container empty.
            switch (contentId) {

                case 12: // Movies

                    // Movies browse fragment
                    MoviesFragment moviesFragment = new MoviesFragment();

                    // Check if the fragment already exist
                    fragment = fm.findFragmentByTag(MoviesFragment.class.getName());

                    // The tag lookup keeps a second copy of the fragment from being stacked into
                    // the container.
                    if (fragment == null) {

                        fm.beginTransaction()
                                .add(R.id.fragment_container, moviesFragment, MoviesFragment.class.getName())
                                .commit();
                    }

                    break;

                case 133: // Live tv

                    // Live tv browse fragment
                    LiveTvFragment liveTvFragment = new LiveTvFragment();

                    // Check if the fragment already exist
                    fragment = fm.findFragmentByTag(LiveTvFragment.class.getName());

                    if (fragment == null) {

                        fm.beginTransaction()
                                .add(R.id.fragment_container, liveTvFragment, LiveTvFragment.class.getName())
                                .commit();
                    }

                    break;

                case 144: // Channels

                    // Channels browse fragment
                    ChannelsFragment channelsFragment = new ChannelsFragment();

                    // Check if the fragment already exist
                    fragment = fm.findFragmentByTag(ChannelsFragment.class.getName());

                    if (fragment == null) {

                        fm.beginTransaction()
                                .add(R.id.fragment_container, channelsFragment, ChannelsFragment.class.getName())
                                .commit();
                    }

                    break;

                case 155:

                    // Favorites browse fragment
                    FavoritesFragment favoritesFragment = new FavoritesFragment();

                    // Check if the fragment already exist
                    fragment = fm.findFragmentByTag(FavoritesFragment.class.getName());

                    if (fragment == null) {

                        fm.beginTransaction()
                                .add(R.id.fragment_container, favoritesFragment, FavoritesFragment.class.getName())
                                .commit();
                    }

                    break;

                case 1555:

                    // Downloads browse fragment
                    DownloadsFragment downloadsFragment = new DownloadsFragment();

                    // Check if the fragment already exist
                    fragment = fm.findFragmentByTag(DownloadsFragment.class.getName());

                    if (fragment == null) {

                        fm.beginTransaction()
                                .add(R.id.fragment_container, downloadsFragment, DownloadsFragment.class.getName())
                                .commit();
                    }

                    break;

                case 1444:

                    // History browse fragment
                    HistoryFragment historyFragment = new HistoryFragment();

                    // Check if the fragment already exist
                    fragment = fm.findFragmentByTag(HistoryFragment.class.getName());

                    if (fragment == null) {

                        fm.beginTransaction()
                                .add(R.id.fragment_container, historyFragment, HistoryFragment.class.getName())
                                .commit();
                    }
                    break;

                case 1333:

                    // Series browse fragment
                    SeriesFragment seriesFragment = new SeriesFragment();

                    // Check if the fragment already exist
                    fragment = fm.findFragmentByTag(SeriesFragment.class.getName());

                    if (fragment == null) {

                        fm.beginTransaction()
                                .add(R.id.fragment_container, seriesFragment, SeriesFragment.class.getName())
                                .commit();
                    }

                    break;

            }
        }
    }

    /**
     * Starts the playback of the item; the interstitial is preloaded while the player is shown
     * and may be displayed when the player returns.
     */
    public final void playItem(String path, int contentId, boolean isCirrus) {

        Intent intent = new Intent(ListsActivity.this, PlayerOverlayActivity.class);
        intent.putExtra("item", path);
        intent.putExtra("id", contentId);
        intent.putExtra("islive", isCirrus);

        // Only live items are recorded in the watch history from this screen.
        if (isCirrus) {

            WatchHistoryStore.getInstance();
            WatchHistoryStore.insert(getContentResolver(), AppUtils.parseItem(path));
        }

        // Must run before startActivityForResult so the ad can load while the player is in front.
        // It may then be shown in onActivityResult.
        preloadInterstitial();

        // 83 must match the request code that LeanbackActivity.onActivityResult checks.
        startActivityForResult(intent, 83);
    }

    /**
     * Maps the current list id to the id used by the search screen.
     */
    private final int resolveContentId() {

        // Maps a list id to the id handed to the search screen. The short, three-digit and
        // four-digit ids of one group share a result, e.g. 14, 144 and 1444 all give 566. Ids not
        // listed, including 0, give 577.
        switch (contentId) {
            case 12:
                return 596;
            case 13:
            case 133:
            case 1333:
                return 579;
            case 14:
            case 144:
            case 1444:
                return 566;
            case 15:
            case 155:
            case 1555:
                return 642;
            default:
                return 577;
        }

    }
}
