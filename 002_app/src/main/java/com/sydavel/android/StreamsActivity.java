/*
 * Pages horizontally through stream categories with a title indicator. Page 0 is a categories menu
 * shown at a fractional width, and every later page is a StreamsListFragment for that position.
 * The menu fragment jumps to a page through selectPage. Search text from the action bar is passed
 * to the list fragment on the current page, found by the tag the pager adapter gives its
 * fragments.
 */
package com.sydavel.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.fixedui.viewpager.FixedViewPager;
import com.viewpagerindicator.TitlePageIndicator;

import unnamed.CategoriesMenuFragment;
import unnamed.StreamsListFragment;

public class StreamsActivity extends BaseCastingActivity implements CategoriesMenuFragment.OnPageSelectListener
{

	public static final class CategoryPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Width of page 0 as a fraction of the pager; every other page uses the full width.
		 */
		protected final float pageWidth;

		protected final String[] categories;

		protected FragmentManager fragmentManager;

		@Override
		public final CharSequence getPageTitle(final int position)
		{
			return categories[position];
		}

		public CategoryPagerAdapter(final FragmentManager fm, final Context context)
		{
			super(fm);
			fragmentManager = fm;
			// The resource string must parse as a float, or Float.valueOf throws
			// NumberFormatException.
			pageWidth = Float.valueOf(context.getString(R.string.menu_fragment_width));
			categories = context.getResources().getStringArray(R.array.Categories);
		}

		@Override
		public final Fragment getItem(final int position)
		{
			// The pager calls this only for pages that have no fragment yet; the position is
			// passed on to the list fragment.
			return position == 0 ? CategoriesMenuFragment.newInstance() : StreamsListFragment.newInstance(position);
		}

		public final Fragment getFragmentAt(final FixedViewPager viewPager, final int position)
		{
			// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
			// fragments by default, so this finds pages already created and returns null for pages
			// not yet instantiated.
			final String t = "android:switcher:" + viewPager.getId() + ":" + position;
			return fragmentManager.findFragmentByTag(t);
		}

		@Override
		public final int getCount()
		{
			return categories.length;
		}

		@Override
		public final float getPageWidth(final int position)
		{
			return position == 0 ? pageWidth : 1.F;
		}
	}

	private CategoryPagerAdapter pagerAdapter;

	private FixedViewPager pager;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final int position;
		final Intent intent = getIntent();
		// The default of 1 combined with the +1 below opens page 2; an extra of 3 opens page 4,
		// and page 0 is never chosen this way.
		position = intent.getIntExtra("_id", 1);
		pagerAdapter = new CategoryPagerAdapter(getFragmentManager(), this);
		pager = (FixedViewPager) findViewById(R.id.pager);
		final TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(position + 1);
		indicator.setViewPager(pager);
	}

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

	@Override
	public final void selectPage(final int position)
	{
		// Scrolls smoothly to the page instead of jumping.
		pager.setCurrentItem(position, true);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.actionbar_menu_streams, menu);
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		castMenuItem = menu.findItem(R.id.media_route_menu_item);
		castMenuItem.setOnMenuItemClickListener(menuItemClickListener);
		updateCastIcon();
		menu.findItem(R.id.search).setOnActionExpandListener(new MenuItem.OnActionExpandListener()
		{
			@Override
			public final boolean onMenuItemActionExpand(final MenuItem item)
			{
				return true;
			}

			@Override
			public final boolean onMenuItemActionCollapse(final MenuItem item)
			{
				final int position = pager.getCurrentItem();
				// Collapsing search clears the current list's filter by passing null. Page 0 is
				// skipped because it holds the menu fragment, which is not a StreamsListFragment,
				// so the cast would fail.
				if (position > 0) ((StreamsListFragment) pagerAdapter.getFragmentAt(pager, pager.getCurrentItem())).adapter.getFilter().filter(null);
				return true;
			}
		});
		final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener()
		{
			@Override
			public final boolean onQueryTextChange(final String newText)
			{
				final int position = pager.getCurrentItem();
				// Filters on every keystroke; submit passes the final query to the same method.
				if (position > 0) ((StreamsListFragment) pagerAdapter.getFragmentAt(pager, position)).filter(newText);
				return true;
			}

			@Override
			public final boolean onQueryTextSubmit(final String query)
			{
				final int position = pager.getCurrentItem();
				if (position > 0) ((StreamsListFragment) pagerAdapter.getFragmentAt(pager, position)).filter(query);
				return true;
			}
		};
		if (searchView != null)
		{
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setOnQueryTextListener(queryTextListener);
		}
		setupSearchView(searchView);
		return true;
	}
}
