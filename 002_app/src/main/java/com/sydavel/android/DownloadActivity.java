/*
 * Hosts a two-tab downloads screen, with in-progress downloads on tab 0 and finished ones on tab
 * 1, and talks to DownloadService through Messengers. On creation the activity first checks
 * BillingService and NativeUtils, sending the user to PremiumActivity if any check fails, and
 * repeats the NativeUtils part 500 ms later. It binds the service, registers replyMessenger with
 * code 1 once connected and unregisters with code 2 on destroy. Incoming intent actions open
 * either the delete/stop confirmation or the recording-time picker. Those dialogs call back into
 * sendCommand, deleteCheckedItems or startService, and every send is dropped silently while
 * serviceBound is false.
 */
package com.sydavel.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.fixedui.layouts.TimePicker;
import com.fixedui.viewpager.FixedViewPager;
import com.fixedui.viewpager.PagerSlidingTabStrip;
import com.sydavel.downloader.DownloadService;
import com.sydavel.services.BillingService;
import com.sydavel.utils.NativeUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import unnamed.BaseDialogFragment;
import unnamed.BaseFragment;
import unnamed.DownloadedFragment;
import unnamed.DownloadingFragment;
import unnamed.NetworkUtils;

public class DownloadActivity extends BaseCastingActivity {

	private PagerSlidingTabStrip tabStrip;
	public FixedViewPager pager;
	public TabsPagerAdapter adapter;
	
	private SearchView searchView;
	
	/**
	 * Passed as replyTo on every outgoing message so the service can answer; its handler receives
	 * code 2 from the service.
	 */
	private final Messenger replyMessenger = new Messenger(new IncomingHandler(this));
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected/onDestroy,
	 * and gates every send; bindRequested instead tracks whether bindService was called, so
	 * unbindService runs exactly once even if the connection never came up.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private Messenger serviceMessenger = null;
	
	private Handler handler = new Handler();
	/**
	 * Repeats the NativeUtils half of the onCreate gate after a delay, without the BillingService
	 * check; onDestroy cancels it if still pending.
	 */
	private Runnable premiumCheck = new Runnable() {
	    @Override
	    public final void run() {
	    	if ((!NativeUtils.safeBoolean(NativeUtils.safeInt())) || (!String.valueOf(NativeUtils.safeLong()).equals(NativeUtils.safeString()))) {
				final Intent i = new Intent(DownloadActivity.this,PremiumActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				DownloadActivity.this.startActivity(i);
				finish();
			}
	    }
	};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Any one failing condition is enough to leave; the early return skips view setup, intent
		// handling and binding, so none of the fields below are set for a non-premium launch.
		if ((!BillingService.isPremium(this)) || (!NativeUtils.safeBoolean(NativeUtils.safeInt())) || 
		  (!String.valueOf(NativeUtils.safeLong()).equals(NativeUtils.safeString()))) {
			final Intent i = new Intent(DownloadActivity.this,PremiumActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			DownloadActivity.this.startActivity(i);
			finish();
			return;
		}
		
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		adapter = new TabsPagerAdapter(getFragmentManager(),this);
		pager = (FixedViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		
		tabStrip.setShouldExpand(true);
		tabStrip.setViewPager(pager);
		
		tabStrip.setDividerColor(getResources().getColor(R.color.black_name_font_opoloo));
		tabStrip.setBackgroundColor(getResources().getColor(R.color.black_viewpager_opoloo));
		tabStrip.setTextColor(getResources().getColor(R.color.grey_viewpager_font_opoloo));
		tabStrip.setIndicatorColor(getResources().getColor(R.color.red_viewpager_opoloo));
		
		// Runs after the pager is attached because the download action calls pager.setCurrentItem.
		handleIntent(getIntent());
		
		bindService(new Intent(this,DownloadService.class),serviceConnection,Context.BIND_AUTO_CREATE);
		bindRequested = true;
		
		handler.postDelayed(premiumCheck,500);
		
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing null removes every pending callback, including premiumCheck if 500 ms have not
		// yet passed.
		handler.removeCallbacksAndMessages(null);
		if (serviceBound) {
			try {
				// Unregister this client from the download service
				Message msg = Message.obtain(null,2);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				// Do nothing
			}
		}
		if (bindRequested) {
			unbindService(serviceConnection);
			bindRequested = false;
		}
		serviceBound = false;
	}
	
	
	/**
	 * The tag lookup keeps a second delivery of the same action, or a recreated activity that
	 * restored the dialog, from stacking a duplicate dialog; the mode is read back by
	 * DeleteConfirmDialog.
	 */
	public final void showDeleteDialog(int mode) {
		final Bundle args = new Bundle();
		args.putInt("mode",mode);
		final FragmentManager fm = getFragmentManager();
		if (fm.findFragmentByTag("DeleteDialog") == null) {
			final DeleteConfirmDialog d = new DeleteConfirmDialog();
			d.setArguments(args);
			d.show(fm,"DeleteDialog");
		}
	}


	
	/**
	 * Each handled action is cleared from the intent afterwards, so getIntent() on a later pass
	 * does not reopen the dialog; unknown or null actions do nothing.
	 */
	private void handleIntent(Intent intent) {
		final String action = intent.getAction();
		
		if (action != null) {
			if (action.equals("com.sydavel.download.ActionCancel")) {
				showDeleteDialog(3);
				intent.setAction(null);
			} else if (action.equals("com.sydavel.download.ActionDelete")) {
				showDeleteDialog(9);
				intent.setAction(null);
			} else if (action.equals("com.sydavel.download.ActionDownload")) {
				// Tab 1 is the downloaded list, selected before the time picker appears.
				pager.setCurrentItem(1);
				if (getFragmentManager().findFragmentByTag("TimePickerDialog") == null) {
					final TimePickerDialogFragment tpd = new TimePickerDialogFragment();
					tpd.show(getFragmentManager(),"TimePickerDialog");
				}
				intent.setAction(null);
			}
		}
	}
	
	/**
	 * Opens the chosen overflow screen, bringing an existing instance to front rather than
	 * stacking another; unmatched ids are ignored.
	 */
	public void onClickOverflow(MenuItem item) {
		switch (item.getItemId()) {			
			case R.id.settings:
				Intent i = new Intent(DownloadActivity.this,UserSettingsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				DownloadActivity.this.startActivity(i);
				break;
			case R.id.help:
				Intent a = new Intent(DownloadActivity.this,HelpActivity.class);
				a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				DownloadActivity.this.startActivity(a);
				break;
			case R.id.about:
				Intent e = new Intent(DownloadActivity.this,AboutActivity.class);
				e.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				DownloadActivity.this.startActivity(e);
				break;
		}
	}


	/**
	 * The Handler is reachable from the service through replyMessenger, so it holds the activity
	 * only weakly; once the activity is collected, incoming messages are dropped.
	 */
	static final class IncomingHandler extends Handler {
		
		private final WeakReference<DownloadActivity> activityRef;
		
		public IncomingHandler(DownloadActivity parent) {
			activityRef = new WeakReference<DownloadActivity>(parent);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			final DownloadActivity parent = activityRef.get();
			if (parent != null) {
				switch (msg.what) {
					case 2:
						parent.onServiceStopped();
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		}
	}
	
	
	/**
	 * Does nothing if the downloading fragment has not been created yet.
	 */
	public final void refreshDownloadsTab() {
		final DownloadingFragment f = (DownloadingFragment) adapter.findFragmentAt(pager,0);
		if (f != null) {
			f.refreshList();
		}
	}
	
	
	/**
	 * Walks every row of the downloaded list and, for each checked position the cursor can reach,
	 * sends code 11 with column 1 as arg1 and column 0 as arg2, one message per item. With three
	 * rows and only row 2 checked, one message is sent. Nothing is sent when the fragment is
	 * missing or the service is unbound.
	 */
	public final void deleteCheckedItems() {
		final DownloadedFragment f = (DownloadedFragment) adapter.findFragmentAt(pager,1);
		if (f != null && serviceBound) {
			final SparseBooleanArray checkedItems = f.getListView().getCheckedItemPositions();
			final SimpleCursorAdapter adapter = (SimpleCursorAdapter) f.getListView().getAdapter();
			
			final Cursor dataCursor = adapter.getCursor();
			final int count = adapter.getCount();
			
			for (int i = 0; i < count; i++) {
				if (checkedItems.get(i) && (dataCursor != null) && dataCursor.moveToPosition(i)) {
					Message msg = Message.obtain(null,11,dataCursor.getInt(1),dataCursor.getInt(0));
					msg.replyTo = replyMessenger;
					try {
						serviceMessenger.send(msg);
					} catch (RemoteException e) {
						// Do nothing
					}
				}
			}
		}
	}
	
	
	/**
	 * The int is used directly as Message.what; callers in this file pass 3 or 9.
	 */
	public final void sendCommand(int msg) {
		if (serviceBound) {
			final Message message = Message.obtain(null,msg);
			message.replyTo = replyMessenger;
			try {
				serviceMessenger.send(message);
			} catch (RemoteException e) {
				// Do nothing
			}
		}
	}
	
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,IBinder service) {
			serviceBound = true;
			serviceMessenger = new Messenger(service);
			try {
				// Register this client with the download service
				Message msg = Message.obtain(null,1);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				// A failed registration is handled the same way as a stop notice from the service.
				onServiceStopped();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
			serviceBound = false;
		}
	};
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_menu_downloads,menu);

		castMenuItem = menu.findItem(R.id.media_route_menu_item);
		castMenuItem.setOnMenuItemClickListener(menuItemClickListener);
		updateCastIcon();
		
		
		// The cast item is wired before the search view, and setupSearchView receives the view
		// even when it is null.
		searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		if (searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public final boolean onQueryTextSubmit(String query) {
					return false;
				}

				@Override
				public final boolean onQueryTextChange(String newText) {
					// Searching applies only while tab 0 is showing; on tab 1 text changes are
					// accepted but ignored.
					if (pager.getCurrentItem() == 0) {
						final DownloadingFragment f = (DownloadingFragment) adapter.findFragmentAt(pager,0);
						if (f != null) {
							// Empty text is normalised to null so that clearing the field matches
							// a never-set query; for example old null and new "" gives no restart,
							// while old "abc" and new "" sets null and restarts loader 0.
							if (TextUtils.isEmpty(newText)) {
								newText = null;
							}
							// Only restart the loader when the query actually changed
							if ((f.searchQuery != null || newText != null) && (f.searchQuery == null || !f.searchQuery.equals(newText))) {
								f.searchQuery = newText;
								f.getLoaderManager().restartLoader(0,null,f);
							}
						}
					}
					return true;
				}
			});
			
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public final boolean onClose() {
					// Clearing with submit=true triggers onQueryTextChange, which resets the
					// fragment's query; returning true keeps the view from collapsing on its own.
					if (!TextUtils.isEmpty(searchView.getQuery())) {
						searchView.setQuery(null,true);
					}
					return true;
				}
			});
		}
		
		setupSearchView(searchView);
        
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.downloads_history :
				Intent i = new Intent(DownloadActivity.this,DownloadHistoryActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				DownloadActivity.this.startActivity(i);
				// Returns false after launching history, so the item is not reported as consumed.
				return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	
	/**
	 * Builds tab fragments by position; the tab count comes from the DownloadsCategories array,
	 * while getItem creates fragments only for positions 0 and 1 and returns null for any other.
	 */
	public static final class TabsPagerAdapter extends FragmentPagerAdapter {
		
		protected final String[] tabTitles;
		private final FragmentManager fragmentManager;
		
		public TabsPagerAdapter(FragmentManager fm,Context context) {
			super(fm);
			fragmentManager = fm;
			tabTitles = context.getResources().getStringArray(R.array.DownloadsCategories);
		}

		@Override
		public final Fragment getItem(int position) {
			BaseFragment f = null;
			switch (position) {
				case 0 :
					f = DownloadingFragment.newInstance();
					break;
				case 1 :
					f = DownloadedFragment.newInstance();
					break;
				default :
					break;
			}
			return f;
		}

		@Override
		public final int getCount() {
			return tabTitles.length;
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
		
		
		/**
		 * Rebuilds the tag FragmentPagerAdapter gives fragments it adds, so an existing tab can be
		 * found without holding references; returns null for a tab not yet instantiated.
		 */
		public final Fragment findFragmentAt(FixedViewPager viewPager,int position) {
			final String tag = "android:switcher:"+viewPager.getId()+":"+position;
			return fragmentManager.findFragmentByTag(tag);
		}
	}
	

	
	/**
	 * Lets the user pick a recording length in hours, minutes and seconds and starts
	 * DownloadService with it. Without Wi-Fi and with prefDownAllow3g off, it shows only a
	 * mobile-data warning and no picker.
	 */
	public static final class TimePickerDialogFragment extends BaseDialogFragment {
		
		protected int hour,minute,seconds;
		protected boolean is24Hour;
		private TimePicker timePicker;
		/**
		 * Holds the picked time only for formatting the title; its date part is irrelevant.
		 */
		protected Calendar calendar;
		
		private final TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {
			@Override
			public final void onTimeChanged(int hour,int minute,int seconds) {
				calendar.set(Calendar.HOUR_OF_DAY,hour);
				calendar.set(Calendar.MINUTE,minute);
				calendar.set(Calendar.SECOND,seconds);
				// For 1:05:07 the title becomes the recording_time text followed by "01:05:07".
				final String title = getString(R.string.recording_time)+DateFormat.format("HH:mm",calendar.getTime())+":"+
					String.format("%02d",seconds);
				getDialog().setTitle(title);
			}
		};
		
		@SuppressLint("InflateParams")
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (!NetworkUtils.isWifiConnected(getActivity()) && !prefs.getBoolean("prefDownAllow3g",false)) {
				builder.setTitle(R.string.download_mobile_title);
				builder.setMessage(R.string.download_mobile_text);
			} else {
				calendar = Calendar.getInstance();
				// A restored dialog reuses the values saved in onSaveInstanceState; a fresh one
				// starts at 0:00:00 in 24-hour view.
				if (savedInstanceState != null) {
					hour = savedInstanceState.getInt("hour");
					minute = savedInstanceState.getInt("minute");
					seconds = savedInstanceState.getInt("seconds");
					is24Hour = savedInstanceState.getBoolean("is24hour");
				} else {
					hour = 0;
					minute = 0;
					seconds = 0;
					is24Hour = true;
				}
				calendar.set(Calendar.HOUR_OF_DAY,hour);
				calendar.set(Calendar.MINUTE,minute);
				calendar.set(Calendar.SECOND,seconds);
				
				final View v = inflater.inflate(R.layout.time_picker_dialog,null);
				
				builder.setView(v);
				builder.setPositiveButton(R.string.time_set,new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,int which) {
						timePicker.clearFocus();
						final DownloadActivity context = (DownloadActivity) getActivity();
						final int hour = timePicker.getCurrentHour();
						final int minute = timePicker.getCurrentMinute();
						final int seconds = timePicker.getCurrentSeconds();
						// The activity's own launch extras are forwarded to the service with a
						// duration added, so a launch without extras produces only a toast.
						final Bundle extras = context.getIntent().getExtras();
						if (extras != null) {
							// Converts the choice to milliseconds: 1 h 30 min 15 s gives 3,600,000
							// + 1,800,000 + 15,000 = 5,415,000.
							final long duration = TimeUnit.HOURS.toMillis(hour)+TimeUnit.MINUTES.toMillis(minute);
							extras.putLong("duration",duration+TimeUnit.SECONDS.toMillis(seconds));
							final Intent intent = new Intent(context,DownloadService.class);
				            intent.putExtras(extras);
				            context.startService(intent);
						} else {
							Toast.makeText(context,R.string.download_error_try,Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				builder.setNegativeButton(android.R.string.cancel,null);
				
				final String title = getString(R.string.recording_time)+DateFormat.format("HH:mm",calendar.getTime())+":"+
						String.format("%02d",seconds);
				builder.setTitle(title);
				
				timePicker = (TimePicker) v.findViewById(R.id.timePicker);
				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);
				timePicker.setCurrentSecond(seconds);
				timePicker.setIs24HourView(is24Hour);
				timePicker.setOnTimeChangedListener(timeListener);
			}
			
			return builder.create();
		}

		@Override
		public final void onSaveInstanceState(Bundle outState) {
			// The picker is absent when the mobile data warning is shown
			if (timePicker != null) {
				outState.putInt("hour",timePicker.getCurrentHour());
				outState.putInt("minute",timePicker.getCurrentMinute());
				outState.putInt("seconds",timePicker.getCurrentSeconds());
				outState.putBoolean("is24hour",timePicker.is24Hour);
			}
			super.onSaveInstanceState(outState);
		}
	}
	
	
	/**
	 * Confirms either deleting or stopping, based on the mode argument; a missing mode defaults to
	 * 9, the delete branch.
	 */
	public static final class DeleteConfirmDialog extends BaseDialogFragment {
		
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			final int mode = getArguments().getInt("mode",9);
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Delete sends code 9 first and then one code 11 message per checked item; every other
			// mode sends code 3 only.
			if (mode == 9) {
				builder.setTitle(R.string.download_dialog_delete);
				builder.setMessage(R.string.download_dialog_delete_message);
				builder.setPositiveButton(R.string.delete,new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,int which) {
						((DownloadActivity) getActivity()).sendCommand(9);
						((DownloadActivity) getActivity()).deleteCheckedItems();
					}
				});
			} else {
				builder.setTitle(R.string.download_dialog_stop);
				builder.setMessage(R.string.download_dialog_cancel_message);
				builder.setPositiveButton(R.string.stop,new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,int which) {
						((DownloadActivity) getActivity()).sendCommand(3);
					}
				});
			}
			// Cancel has an empty listener, so the dialog is simply dismissed with no command
			// sent.
			builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog,int which) {
					
				}
			});
			return builder.create();
		}
	}
}
