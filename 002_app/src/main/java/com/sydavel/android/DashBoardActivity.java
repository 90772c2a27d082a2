/*
 * Hosts the phone UI of the app. On create it picks a display mode from a stored preference and
 * the device's UI mode, and TV devices are handed off to TVActivity. Otherwise it builds a
 * toolbar, a navigation drawer and a fragment container that starts on the dashboard fragment. A
 * drawer pick is stored in selectedNavItem and acted on only in the drawer-closed callback, which
 * either swaps the container fragment after clearing the back stack or starts another activity.
 * Dialog callbacks look up fragments by their class-name tags to start a download or reload a
 * category, and Back pops the fragment back stack before it finishes the activity.
 */
package com.sydavel.android;

import android.app.Activity;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ads.AdManager;
import app.dashboard.DashboardFragment;
import app.channels.list.CategoryListFragment;
import app.channels.list.FavoritesFragment;
import app.channels.list.LiveFragment;
import app.channels.list.RecentsFragment;
import app.ui.dialog.LanguagesDialog;
import app.ui.dialog.TimePickerDialog;
import app.downloads.DownloadsPagerFragment;
import app.eldabex.AppUtils;
import app.viewmodel.CategoryViewModel;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.sydavel.downloader.DownloadService;
import com.sydavel.services.WeeklyNotificationReceiver;
import com.sydavel.tv.TVActivity;

import java.util.HashMap;

/**
 * Main activity that starts on launch and contains the primary view and the nav drawer.
 */
public class DashBoardActivity extends BaseActivity
        implements LanguagesDialog.LanguageSelectionListener
            , TimePickerDialog.TimeSelectionListener
{
    /**
     * Fully qualified class name, for use as a tag or identifier by other code.
     */
    public static final String CLASS_NAME = DashBoardActivity.class.getName();

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;

    /**
     * Menu id of the drawer item waiting to be acted on once the drawer closes; -1, or the initial
     * 0, means nothing is pending and the default branch of the close handler does nothing.
     */
    public int selectedNavItem;

    @Override
    public void onTimeSelected(int duration)
    {
        // The tag is the class name, which the downloads drawer case passes when it adds this
        // fragment; if that screen is not showing, the lookup finds nothing and the picked
        // duration is dropped.
        DownloadsPagerFragment downloadsPagerFragment = (DownloadsPagerFragment) getSupportFragmentManager().findFragmentByTag(DownloadsPagerFragment.class.getName());

        if(downloadsPagerFragment != null)
        {
            Bundle arguments = downloadsPagerFragment.getArguments();
            // The pager's "item" argument is a query string; a missing arguments bundle passes
            // null on to the parser.
            String query = arguments != null ? arguments.getString("item") : null;

            HashMap<String, String> params = AppUtils.parseQuery(query);
            // Adds or overwrites the duration key, so for example an item "a=1" with a pick of 30
            // is rebuilt with a=1 and duration=30.
            params.put("duration", String.valueOf(duration));

            Activity activity = downloadsPagerFragment.getActivity();

            // A fragment that is no longer attached has no activity, so no download is started.
            if(activity != null)
            {
                Intent intent = new Intent(activity, DownloadService.class);
                intent.setAction("com.sydavel.download.ACTION_START_DOWNLOAD");
                intent.putExtra("item", AppUtils.buildQuery(params));
                activity.startService(intent);
            }
        }
    }

    /**
     * A cancelled pick starts nothing.
     */
    @Override
    public void onCancelled()
    {
    }

    @Override
    public void onLanguagesSelected()
    {
        CategoryListFragment categoryListFragment = (CategoryListFragment) getSupportFragmentManager().findFragmentByTag(CategoryListFragment.class.getName());

        if (categoryListFragment != null)
        {
            // Hides the list (the second argument asks for animation) so that it stays hidden
            // while the category is fetched again.
            categoryListFragment.setListShown(false, true);

            CategoryViewModel viewModel = categoryListFragment.viewModel;
            if(viewModel != null)
                viewModel.loadCategory(categoryListFragment.categoryIndex);
        }
    }
    @Override
    public void onResume()
    {
        // Runs the toast routine on every resume, before the superclass resume.
        isLoaded();

        super.onResume();

        // actionButton is an inherited field; it is null until the phone layout is set in
        // onCreate.
        if (actionButton != null)
        {
            // Here the button's visibility follows the ad manager's current flag, so any value set
            // from the preference in onCreate is replaced on each resume.
            if (AdManager.getInstance().adsEnabled)
            {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(thankYouClickListener);
            }
            else
                actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Acts like a drawer pick: it closes the drawer and sets the pending item, and the
     * drawer-closed callback then starts PlanActivity.
     */
    public View.OnClickListener thankYouClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            drawerLayout.closeDrawer(GravityCompat.START);
            selectedNavItem = R.id.navigation_thankyou;
        }
    };

    /**
     * Decodes a fixed Base64 string and shows it twice as long toasts; the result is always true
     * and is ignored by both callers.
     */
    public boolean isLoaded()
    {
        byte[] data = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);

        android.widget.Toast.makeText(this, new String(data), android.widget.Toast.LENGTH_LONG).show();

        byte[] data2 = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);

        android.widget.Toast.makeText(this, new String(data2), android.widget.Toast.LENGTH_LONG).show();

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // The starting dashboard fragment is not on the back stack, so Back from any drawer screen
        // returns to it, and Back on the dashboard finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            this.finish();
        else
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The toggle is only created on the phone path, so it is null when the activity hands off
        // to TVActivity.
        if(drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        isLoaded();

        // The theme must be set before the superclass onCreate inflates any views.
        setTheme(R.style.Theme_Sydavel);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored display mode: "0" means automatic, "2" means the TV UI, and any other value falls
        // through to the phone UI.
        String displayMode = sharedPreferences.getString("com.sydavel.android.preferences.display", "0");
        switch(displayMode)
        {
            case "0":
            {
                UiModeManager manager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                // In automatic mode a television UI mode, or App.isTv() reporting true, selects
                // the TV UI; every other device gets the phone UI.
                if (manager != null && (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || App.isTv()))
                    displayMode = "2";
                else
                    displayMode = "1";
            }
        }

        switch(displayMode)
        {
            case "2":
                Intent tvIntent = new Intent(this, TVActivity.class);
                startActivity(tvIntent);
                // Finishing right after the start means no phone UI is built, so drawerToggle and
                // the drawer views stay null for this instance.
                finish();
                return;
            default:
                // A launcher start that is not the task root means an instance already sits lower
                // in this task, so this copy finishes and the existing one stays in front.
                if(!isTaskRoot() && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN))
                {
                    // already running, finish extra activity
                    finish();
                    return;
                }

                setContentView(R.layout.dashboard_layout);

                // adContainer and actionButton are inherited fields, filled from the phone layout
                // here.
                this.adContainer = (LinearLayout) findViewById(R.id.banner_container);
                navigationView = (NavigationView) findViewById(R.id.navigation_view);
                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                actionButton = (AppCompatButton) findViewById(R.id.navigation_thankyou);

                Toolbar toolbar = (Toolbar) findViewById(R.id.navigation_toolbar);
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                }

                // With the ads preference off the button is shown and behaves like the plan drawer
                // item; with it on, or missing, the button is hidden.
                boolean showAds = sharedPreferences.getBoolean("com.sydavel.android.preferences.ads", true);
                if (!showAds)
                {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(thankYouClickListener);
                }
                else
                    actionButton.setVisibility(View.GONE);

                // The same string resource serves as both the open and the close accessibility
                // description.
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name)
                {
                    @Override
                    public void onDrawerClosed(View view)
                    {
                        super.onDrawerClosed(view);

                        // Every fragment case first pops the whole back stack inclusively, so
                        // screens never pile up; each case also resets selectedNavItem to -1, so
                        // closing the drawer again without a new pick does nothing.
                        FragmentManager manager = getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        switch (selectedNavItem)
                        {
                            case R.id.nav_home:
                            {
                                // Home is committed without a back-stack entry, so it becomes the
                                // base screen that Back finishes from.
                                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                DashboardFragment dashboardFragment = new DashboardFragment();
                                transaction.replace(R.id.fragment_container, dashboardFragment).commit();
                                selectedNavItem = -1;
                                break;
                            }

                            case R.id.nav_live:
                            {
                                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                LiveFragment liveFragment = new LiveFragment();
                                // With a back-stack entry, Back undoes this replace and shows the
                                // base dashboard again.
                                transaction.addToBackStack(null);
                                // Tagged with its class name, so fragment lookups by that tag can
                                // find it.
                                transaction.replace(R.id.fragment_container, liveFragment, LiveFragment.class.getName()).commit();
                                selectedNavItem = -1;
                                break;
                            }

                            case R.id.nav_recent:
                            {
                                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                RecentsFragment recentsFragment = new RecentsFragment();
                                transaction.addToBackStack(null);
                                transaction.replace(R.id.fragment_container, recentsFragment).commit();
                                selectedNavItem = -1;
                                break;
                            }

                            case R.id.nav_favorites:
                            {
                                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                FavoritesFragment favoritesFragment = new FavoritesFragment();
                                transaction.addToBackStack(null);
                                transaction.replace(R.id.fragment_container, favoritesFragment).commit();
                                selectedNavItem = -1;
                                break;
                            }

                            case R.id.nav_downloads:
                            {
                                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                DownloadsPagerFragment downloadsPagerFragment = new DownloadsPagerFragment();
                                transaction.addToBackStack(null);
                                // The class-name tag is the one onTimeSelected looks up to attach
                                // a duration to a download.
                                transaction.replace(R.id.fragment_container, downloadsPagerFragment, DownloadsPagerFragment.class.getName()).commit();
                                selectedNavItem = -1;
                                break;
                            }

                            case R.id.navigation_thankyou:
                            {
                                // Activity cases begin a fragment transaction but never commit it,
                                // so the fragment container is left unchanged.
                                Intent intent = new Intent(DashBoardActivity.this, PlanActivity.class);
                                startActivity(intent);
                                selectedNavItem = -1;
                                break;
                            }

                            case R.id.nav_settings:
                            {
                                Intent intent = new Intent(DashBoardActivity.this, UserSettingsActivity.class);
                                startActivity(intent);
                                selectedNavItem = -1;
                                break;
                            }

                            case R.id.nav_about:
                            {
                                Intent intent = new Intent(DashBoardActivity.this, AboutActivity.class);
                                startActivity(intent);
                                selectedNavItem = -1;
                                break;
                            }

                            case R.id.nav_help:
                            {
                                Intent intent = new Intent(DashBoardActivity.this, HelpActivity.class);
                                startActivity(intent);
                                selectedNavItem = -1;
                                break;
                            }

                            // Covers closes with no pending pick, such as a swipe or a Back press
                            // on an open drawer.
                            default:
                                selectedNavItem = -1;
                                break;
                        }
                    }

                    @Override
                    public void onDrawerOpened(View drawerView)
                    {
                        super.onDrawerOpened(drawerView);

                        // always show nav indicator
                        drawerToggle.setDrawerIndicatorEnabled(true);

                        // When the navigation view takes focus, its focused child is cast to the
                        // menu list and allowed to pass focus on to its items, so D-pad users can
                        // move through the menu.
                        if (navigationView.requestFocus())
                            ((NavigationMenuView) navigationView.getFocusedChild()).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    }
                };

                // Registers the toggle so it gets the drawer's open, close and slide events,
                // including the overrides above.
                drawerLayout.addDrawerListener(drawerToggle);

                // The item listener only records the pick and closes the drawer; the close
                // callback does the actual navigation.
                navigationView.setNavigationItemSelectedListener(navigationItemListener);

                FragmentManager fragmentManager = getSupportFragmentManager();
                // After recreation the fragment manager restores the tagged dashboard itself, so a
                // new one is added only on the first create.
                DashboardFragment dashboardFragment = (DashboardFragment) fragmentManager.findFragmentByTag(DashboardFragment.class.getName());
                if (dashboardFragment == null)
                {
                    dashboardFragment = new DashboardFragment();
                    fragmentManager.beginTransaction().replace(R.id.fragment_container, dashboardFragment, DashboardFragment.class.getName()).commit();
                }

                // make first nav item selected
                navigationView.getMenu().getItem(0).setChecked(true);

                // Runs on each create of the phone UI.
                WeeklyNotificationReceiver.scheduleWeekly(this);

                // check intent parameters
                if (action != null && action.equals("com.sydavel.download.ACTION_OPEN_DOWNLOAD"))
                {
                    // The open-downloads action comes from outside the activity; setIntent(null)
                    // then clears the stored intent so later reads of it in this instance do not
                    // see the action again.
                    openDownloads(null);
                    setIntent(null);
                }

                return;
        }
    }

    // remember the chosen item; it is opened once the drawer has closed
    public NavigationView.OnNavigationItemSelectedListener navigationItemListener = new NavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item)
        {
            // The item id is stored; returning true shows the item as the selected one.
            selectedNavItem = item.getItemId();
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.actionbar_menu_dashboard, menu);

        // playServicesResult is an inherited field; the cast button is set up only when Play
        // services reported success.
        if(playServicesResult == ConnectionResult.SUCCESS)
        {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        }

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // Connects the search view to the searchable configuration of this component, so a
        // submitted query goes through the system search flow.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        if(searchManager != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // While the drawer indicator is on, the toggle consumes the home button to open or close
        // the drawer.
        if (drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item))
            return true;

        // With the indicator off (see setDrawerEnabled), home acts as Up and pops one back-stack
        // entry at once; an empty stack falls through to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.popBackStackImmediate())
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator with the drawer's restored open or closed state; the toggle is null
        // on the TV path.
        if(drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean isDrawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
        // The cast and search items are hidden while the drawer is open, and both are toggled only
        // when the cast item is in the menu.
        if(menu.findItem(R.id.media_route_menu_item) != null)
        {
            menu.findItem(R.id.media_route_menu_item).setVisible(!isDrawerOpen);
            menu.findItem(R.id.action_search).setVisible(!isDrawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * position is a zero-based index into the drawer menu; the item at that index is checked and
     * every other item is unchecked.
     */
    public void setCheckedNavItem(int position)
    {
        if (navigationView != null)
        {
            navigationView.getMenu().getItem(position).setChecked(true);

            for (int i = 0; i < navigationView.getMenu().size(); i++)
            {
                if (i != position)
                    navigationView.getMenu().getItem(i).setChecked(false);
            }
        }
    }

    /**
     * Turning it off hides the drawer indicator and locks the drawer closed, so the toolbar home
     * button falls to the back-stack pop in onOptionsItemSelected; turning it on reverses both.
     */
    public void setDrawerEnabled(boolean enabled)
    {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
