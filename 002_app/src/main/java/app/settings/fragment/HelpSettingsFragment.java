/*
 * Shows the bundled help page in a WebView, with three buttons that jump to sections of it.
 * onCreateView loads the page once and enables JavaScript. The click listener then loads
 * javascript: URLs that scroll the element with a matching id into view.
 */
package app.settings.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sydavel.android.App;
import com.sydavel.android.R;

public class HelpSettingsFragment extends Fragment {

    public WebView helpWebView;

    /**
     * Each button runs a script inside the loaded page rather than loading a new page, so it needs
     * JavaScript enabled and help.html to contain elements with these ids.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settings_help_general:
                    // Scrolls the element with id 'general' into view within the current page.
                    helpWebView.loadUrl("javascript:document.getElementById('general').scrollIntoView();");
                    break;
                case R.id.settings_help_troubleshooting:
                    helpWebView.loadUrl("javascript:document.getElementById('troubleshooting').scrollIntoView();");
                    break;
                case R.id.settings_help_permissions:
                    helpWebView.loadUrl("javascript:document.getElementById('permissions').scrollIntoView();");
                    break;
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tv_settings_help_layout, container, false);
        AppCompatButton buttonGeneral = root.findViewById(R.id.settings_help_general);
        AppCompatButton buttonTroubleshooting = root.findViewById(R.id.settings_help_troubleshooting);
        AppCompatButton buttonPermission = root.findViewById(R.id.settings_help_permissions);

        helpWebView = root.findViewById(R.id.settings_webview);
        helpWebView.setInitialScale(140);
        helpWebView.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.window_fragment_background));

        // The page is loaded once here; the buttons only scroll within it.
        helpWebView.loadUrl("file:///android_asset/html/help.html");

        // Focus goes to the WebView so the D-pad scrolls the help text first.
        helpWebView.requestFocus();
        // Required for the javascript: URLs in the click listener to run.
        helpWebView.getSettings().setJavaScriptEnabled(true);

        buttonGeneral.setBackgroundResource(R.drawable.tv_checked_background_selector);
        buttonTroubleshooting.setBackgroundResource(R.drawable.tv_checked_background_selector);
        buttonPermission.setBackgroundResource(R.drawable.tv_checked_background_selector);

        buttonGeneral.setOnClickListener(clickListener);
        buttonTroubleshooting.setOnClickListener(clickListener);
        buttonPermission.setOnClickListener(clickListener);
        return root;
    }
}
