/*
 * Shows the bundled help page in a WebView under a black toolbar and status bar. When it is
 * started with the scroll action, a custom WebViewClient scrolls the page to one element after it
 * loads and sends market-scheme links to another app. If no app can handle such a link, the client
 * loads a store web page in the WebView instead.
 */
package com.sydavel.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.eldabex.AppUtils;

public class HelpActivity extends AppCompatActivity
{
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_webview);
        // Enables the Up arrow and sets the help title when the theme provides an action bar.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.help);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.black)));

        ActionBar supportActionBar = getSupportActionBar();
        // Drawing the system bar backgrounds and clearing translucent status are both needed for
        // setStatusBarColor to take effect; this runs on Lollipop or later only when an action bar
        // is present.
        if(AppUtils.isLollipopOrLater() && supportActionBar != null)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
        }

        if(getWindow() != null)
            getWindow().setBackgroundDrawableResource(R.color.window_help_background);

        // check intent action
        Intent intent = getIntent();
        String action = intent.getAction();

        WebView wv = (WebView) findViewById(R.id.webView1);
        // Loads the help page from the app's assets folder.
        wv.loadUrl("file:///android_asset/html/help.html");
        wv.getSettings().setJavaScriptEnabled(true);

        // Only this action installs the custom clients; any other launch uses the WebView's
        // default handling of pages and links.
        if(action != null && action.equals("com.sydavel.help.SCROLL_TO_ONLY_AVAILABLE"))
        {
            wv.setWebChromeClient(new WebChromeClient());

            wv.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Runs script in the loaded page, which needs the JavaScript setting enabled
                    // above; it scrolls to the element with id only-available.
                    view.loadUrl("javascript:document.getElementById('only-available').scrollIntoView();");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Returning true keeps the WebView from loading the URL itself; any scheme
                    // other than market returns false and loads normally.
                    String scheme = Uri.parse(url).getScheme();
                    if(scheme != null && scheme.equals("market"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            ((Activity) view.getContext()).startActivity(intent);
                            return true;
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // Google Play app is not installed, open the store link in the web view

                            Uri uri = Uri.parse(url);
                            // Rebuilds a store web address from the market URI, so a URI with host
                            // details and query id=x becomes the store apps path details?id=x.
                            view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }
}
