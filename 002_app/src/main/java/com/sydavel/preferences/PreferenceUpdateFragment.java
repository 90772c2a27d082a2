/*
 * Builds the update settings screen from XML, sets its action bar title and fills the auto-update
 * interval picker from the stored preferences.
 */
package com.sydavel.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.fixedui.preferences.CustomPreferenceFragment;
import com.sydavel.android.R;

public class PreferenceUpdateFragment extends CustomPreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getActionBar().setTitle(R.string.actionbar_update);
		addPreferencesFromResource(R.xml.preference_update);
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

		NumberPickerPreference mAutoUpdateInterval = (NumberPickerPreference) this.findPreference("prefAutoUpdateInterval");
		// An unset key yields 240; the cast only holds while the XML declares this key as a
		// NumberPickerPreference.
		mAutoUpdateInterval.setValue(prefs.getInt("prefAutoUpdateInterval", 240));
	}
}
