package com.sydavel.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The update check interval in minutes (R.xml.preference_update), stored as an int under the
 * preference's key.
 */
public class NumberPickerPreference extends Preference {

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        persistInt(value);
    }
}
