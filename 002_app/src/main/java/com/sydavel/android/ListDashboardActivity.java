/*
 * Hosts either the history or the favourites fragment in fragment_container, chosen by the int
 * extra "ListDashboardActivity": 0 gives history and section 3, 1 gives favourites and section 4,
 * and any other value adds nothing. onCreate does this only on a fresh start, while onNewIntent
 * always replaces the current fragment. The options menu wires a search view and the cast item
 * inherited from BaseCastingActivity.
 */
package com.sydavel.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import unnamed.FavoritesFragment;
import unnamed.HistoryFragment;

public class ListDashboardActivity extends BaseCastingActivity
{

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// The launching intent must carry extras; a missing key falls back to 0, which shows
		// history.
		final int navOption = intent.getExtras().getInt("ListDashboardActivity", 0);
		// After recreation the fragment manager restores the fragment already added, so it is not
		// replaced again.
		if (savedInstanceState == null)
		{
			switch (navOption)
			{
				case 0:
					final HistoryFragment historyFragment = new HistoryFragment();
					getFragmentManager().beginTransaction().replace(R.id.fragment_container, historyFragment).commit();
					setSelectedSection(3);
					break;
				case 1:
					final FavoritesFragment favoritesFragment = new FavoritesFragment();
					getFragmentManager().beginTransaction().replace(R.id.fragment_container, favoritesFragment).commit();
					setSelectedSection(4);
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.actionbar_menu_listdashboard, menu);
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// castMenuItem must be assigned before updateCastIcon is called.
		castMenuItem = menu.findItem(R.id.media_route_menu_item);
		castMenuItem.setOnMenuItemClickListener(menuItemClickListener);
		setupSearchView(searchView);
		updateCastIcon();
		return true;
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		// Runs for each new intent delivered, replacing the shown fragment even when the option is
		// unchanged.
		final int navOption = intent.getExtras().getInt("ListDashboardActivity", 0);
		switch (navOption)
		{
			case 0:
				final HistoryFragment historyFragment = new HistoryFragment();
				getFragmentManager().beginTransaction().replace(R.id.fragment_container, historyFragment).commit();
				setSelectedSection(3);
				break;
			case 1:
				final FavoritesFragment favoritesFragment = new FavoritesFragment();
				getFragmentManager().beginTransaction().replace(R.id.fragment_container, favoritesFragment).commit();
				setSelectedSection(4);
				break;
		}
	}

	/**
	 * Same overflow handling as the other activities: each id opens its activity, reordered to the
	 * front if it already exists.
	 */
	public void onClickOverflow(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.settings:
			{
				final Intent intent = new Intent(this, UserSettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			}
			case R.id.help:
			{
				final Intent intent = new Intent(this, HelpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			}
			case R.id.about:
			{
				final Intent intent = new Intent(this, AboutActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			}
			default:
		}
	}
}
