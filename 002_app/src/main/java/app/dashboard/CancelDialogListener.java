/*
 * Dialog button handler that only cancels the dialog it belongs to; the settings fragment passed
 * to the constructor is ignored.
 */
package app.dashboard;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(SettingsFragment settingsFragment) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
