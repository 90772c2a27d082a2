/*
 * Shows a TV "about" page with a panel giving the app version and an update-check button, plus
 * buttons that swap that panel for a WebView of bundled HTML pages. onCreateView inflates the
 * layout, keeps the check button, progress bar, panel and WebView in fields, and wires all five
 * buttons to one shared click listener that branches on view id. The check button starts an
 * UpdateDownloader task whose listener drives the bar and the button label. When the result is 1,
 * the listener opens an update activity chosen by whether the device is a TV. onDestroy nulls the
 * button and bar fields, and every listener callback null-checks them before use.
 */
package app.settings.fragment;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.update.UpdateDownloader;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.tv.UpdateActivity;
import com.sydavel.views.CustomProgressBar;

import java.util.Locale;

public class AboutSettingsFragment extends Fragment {

    public AppCompatButton checkButton;
    public CustomProgressBar progressBar;

    public View settingsView;

    public WebView webView;

    /**
     * Receives the update task's callbacks; progressBar and checkButton are null-checked each time
     * because onDestroy sets them to null.
     */
    public UpdateDownloader.UpdateListener updateListener = new UpdateDownloader.UpdateListener() {

        @Override
        public void onProgress(int progress) {
            // The first progress report leaves indeterminate mode so the bar shows the given
            // value.
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            }
        }

        @Override
        public void onStart() {
            if (progressBar != null)
                progressBar.setIndeterminate(true);
            // Removing the click listener while checking means a second press cannot start another
            // task; onUpdateResult puts it back.
            if (checkButton != null) {
                checkButton.setText(R.string.update_dialog_checking);
                checkButton.setOnClickListener(null);
            }
        }

        @Override
        public void onUpdateResult(int result, String versionName, String versionChangelog) {
            // Only result 1 opens the update screen; any other result just resets the bar and
            // button below.
            if (result == 1) {
                final Intent intent;

                Context context = getContext();
                // A detached fragment has no context; returning here also skips the button reset
                // that follows.
                if (context == null) return;

                UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                // The TV screen is used if the UI mode is television or App.isTv() is true; a
                // phone in normal mode with isTv false gets the other UpdateActivity.
                if ((uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) || App.isTv())
                    intent = new Intent(context, UpdateActivity.class);
                else
                    intent = new Intent(context, com.sydavel.android.UpdateActivity.class);

                // The update activity reads these two extras by these exact keys.
                intent.putExtra("versionName", versionName);
                intent.putExtra("versionChangelog", versionChangelog);
                startActivity(intent);
            }
            if (progressBar != null) progressBar.setIndeterminate(false);
            if (checkButton != null) {
                checkButton.setText(R.string.update_check);
                // Re-attaching the shared listener lets the button start another check.
                checkButton.setOnClickListener(clickListener);
            }
        }
    };

    /**
     * Serves all five buttons by view id: the three page buttons show the WebView and hide the
     * panel, and the about button reverses that.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settings_about_sydavel:
                    webView.setVisibility(View.GONE);
                    settingsView.setVisibility(View.VISIBLE);
                    break;
                case R.id.settings_about_changelog:
                    webView.setVisibility(View.VISIBLE);
                    settingsView.setVisibility(View.GONE);
                    webView.loadUrl("file:///android_asset/html/changelog.html");
                    break;
                case R.id.settings_about_opensource:
                    webView.setVisibility(View.VISIBLE);
                    settingsView.setVisibility(View.GONE);
                    webView.loadUrl("file:///android_asset/html/opensource.html");
                    break;
                case R.id.settings_about_eula:
                    webView.setVisibility(View.VISIBLE);
                    settingsView.setVisibility(View.GONE);
                    webView.loadUrl("file:///android_asset/html/eula.html");
                    break;
                case R.id.settings_button:
                    // startUpdate may return null, so only a non-null task is executed, with an
                    // empty parameter array.
                    final AsyncTask task = UpdateDownloader.startUpdate(updateListener, true);
                    if (task != null) task.execute(new Void[0]);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View root = inflater.inflate(R.layout.tv_settings_about_layout, container, false);

        AppCompatButton aboutSydavel = root.findViewById(R.id.settings_about_sydavel);
        AppCompatButton aboutChangelog = root.findViewById(R.id.settings_about_changelog);
        AppCompatButton aboutOpenSource = root.findViewById(R.id.settings_about_opensource);
        AppCompatButton aboutEULA = root.findViewById(R.id.settings_about_eula);

        String pattern;
        String versionName;

        checkButton = root.findViewById(R.id.settings_button);
        progressBar = root.findViewById(R.id.settings_progressbar);
        // Gives the check button initial D-pad focus.
        checkButton.requestFocus();

        settingsView = root.findViewById(R.id.settings_view);

        TextView settingsTextview = root.findViewById(R.id.settings_textview);
        pattern = getString(R.string.update_service_version);
        versionName = App.getVersionLabel(false);
        // Locale.US fixes how the format is applied regardless of the device locale.
        settingsTextview.setText(String.format(Locale.US, pattern, versionName));

        webView = root.findViewById(R.id.settings_webview);
        // Sets the initial zoom of the loaded pages to 140 percent.
        webView.setInitialScale(140);
        // Matches the WebView background to the fragment window colour.
        webView.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.window_fragment_background));

        aboutSydavel.setBackgroundResource(R.drawable.tv_checked_background_selector);
        aboutChangelog.setBackgroundResource(R.drawable.tv_checked_background_selector);
        aboutOpenSource.setBackgroundResource(R.drawable.tv_checked_background_selector);
        aboutEULA.setBackgroundResource(R.drawable.tv_checked_background_selector);

        aboutSydavel.setOnClickListener(clickListener);
        aboutChangelog.setOnClickListener(clickListener);
        aboutOpenSource.setOnClickListener(clickListener);
        aboutEULA.setOnClickListener(clickListener);
        checkButton.setOnClickListener(clickListener);
        return root;
    }

    @Override
    public void onDestroy() {
        // Dropping these references leaves later update callbacks with null fields, which they
        // skip.
        super.onDestroy();
        if (checkButton != null) {
            checkButton.setOnClickListener(null);
            checkButton = null;
        }
        if (progressBar != null)
            progressBar = null;
    }
}
