/*
 * Hosts one TV list screen chosen by the integer "_id" extra. onCreate stores that id in listId
 * and, on a fresh start only, adds the matching fragment to fragment_container. For the live list,
 * a shared preference decides between a grid fragment and a browse fragment. The search button
 * opens SearchActivity with a scope id derived from the same listId, so the list shown and the
 * search scope both follow the one extra.
 */
package com.sydavel.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BaseSupportFragment;
import androidx.preference.PreferenceManager;

import app.tv.browse.EditListFragment;
import app.tv.browse.FavoritesGridFragment;
import app.tv.browse.FavoritesListFragment;
import app.tv.browse.LiveBrowseFragment;
import app.tv.browse.LiveGridFragment;
import app.tv.browse.RecentsFragment;
import app.tv.browse.DownloadsEditFragment;
import app.tv.browse.DownloadsGridFragment;

import com.sydavel.android.R;

/**
 * Activity hosting a single TV list fragment.
 */
public class ListsActivity extends LeanbackActivity {

    /**
     * Defaults to 0 when the extra is absent or the intent is null. 0 matches no case, which
     * leaves the container empty and gives search the default scope 577.
     */
    public int listId;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_lists_layout);
        // search listener
        ((ImageButton) findViewById(R.id.action_search)).setOnClickListener(
                searchClickListener);
        Intent intent = getIntent();
        if (intent != null) {
            // get the list id
            listId = intent.getIntExtra("_id", 0);
        }
        // After recreation, the FragmentManager restores the fragments it already held, so adding
        // one again would stack a second copy. listId is still read above because the search
        // listener needs it.
        if (savedInstanceState != null) {
            return;
        }
        if (intent != null) {
            // check the settings
            FragmentManager fragmentManager = getSupportFragmentManager();
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            // Each case checks a tag in the FragmentManager before adding its fragment, as a guard
            // against a second copy.
            switch (listId) {
                case 12:
                    // The preference is read each time the activity starts fresh, so a change to
                    // the grid setting takes effect the next time list 12 is opened.
                    boolean isGrid = sharedPreferences.getBoolean(
                            "com.sydavel.android.preferences.grid.view", false);
                    BaseSupportFragment fragment =
                            isGrid ? new LiveGridFragment() : new LiveBrowseFragment();
                    // The tag follows the chosen fragment type, so the guard looks for whichever
                    // fragment was actually picked, grid or browse.
                    String name = isGrid ? LiveGridFragment.class.getName()
                            : LiveBrowseFragment.class.getName();
                    // commit is asynchronous, so the fragment is attached after onCreate returns
                    // rather than when this line finishes.
                    if (fragmentManager.findFragmentByTag(name) == null)
                        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment,
                                name).commit();
                    break;
                case 144: {
                    FavoritesGridFragment favoritesGridFragment = new FavoritesGridFragment();
                    if (fragmentManager.findFragmentByTag(
                            FavoritesGridFragment.class.getName()) == null)
                        fragmentManager.beginTransaction().add(R.id.fragment_container,
                                favoritesGridFragment, FavoritesGridFragment.class.getName())
                                .commit();
                    break;
                }
                case 133: {
                    RecentsFragment recentsFragment = new RecentsFragment();
                    if (fragmentManager.findFragmentByTag(
                            RecentsFragment.class.getName()) == null)
                        fragmentManager.beginTransaction().add(R.id.fragment_container,
                                recentsFragment, RecentsFragment.class.getName()).commit();
                    break;
                }
                case 155: {
                    DownloadsGridFragment downloadsGridFragment = new DownloadsGridFragment();
                    if (fragmentManager.findFragmentByTag(
                            DownloadsGridFragment.class.getName()) == null)
                        fragmentManager.beginTransaction().add(R.id.fragment_container,
                                downloadsGridFragment, DownloadsGridFragment.class.getName())
                                .commit();
                    break;
                }
                case 1444: {
                    FavoritesListFragment favoritesListFragment = new FavoritesListFragment();
                    if (fragmentManager.findFragmentByTag(
                            FavoritesGridFragment.class.getName()) == null)
                        fragmentManager.beginTransaction().add(R.id.fragment_container,
                                favoritesListFragment, FavoritesListFragment.class.getName())
                                .commit();
                    break;
                }
                case 1333: {
                    EditListFragment editListFragment = new EditListFragment();
                    if (fragmentManager.findFragmentByTag(
                            EditListFragment.class.getName()) == null)
                        fragmentManager.beginTransaction().add(R.id.fragment_container,
                                editListFragment, RecentsFragment.class.getName()).commit();
                    break;
                }
                case 1555: {
                    DownloadsEditFragment downloadsEditFragment = new DownloadsEditFragment();
                    if (fragmentManager.findFragmentByTag(
                            DownloadsEditFragment.class.getName()) == null)
                        fragmentManager.beginTransaction().add(R.id.fragment_container,
                                downloadsEditFragment, DownloadsEditFragment.class.getName())
                                .commit();
                    break;
                }
                // Any other id, including 0, adds no fragment.
                default:
                    break;
            }
        }
    }

    /**
     * Listener for catching clicks on the search button.
     */
    public View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The id check keeps the listener inert if it is ever attached to a view other than
            // action_search.
            if (view.getId() == R.id.action_search) {

                Intent searchIntent = new Intent(ListsActivity.this,
                        SearchActivity.class);

                // map the list id to the id of the search scope
                switch (listId) {
                    // The live list, 12, has its own scope, 596.
                    case 12:
                        searchIntent.putExtra("_id", 596);
                        break;
                    // The ids of one family, such as 13, 133 and 1333, share one scope (here 579);
                    // families 14 and 15 follow the same pattern.
                    case 13:
                    case 133:
                    case 1333:
                        searchIntent.putExtra("_id", 579);
                        break;
                    case 14:
                    case 144:
                    case 1444:
                        searchIntent.putExtra("_id", 566);
                        break;
                    case 15:
                    case 155:
                    case 1555:
                        searchIntent.putExtra("_id", 642);
                        break;
                    // Any other id, including the default 0, searches with scope 577.
                    default:
                        searchIntent.putExtra("_id", 577);
                        break;
                }
                startActivity(searchIntent);
            }
        }
    };
}
