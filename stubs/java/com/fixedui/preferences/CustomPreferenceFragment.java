/* Stand-in for the fixedui preference library (not served): the platform's PreferenceFragment as it is. */
package com.fixedui.preferences;

import android.preference.PreferenceFragment;

public class CustomPreferenceFragment extends PreferenceFragment {
}
