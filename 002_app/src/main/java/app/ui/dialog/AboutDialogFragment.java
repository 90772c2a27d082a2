package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydavel.android.R;

/**
 * Shows the page of an about row, given as ABOUT_POSITION: 2 the changelog, 3 the open-source
 * licences and 4 the licence agreement, each a bundled html asset, under the row's title.
 */
public class AboutDialogFragment extends DialogFragment {
    public static final String[] pages = {"changelog", "opensource", "eula"};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int position = requireArguments().getInt("ABOUT_POSITION");
        final WebView webView = (WebView) requireActivity().getLayoutInflater().inflate(R.layout.dialog_webview, null);
        webView.loadUrl("file:///android_asset/html/" + pages[position - 2] + ".html");

        return new AlertDialog.Builder(requireActivity())
                .setTitle(getResources().getStringArray(R.array.about_title)[position])
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
