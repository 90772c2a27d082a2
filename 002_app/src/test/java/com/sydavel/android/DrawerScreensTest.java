/*
 * Opens each destination of the dashboard drawer from a launched phone UI and drives the screen it
 * starts. These are the settings dialogs and their effect on a category fetch, the about rows with
 * their asset pages and update check, the help page scroll, the plan choices that turn ads on or
 * off, and the premium screen with no billing record. fromDrawer waits out the update check the
 * launch itself starts, drains the activities started so far, then picks the entry. It builds the
 * resulting screen from the intent that entry started. The main looper is idled after clicks
 * because dialogs, fragments and results arrive as posted work. StubServer is reset after each
 * test so a version set by one test does not reach the next.
 */
package com.sydavel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;

import app.ads.AdManager;
import app.dashboard.SettingsFragment;
import app.ui.dialog.AboutDialogFragment;
import app.ui.dialog.UpdateDialogFragment;
import app.update.UpdateDownloader;
import app.viewmodel.CategoryViewModel;
import app.viewmodel.Resource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.host.PhoneStart;
import stubs.server.StubServer;

/** The screens the dashboard's drawer opens (settings, about, help, the thank-you plan) and the premium screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StubServer.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the phone UI, picks a drawer entry (a menu item, or the thank-you button) and opens what it starts. */
    private <T extends Activity> T fromDrawer(int id, Class<T> screen) throws Exception {
        DashBoardActivity home = PhoneStart.launch(true);
        // The launch starts an update check. Waiting for it and idling lets any activity it starts
        // appear now, before the drawer entry is picked.
        UpdateDownloader._instance.get(30, TimeUnit.SECONDS);
        idle();
        // Drains every activity started so far, so the next getNextStartedActivity below returns
        // the one the drawer entry started.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        home.drawerLayout.openDrawer(GravityCompat.START, false);
        // The thank-you entry is a view clicked in the drawer; every other entry is a menu item
        // handed to the navigation listener.
        if (id == R.id.navigation_thankyou) {
            home.findViewById(id).performClick();
        } else {
            home.navigationItemListener.onNavigationItemSelected(home.navigationView.getMenu().findItem(id));
        }
        home.drawerLayout.closeDrawer(GravityCompat.START, false);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Builds the screen from the captured intent and runs it through create, start and resume.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static String asset(String url) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring("file:///android_asset/".length()))) {
            // The "\A" delimiter makes the whole stream a single token, so next returns the entire
            // file.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private DialogFragment clickRow(AboutActivity about, int position, Class<?> dialog) {
        // After the item click the dialog fragment is added as posted work, so the looper is idled
        // before it is looked up by its class-name tag; null means no dialog was shown.
        shadowOf((ListView) about.findViewById(R.id.about_listView)).performItemClick(position);
        idle();
        return (DialogFragment) about.getSupportFragmentManager().findFragmentByTag(dialog.getName());
    }

    @Test
    public void settingsChangeLanguagesParentalAndAlphabetAndTheListsFollow() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Saved before the screen opens, so the settings start from a Spanish-only language set.
        prefs.edit().putStringSet("com.sydavel.android.preferences.content.languages", new HashSet<>(Arrays.asList("spanish"))).commit();
        UserSettingsActivity screen = fromDrawer(R.id.nav_settings, UserSettingsActivity.class);
        SettingsFragment settings = (SettingsFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.class.getName());

        // languages (Spanish saved): German ticked then cancelled, then English and French in the dialog
        settings.findPreference("com.sydavel.android.preferences.content.languages").performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView languages = dialog.findViewById(R.id.listView);
        // Creates the row views so getChildAt can return them; the same is needed again for each
        // new dialog.
        shadowOf(languages).populateItems();
        languages.getChildAt(3).findViewById(R.id.check).performClick();
        // Cancelling discards the tick, so German must not reach the saved set.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(prefs.getStringSet("com.sydavel.android.preferences.content.languages", null).contains("german"));
        settings.findPreference("com.sydavel.android.preferences.content.languages").performClick();
        // Opening the preference again shows a new dialog, so the dialog and its list are fetched
        // afresh.
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        languages = dialog.findViewById(R.id.listView);
        shadowOf(languages).populateItems();
        languages.getChildAt(0).findViewById(R.id.check).performClick();
        languages.getChildAt(2).findViewById(R.id.check).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking these two preferences toggles the parental and alphabet settings; idling lets
        // the changes settle before the fetch.
        settings.findPreference("com.sydavel.android.preferences.content.parental").performClick();
        settings.findPreference("com.sydavel.android.preferences.content.alphabet").performClick();
        idle();

        // movies: no German, no parental channel, by name
        CategoryViewModel movies = new CategoryViewModel(app);
        Resource<ArrayList<HashMap<String, String>>> before = movies.liveData.getValue();
        movies.loadCategory(2);
        // The same wait as FetchTasksTest.await: until a new Resource object is posted, at most
        // 1000 × 10 ms.
        for (int i = 0; i < 1000 && movies.liveData.getValue() == before; i++) {
            Thread.sleep(10);
            idle();
        }
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> item : movies.liveData.getValue().data) {
            names.add(item.get("name"));
        }
        // Category 2 under the new settings must list exactly these two names, in name order.
        assertEquals(Arrays.asList("Cine Noir", "Classic Cinema"), names);
    }

    @Test
    public void aboutShowsTheVersionAndItsPages() throws Exception {
        AboutActivity about = fromDrawer(R.id.nav_about, AboutActivity.class);
        ListView list = about.findViewById(R.id.about_listView);
        shadowOf(list).populateItems();
        // Row 0 of the about list shows the version name as its summary.
        assertEquals("2.14.12", ((TextView) list.getChildAt(0).findViewById(R.id.about_summary)).getText().toString());

        String[] pages = {"changelog", "opensource", "eula"};
        // Rows 2 to 4 map to pages[position - 2]. For example, row 3 opens "opensource.html".
        for (int position = 2; position <= 4; position++) {
            DialogFragment dialog = clickRow(about, position, AboutDialogFragment.class);
            ShadowWebView page = shadowOf((WebView) dialog.getDialog().findViewById(R.id.dialog_webview));
            assertEquals("file:///android_asset/html/" + pages[position - 2] + ".html", page.getLastLoadedUrl());
            // The loaded URL must point at a real asset containing a body tag.
            assertTrue(asset(page.getLastLoadedUrl()).contains("<body"));
            // Dismissing and idling removes the dialog, so the next row's lookup by the same tag
            // finds its own dialog.
            dialog.dismiss();
            idle();
        }
    }

    @Test
    public void aboutUpdateRowChecksAndOpensTheUpdateScreen() throws Exception {
        AboutActivity about = fromDrawer(R.id.nav_about, AboutActivity.class);
        // Set after fromDrawer has waited out the launch's check, so only the check started from
        // the about row sees this version.
        StubServer.setVersion(21412799, "2.14.99");

        // Row 1 shows an UpdateDialogFragment and starts a check. The test waits for it on the
        // downloader's static task and then runs the posted results.
        assertNotNull(clickRow(about, 1, UpdateDialogFragment.class));
        UpdateDownloader._instance.get(30, TimeUnit.SECONDS);
        idle();

        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2.14.99", started.getStringExtra("versionName"));
    }

    @Test
    public void helpOpensAndScrollsToTheOnlyAvailablePartByItsAction() throws Exception {
        HelpActivity help = fromDrawer(R.id.nav_help, HelpActivity.class);
        assertEquals("file:///android_asset/html/help.html",
                shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());

        // Opened with the scroll action; the help asset must contain the element with that id.
        Intent intent = new Intent(app, HelpActivity.class).setAction("com.sydavel.help.SCROLL_TO_ONLY_AVAILABLE");
        WebView web = Robolectric.buildActivity(HelpActivity.class, intent).setup().get().findViewById(R.id.webView1);
        ShadowWebView page = shadowOf(web);
        assertTrue(asset(page.getLastLoadedUrl()).contains("id=\"only-available\""));
        // Calling onPageFinished by hand makes the page's client load a javascript: URL that
        // scrolls to that element.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        assertEquals("javascript:document.getElementById('only-available').scrollIntoView();", page.getLastLoadedUrl());
    }

    @Test
    public void planAcceptTurnsAdsOffAndDeclineKeepsThem() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        PlanActivity plan = fromDrawer(R.id.navigation_thankyou, PlanActivity.class);
        plan.findViewById(R.id.button_idle_resources).performClick();
        // Confirming the idle-resources choice must store ads as off, disable AdManager and finish
        // the plan screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("com.sydavel.android.preferences.ads", true));
        assertFalse(AdManager.getInstance().adsEnabled);
        assertTrue(plan.isFinishing());

        // A second plan screen opened directly; its ads button turns ads back on and also
        // finishes.
        plan = Robolectric.setupActivity(PlanActivity.class);
        plan.findViewById(R.id.button_ads).performClick();
        assertTrue(AdManager.getInstance().adsEnabled);
        assertTrue(plan.isFinishing());
    }

    @Test
    public void premiumOpensWithItsFeaturesAndStaysUnpaid() {
        PremiumActivity premium = Robolectric.setupActivity(PremiumActivity.class);
        idle();
        assertEquals(app.getString(R.string.premium_title), premium.getSupportActionBar().getTitle().toString());
        // The feature list holds one row per entry of premium_titles.
        assertEquals(app.getResources().getStringArray(R.array.premium_titles).length,
                ((ListView) premium.findViewById(R.id.list_view)).getAdapter().getCount());

        // no stored billing record: no price, and the purchase button is left as it was
        Button purchase = premium.findViewById(R.id.purchase_button);
        CharSequence label = purchase.getText();
        // With a null price the screen shows the no-price toast and leaves the purchase button's
        // label as it was.
        premium.showPrice(null);
        assertEquals(app.getString(R.string.premium_no_price), ShadowToast.getTextOfLatestToast());
        assertEquals(label, purchase.getText());
    }
}
