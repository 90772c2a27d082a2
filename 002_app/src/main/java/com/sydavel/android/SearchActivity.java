/*
 * Hosts the search results fragment under a toolbar whose up arrow closes the screen, and hands
 * the query of each later search intent to that fragment. onCreate reuses the fragment the
 * fragment manager restored under its class-name tag, or adds a new one, so searchFragment always
 * points at the single instance in the container. onNewIntent passes each ACTION_SEARCH query that
 * reaches the running screen to performSearch and ignores other actions.
 */
package com.sydavel.android;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.channels.list.SearchFragment;

/**
 * Phone search screen. Queries arrive as ACTION_SEARCH intents (from the dashboard's search view,
 * or from this screen's own while it is on top) and run in SearchFragment; the play and download
 * intents of the result rows go on to BaseActivity.
 */
public class SearchActivity extends BaseActivity {
    public SearchFragment searchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        // adContainer is inherited from BaseActivity and is set right after setContentView,
        // because findViewById finds nothing before the layout is inflated.
        adContainer = findViewById(R.id.banner_container);

        Toolbar toolbar = findViewById(R.id.navigation_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under this tag;
        // adding another would stack a second search fragment in the container.
        searchFragment = (SearchFragment) fragmentManager.findFragmentByTag(SearchFragment.class.getName());
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, searchFragment, SearchFragment.class.getName())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu_search, menu);
        // Calling super lets BaseActivity add its own items after the search menu, and its result
        // decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow finishes the screen and returns to whatever started it, rather than
            // opening a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // setIntent makes getIntent return this newest search instead of the intent that first
            // launched the screen.
            setIntent(intent);
            if (searchFragment != null) {
                searchFragment.performSearch(intent.getStringExtra(SearchManager.QUERY));
            }
        }
    }
}
