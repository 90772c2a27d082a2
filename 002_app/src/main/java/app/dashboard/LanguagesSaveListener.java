/*
 * Dialog button handler that saves the language selection held by the settings fragment. On click
 * it writes that fragment's languages set as a string set into the fragment's shared preferences,
 * under the content languages key, using an asynchronous apply.
 */
package app.dashboard;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public class LanguagesSaveListener implements DialogInterface.OnClickListener {
    public final SettingsFragment settingsFragment;

    public LanguagesSaveListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        SharedPreferences.Editor editor = settingsFragment
                .getPreferenceManager()
                .getSharedPreferences()
                .edit()
        ;
        editor.putStringSet("com.sydavel.android.preferences.content.languages", settingsFragment.languages).apply();
    }
}
