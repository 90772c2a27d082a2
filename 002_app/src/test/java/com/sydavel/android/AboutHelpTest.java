package com.sydavel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ui.dialog.AboutDialogFragment;
import app.ui.dialog.UpdateDialogFragment;
import app.update.UpdateDownloader;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

/** The about screen (version, its pages, the manual update check) and the help page. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    @After
    public void tearDown() {
        StubServer.reset();
    }

    private static DialogFragment clickRow(AboutActivity about, int position, Class<?> dialog) {
        ListView list = about.findViewById(R.id.about_listView);
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) about.getSupportFragmentManager().findFragmentByTag(dialog.getName());
    }

    private static String asset(String url) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring("file:///android_asset/".length()))) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void aboutShowsTheVersionAndItsPages() throws Exception {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        ListView list = about.findViewById(R.id.about_listView);
        shadowOf(list).populateItems();
        assertEquals("2.14.12", ((TextView) list.getChildAt(0).findViewById(R.id.about_summary)).getText().toString());

        String[] pages = {"changelog", "opensource", "eula"};
        for (int position = 2; position <= 4; position++) {
            DialogFragment dialog = clickRow(about, position, AboutDialogFragment.class);
            ShadowWebView page = shadowOf((WebView) dialog.getDialog().findViewById(R.id.dialog_webview));
            assertEquals("file:///android_asset/html/" + pages[position - 2] + ".html", page.getLastLoadedUrl());
            assertTrue(asset(page.getLastLoadedUrl()).contains("<body"));
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aboutUpdateRowChecksAndOpensTheUpdateScreen() throws Exception {
        StubServer.start();
        StubServer.setVersion(21412799, "2.14.99");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);

        assertNotNull(clickRow(about, 1, UpdateDialogFragment.class));
        UpdateDownloader._instance.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2.14.99", started.getStringExtra("versionName"));
    }

    @Test
    public void helpScrollsToTheOnlyAvailablePartByItsAction() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .setAction("com.sydavel.help.SCROLL_TO_ONLY_AVAILABLE");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView web = help.findViewById(R.id.webView1);
        ShadowWebView page = shadowOf(web);
        assertEquals("file:///android_asset/html/help.html", page.getLastLoadedUrl());
        assertTrue(asset(page.getLastLoadedUrl()).contains("id=\"only-available\""));

        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        assertEquals("javascript:document.getElementById('only-available').scrollIntoView();", page.getLastLoadedUrl());
    }
}
