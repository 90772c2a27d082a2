/*
 * Shows the TV streams screen for one category. The screen hosts either a row-based browse
 * fragment or a grid fragment in fragment_container, chosen by a stored boolean preference. The
 * category index arrives as the "_id" extra and goes to whichever fragment is shown, to search and
 * to the toolbar icon lookup. A shared toolbar listener opens settings under request code 39,
 * swaps the two fragments, or opens search. When settings returns, the attached fragment reloads
 * its category through its view model.
 */
package com.sydavel.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.tv.browse.BrowseFragment;
import app.tv.browse.CategoryGridFragment;

import com.sydavel.android.R;

public class StreamsActivity extends LeanbackActivity {
    /**
     * Kept as a field so setGridMode can write the view-mode flag that onCreate reads.
     */
    public SharedPreferences prefs;
    public ImageButton gridButton;
    /**
     * Category index from the "_id" extra, or 0 when the intent carries no extras.
     */
    public int itemId;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 39 is the one the languages button uses to start settings, and any result code, a
        // cancel included, triggers the reload.
        if (requestCode == 39) {
            // Both fragments are looked up by their class-name tags, so only the one currently
            // attached is found and reloaded.
            FragmentManager fm = getSupportFragmentManager();
            BrowseFragment browseDetailsFragment =
                    (BrowseFragment) fm.findFragmentByTag(BrowseFragment.class.getName());

            if (browseDetailsFragment != null) {
                browseDetailsFragment.showProgress();
                browseDetailsFragment.viewModel.loadCategory(browseDetailsFragment.categoryIndex);
            }

            CategoryGridFragment gridDetailsFragment =
                    (CategoryGridFragment) fm.findFragmentByTag(CategoryGridFragment.class.getName());

            if (gridDetailsFragment != null) {
                gridDetailsFragment.showOverlayFragment();
                gridDetailsFragment.viewModel.loadCategory(gridDetailsFragment.categoryIndex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_streams_layout);

        Intent intent = getIntent();

        if(intent.getExtras() != null) {
            itemId = intent.getExtras().getInt("_id", 0);
        } else {
            itemId = 0;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // false, the default, means the browse fragment is shown.
        final boolean useGridView = prefs.getBoolean("com.sydavel.android.preferences.grid.view", false);

        final ImageButton language = findViewById(R.id.action_languages);
        ImageButton search = findViewById(R.id.action_search);
        gridButton = findViewById(R.id.action_grid);

        if (useGridView) {
            CategoryGridFragment gridFragment = CategoryGridFragment.newInstance(itemId);
            // On a restore the fragment manager has already re-added the grid fragment, so adding
            // it again would stack a second one; the new instance is then just discarded.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, gridFragment, CategoryGridFragment.class.getName()).commit();
            }
            gridButton.setImageResource(R.drawable.button_tv_grid_detail_selector);
        } else {
            BrowseFragment browseFragment = new BrowseFragment();
            browseFragment.categoryIndex = itemId;
            // A restored BrowseFragment has lost its category, a plain field, so it is replaced
            // rather than kept or doubled.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, browseFragment, BrowseFragment.class.getName()).commit();
            gridButton.setImageResource(R.drawable.button_tv_grid_selector);
        }

        // The language button icon comes from a resource array indexed by category, so itemId 2
        // picks the third entry; 0 is returned when that entry is not a resource.
        TypedArray array = getResources().obtainTypedArray(R.array.categories_tv_view_icons);
        language.setImageResource(array.getResourceId(itemId, 0));
        // The typed array goes back to the framework pool here and must not be read afterwards.
        array.recycle();

        search.setOnClickListener(toolbarClickListener);
        language.setOnClickListener(toolbarClickListener);
        gridButton.setOnClickListener(toolbarClickListener);
    }

    /**
     * One listener field serves all three toolbar buttons; it branches on the clicked view's id
     * and returns at once for any other id.
     */
    @SuppressWarnings("ConstantConditions")
    public View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Intent intent;

            switch (id) {
                default:
                    return;

                case R.id.action_languages:
                    intent = new Intent(StreamsActivity.this, SettingsActivity.class);
                    // Settings is opened with "_id" 6 rather than the current category, and its
                    // result comes back to onActivityResult under code 39.
                    intent.putExtra("_id", 6);
                    startActivityForResult(intent, 39);
                    break;

                case R.id.action_grid:
                    FragmentManager fm = getSupportFragmentManager();

                    // Swap the browse fragment and the grid fragment
                    BrowseFragment browseDetailsFragment =
                            (BrowseFragment) fm.findFragmentByTag(BrowseFragment.class.getName());

                    // commit only schedules the replace, so the grid lookup below still sees the
                    // state from before this click and does not swap straight back.
                    if (browseDetailsFragment != null) {
                        CategoryGridFragment gridFragment = CategoryGridFragment.newInstance(itemId);

                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                                gridFragment, CategoryGridFragment.class.getName()).commit();
                    }

                    CategoryGridFragment gridDetailsFragment =
                            (CategoryGridFragment) fm.findFragmentByTag(CategoryGridFragment.class.getName());

                    if (gridDetailsFragment != null) {
                        BrowseFragment browseFragment = new BrowseFragment();
                        // The browse fragment takes its category through a public field rather
                        // than a factory argument.
                        browseFragment.categoryIndex = itemId;

                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                                browseFragment, BrowseFragment.class.getName()).commit();
                    }

                    break;

                case R.id.action_search:
                    intent = new Intent(StreamsActivity.this, SearchActivity.class);
                    // Search gets the current category under the same "_id" key.
                    intent.putExtra("_id", itemId);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Sets the grid button icon and stores the opposite of isGridMode under the key onCreate
     * reads, so setGridMode(true) makes the next onCreate show the browse fragment. Each step is
     * skipped while its field is still null, before onCreate has run.
     */
    public void setGridMode(boolean isGridMode) {

        if (gridButton != null) {
            if (isGridMode) {
                gridButton.setImageResource(R.drawable.button_tv_grid_selector);
            } else {
                gridButton.setImageResource(R.drawable.button_tv_grid_detail_selector);
            }
        }

        if (prefs != null) {
            prefs.edit().putBoolean("com.sydavel.android.preferences.grid.view", !isGridMode).apply();
        }
    }
}
