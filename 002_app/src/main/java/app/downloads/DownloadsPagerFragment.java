/*
 * Hosts a tabbed ViewPager whose pages are LocalFilesFragment and DownloadsFragment, with titles
 * from a string array whose length sets the page count. onCreateView wires a PagerSlidingTabStrip
 * to the pager, onActivityCreated sets the title, colors and navigation state of the hosting
 * DashBoardActivity, and onViewCreated reads an optional action argument. That action opens the
 * downloads tab and, for the start action, also shows a TimePickerDialog.
 */
package app.downloads;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.ui.dialog.TimePickerDialog;

import com.sydavel.android.App;
import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.views.PagerSlidingTabStrip;

public class DownloadsPagerFragment extends Fragment {
    public static final String TAG = DownloadsPagerFragment.class.getName();
    /**
     * Read in onCreate, so it is set before onActivityCreated picks the window background.
     */
    public boolean darkMode;

    public ViewPager viewPager;
    public PagerAdapter pagerAdapter;

    public DownloadsPagerFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast expects a DashBoardActivity host; getActivity can return null, hence the check.
        DashBoardActivity dashBoardActivity = (DashBoardActivity) getActivity();
        if (dashBoardActivity != null) {
            dashBoardActivity.setToolbarTitle(R.string.downloads);
            dashBoardActivity.setActionBarColor(R.color.actionbar_downloads);
            dashBoardActivity.setStatusBarColor(R.color.status_bar_downloads);

            dashBoardActivity.setDrawerEnabled(true);
            dashBoardActivity.setCheckedNavItem(3);
            dashBoardActivity.setWindowBackground(darkMode ? R.color.window_fragment_background : R.color.window_list_fragment_background);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context != null)
            darkMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.sydavel.android.preferences.display.darkmode", false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloads_pager, container, false);

        PagerSlidingTabStrip tabs = view.findViewById(R.id.pager_sliding);
        // Pages are child fragments, so this fragment's child FragmentManager owns them.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Expanding the tabs lets them share the strip's full width.
        tabs.setShouldExpand(true);
        tabs.setViewPager(viewPager);

        Resources resources = getResources();
        tabs.setTextColorResource(R.color.pager_sliding_text_color);
        tabs.setIndicatorColorResource(R.color.pager_sliding_indicator_color);
        tabs.setDividerColorResource(R.color.pager_sliding_divider_color);
        tabs.setBackgroundResource(R.color.pager_sliding_background_color);
        // The indicator height is read as a plain integer resource.
        tabs.setIndicatorHeight(resources.getInteger(R.integer.pager_sliding_height));

        return view;
    }

    @Override
    public void onDestroy() {
        // Drops the pager and adapter references when the fragment is destroyed.
        pagerAdapter = null;
        viewPager = null;

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so viewPager is already set when an action switches pages.
        Bundle args = getArguments();
        if (args != null) {
            String action = args.getString("action");

            if (action != null) {
                switch (action) {
                    case "com.sydavel.download.ACTION_START_DOWNLOAD":
                        // Both actions select page 1, the DownloadsFragment tab.
                        viewPager.setCurrentItem(1);

                        FragmentManager fragmentManager = getParentFragmentManager();
                        TimePickerDialog timePickerDialog = new TimePickerDialog();
                        timePickerDialog.show(fragmentManager, TimePickerDialog.class.getName());

                        // Only the start action is removed after handling, so the dialog is not
                        // shown again if the view is rebuilt with the same arguments; the open
                        // action stays and reselects the tab each time.
                        args.remove("action");
                        break;
                    case "com.sydavel.download.ACTION_OPEN_DOWNLOAD":
                        viewPager.setCurrentItem(1);
                        break;
                }
            }
        }
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page; the other page stops at
     * started.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Loaded through the application context when the adapter is created; its length is the
         * page count.
         */
        public final String[] titles = App.getAppContext().getResources().getStringArray(R.array.downloads_categories);

        public PagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Any position other than 1, including 0, yields a new LocalFilesFragment.
            switch (position) {
                case 0:
                    return new LocalFilesFragment();
                case 1:
                    return new DownloadsFragment();
                default:
                    return new LocalFilesFragment();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position stays below titles.length because ViewPager asks only for pages below
            // getCount.
            return titles[position];
        }
    }
}
