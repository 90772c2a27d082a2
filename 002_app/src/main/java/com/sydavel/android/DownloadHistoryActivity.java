/*
 * Shows download history for a time period picked from the action bar's drop-down list. Picking a
 * period writes start and end times in epoch milliseconds, as strings, into the history fragment's
 * periodBounds, then starts or restarts its loader. DateRangeAdapter gives each period's name from
 * the download_data array and a date summary computed when the adapter is built, and marks the row
 * whose index the listener stores in selectedIndex. A pin menu item is tinted grey while the
 * "prefDownLimit" preference is false; its look is refreshed when the menu is built, on resume and
 * when the limit picker dialog reports a change.
 */
package com.sydavel.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydavel.fragments.downloads.DownloadsHistoryFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.LimitPickerDialogFragment;

public class DownloadHistoryActivity extends Activity implements LimitPickerDialogFragment.OnLimitChangedListener
{
	/**
	 * Positions must match the navigation listener's switch: 0 this week, 1 this month, 2 last
	 * month, 3 earlier months, and 4 or more all time. Rows come from download_data, and
	 * dateLabels is parallel to it by position.
	 */
	public static final class DateRangeAdapter extends BaseAdapter
	{
		final String[] downloadData;

		final LayoutInflater inflater;

		final String[] dateLabels;
		/**
		 * Row that shows its selector mark in the drop-down; starts at 0 and is set only by the
		 * navigation listener.
		 */
		int selectedIndex;

		public DateRangeAdapter(final Context context)
		{
			super();
			downloadData = context.getResources().getStringArray(R.array.download_data);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Same length as downloadData, so getDropDownView can index both arrays with one
			// position.
			dateLabels = new String[downloadData.length];
			populateDateLabels();
		}

		/**
		 * Builds the summary text shown under each period in the drop-down.
		 */
		private void populateDateLabels()
		{
			final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault()); //$NON-NLS-1$
			final SimpleDateFormat weekFormat = new SimpleDateFormat("MMM dd", Locale.getDefault()); //$NON-NLS-1$
			final SimpleDateFormat weekFormat2 = new SimpleDateFormat("dd", Locale.getDefault()); //$NON-NLS-1$
			final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault()); //$NON-NLS-1$
			for (int i = 0; i < dateLabels.length; ++i)
			{
				// Each label starts from a fresh Calendar set to now, so the summaries reflect the
				// time the adapter was built and are not recomputed later.
				final Calendar calendar = Calendar.getInstance();
				final StringBuilder title = new StringBuilder();
				switch (i)
				{
				case 0: // this week
					final Date thisWeeDate = calendar.getTime();
					// Reads as today then the first day of the week. For example, on a Thursday
					// the 14th with weeks starting Sunday it gives "<month> 14 - 10"; setting
					// DAY_OF_WEEK to the locale's first day moves back within the current week.
					title.append(weekFormat.format(calendar.getTime())).append(" - "); //$NON-NLS-1$
					calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
					title.append(weekFormat2.format(calendar.getTime()));
					calendar.setTime(thisWeeDate);
					dateLabels[i] = title.toString();
					break;
				case 1: // this month
					dateLabels[i] = monthFormat.format(calendar.getTime());
					break;
				case 2: // last month
					// The day is set to 1 before the month is decremented, so a 31st does not
					// overflow into the next month once the month changes. A month of -1 in
					// January rolls back to December of the previous year.
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
					dateLabels[i] = monthFormat.format(calendar.getTime());
					break;
				case 3:
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
					// Label spans the month before this one to the month three back; in May it
					// reads "Apr - Feb".
					title.append(monthFormat.format(calendar.getTime()));
					final Calendar calendar2 = Calendar.getInstance();
					calendar2.set(Calendar.DAY_OF_MONTH, 1);
					calendar2.set(Calendar.MONTH, calendar2.get(Calendar.MONTH) - 3);
					title.append(" - ").append(monthFormat.format(calendar2.getTime())); //$NON-NLS-1$
					dateLabels[i] = title.toString();
					break;
				default: // all
					// All-time rows show only the current year.
					title.append(yearFormat.format(Calendar.getInstance().getTime()));
					dateLabels[i] = title.toString();
				}
			}
		}

		@Override
		public final int getCount()
		{
			return downloadData.length;
		}

		@Override
		public final Object getItem(final int id)
		{
			return null;
		}

		/**
		 * The listener ignores this id and works only from itemPosition.
		 */
		@Override
		public final long getItemId(final int id)
		{
			return 0;
		}

		@Override
		public final View getView(final int position, final View recycler, final ViewGroup parent)
		{
			// The closed spinner binds no data; it shows only what the header layout contains.
			return recycler == null ? inflater.inflate(R.layout.actionbar_spinner_view_data_cycle_header, parent, false) : recycler;
		}

		@Override
		public final View getDropDownView(final int position, final View recycler, final ViewGroup parent)
		{
			final View view = recycler == null ? inflater.inflate(R.layout.actionbar_spinner_view_data_cycle, parent, false) : recycler;
			final TextView text_subtitle = (TextView) view.findViewById(R.id.text_subtitle);
			final TextView text_subtitle_summary = (TextView) view.findViewById(R.id.text_subtitle_summary);
			final TextView selector = (TextView) view.findViewById(R.id.selector);
			// Visibility is set both ways because a recycled row may still carry the mark from
			// another position.
			if (selectedIndex == position) selector.setVisibility(View.VISIBLE);
			else selector.setVisibility(View.GONE);
			text_subtitle.setText(downloadData[position]);
			text_subtitle_summary.setText(dateLabels[position]);
			return view;
		}
	}

	private DateRangeAdapter navAdapter;

	/**
	 * Null until onCreateOptionsMenu runs and again after onDestroy, so the icon updates in
	 * onResume and onLimitChanged are skipped then.
	 */
	private MenuItem limitMenuItem;

	/**
	 * mutate() is called before each tint so the colour filter stays on this drawable and does not
	 * change other drawables loaded from the same resource.
	 */
	private Drawable pinIcon;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads_history_layout);
		final ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		pinIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_pin, null);
		navAdapter = new DateRangeAdapter(this);
		actionbar.setListNavigationCallbacks(navAdapter, navigationListener);
	}

	/**
	 * Field initialised at construction, before onCreate, so it may run while navAdapter is still
	 * null. Bounds must be written before the loader call, because the loader reads them.
	 */
	private final ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener()
	{
		@Override
		public final boolean onNavigationItemSelected(final int itemPosition, final long itemId)
		{
			final DownloadsHistoryFragment fragment = (DownloadsHistoryFragment) getFragmentManager().findFragmentById(R.id.downloads_history_fragment);
			final Date todayDate = new Date();
			if (fragment != null)
			{
				final Calendar calendar = Calendar.getInstance();
				switch (itemPosition)
				{
				case 0: // this week
					calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
					// 86400000 ms is one day. Only the day changes, so the clock time stays as
					// now. At Thursday 15:00 with weeks starting Monday, the start becomes Sunday
					// 15:00 and the end is now.
					fragment.periodBounds[0] = String.valueOf(calendar.getTimeInMillis() - 86400000);
					fragment.periodBounds[1] = String.valueOf(todayDate.getTime());
					break;
				case 1: // this month
					calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DATE));
					fragment.periodBounds[0] = String.valueOf(calendar.getTimeInMillis() - 86400000);
					fragment.periodBounds[1] = String.valueOf(todayDate.getTime());
					break;
				case 2: // last month
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
					// Start is one day before the 1st of last month, and end one day after its
					// last day, both at the current clock time. In March the end lands on the 1st
					// of March.
					calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DATE));
					fragment.periodBounds[0] = String.valueOf(calendar.getTimeInMillis() - 86400000);
					calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
					fragment.periodBounds[1] = String.valueOf(calendar.getTimeInMillis() + 86400000);
					break;
				case 3: // previous months
					// End is one day past the last day of last month. Start is one day before the
					// 1st of the month three further back, so in May the end is the 1st of May and
					// the start is the last day of December.
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
					calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
					fragment.periodBounds[1] = String.valueOf(calendar.getTimeInMillis() + 86400000);
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 3);
					calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DATE));
					fragment.periodBounds[0] = String.valueOf(calendar.getTimeInMillis() - 86400000);
					break;
				case 4: // all time
					fragment.periodBounds[0] = "0";
					fragment.periodBounds[1] = String.valueOf(todayDate.getTime());
					break;
				default:
					fragment.periodBounds[0] = "0";
					fragment.periodBounds[1] = String.valueOf(todayDate.getTime());
				}
				// selectedPeriod is static, so it outlives this activity. The same period reuses
				// the existing loader, and a new period is recorded and the query rerun.
				if (DownloadsHistoryFragment.selectedPeriod == itemPosition)
					fragment.getLoaderManager().initLoader(0, null, fragment);
				else
				{
					DownloadsHistoryFragment.selectedPeriod = itemPosition;
					fragment.getLoaderManager().restartLoader(0, null, fragment);
				}
			}
			if (navAdapter != null)
			{
				navAdapter.selectedIndex = itemPosition;
				navAdapter.notifyDataSetChanged();
			}
			return true;
		}
	};

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.downloads_limit:
				// The dialog reports the user's choice back through onLimitChanged.
				new LimitPickerDialogFragment().show(getFragmentManager(), "LimitPickerDialog");
				break;
		}
		return false;
	}

	@Override
	public final void onLimitChanged(final boolean listLimit)
	{
		if (limitMenuItem != null)
		{
			// SRC_IN with opaque grey paints every visible pixel of the icon grey while the limit
			// is off; clearing the filter restores the original colours.
			if (!listLimit) pinIcon.mutate().setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);
			else pinIcon.mutate().clearColorFilter();
			limitMenuItem.setIcon(pinIcon);
		}
	}

	@Override
	public void onDestroy()
	{
		limitMenuItem = null;
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (limitMenuItem != null)
		{
			// Read again on each resume so a change made in settings shows at once; a missing
			// preference counts as false and gives the grey icon.
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefDownLimit", false)) pinIcon.mutate().setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);
			else pinIcon.mutate().clearColorFilter();
			limitMenuItem.setIcon(pinIcon);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.actionbar_menu_downloads_history, menu);
		limitMenuItem = menu.findItem(R.id.downloads_limit);
		if (limitMenuItem != null)
		{
			// When the preference is true, the item keeps the icon from the menu resource.
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefDownLimit", false))
			{
				pinIcon.mutate().setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);
				limitMenuItem.setIcon(pinIcon);
			}
		}
		return true;
	}

	/**
	 * Opens settings, help or about; FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of
	 * that activity forward instead of stacking a new one. Other ids do nothing.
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
