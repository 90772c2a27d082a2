/*
 * Dialog button handler that does nothing on click; its constructor ignores the settings fragment
 * passed in.
 */
package app.dashboard;

import android.content.DialogInterface;

public class NoopDialogListener implements DialogInterface.OnClickListener {
    public NoopDialogListener(SettingsFragment settingsFragment) { }

    @Override
    public void onClick(final DialogInterface dialog, final int which) { }
}
