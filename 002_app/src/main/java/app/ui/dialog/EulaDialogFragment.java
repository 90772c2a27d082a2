/*
 * Shows the bundled licence agreement in a dialog and reports which button was pressed. onAttach
 * stores the attached context as the listener before onCreateDialog builds the dialog, and each
 * button then calls its matching listener method.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydavel.android.R;

/**
 * Shows the license agreement (asset html/eula.html); its buttons hand the answer to the host,
 * which must be an EulaListener.
 */
public class EulaDialogFragment extends DialogFragment {

    public interface EulaListener {
        void onAccept();

        void onDecline();
    }

    /**
     * Set in onAttach, which runs before onCreateDialog, so the button handlers read it without a
     * null check.
     */
    public EulaListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement EulaListener fails here with a ClassCastException while
        // attaching.
        listener = (EulaListener) context;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = requireActivity().getLayoutInflater().inflate(R.layout.dialog_webview, null);
        // The page loads into the WebView found inside the inflated layout, whose root becomes the
        // dialog's content.
        WebView webView = content.findViewById(R.id.dialog_webview);
        webView.loadUrl("file:///android_asset/html/eula.html");
        return new AlertDialog.Builder(requireActivity())
                .setView(content)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog dismisses itself after either button. Cancelling the dialog,
                        // such as with back, calls neither method.
                        listener.onAccept();
                    }
                })
                .setNegativeButton(R.string.button_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDecline();
                    }
                })
                .create();
    }
}
