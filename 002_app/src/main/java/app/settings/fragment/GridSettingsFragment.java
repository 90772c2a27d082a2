/*
 * Edits the grid-view boolean preference through two mutually exclusive check boxes. onCreateView
 * reads the stored value into both boxes, the click listener toggles the pair, and onPause saves
 * the accept box's state. The stored value is read only in onCreateView and written only in
 * onPause.
 */
package app.settings.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.sydavel.android.App;
import com.sydavel.android.R;

public class GridSettingsFragment extends Fragment {

    public CheckedTextView acceptBox, declineBox;
    public SharedPreferences prefs;

    /**
     * Clicking a wrapper flips its own box and gives the other box that box's old value; with
     * decline checked, clicking decline leaves accept checked.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean value;
            switch (v.getId()) {
                case R.id.settings_accept_wrapper:
                    value = acceptBox.isChecked();
                    acceptBox.setChecked(!value);
                    declineBox.setChecked(value);
                    break;
                case R.id.settings_decline_wrapper:
                    value = declineBox.isChecked();
                    declineBox.setChecked(!value);
                    acceptBox.setChecked(value);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tv_settings_grid_layout, container, false);
        acceptBox = root.findViewById(R.id.settings_accept);
        declineBox = root.findViewById(R.id.settings_decline);
        View accept = root.findViewById(R.id.settings_accept_wrapper);
        View decline = root.findViewById(R.id.settings_decline_wrapper);

        prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        // Defaults to false, so decline starts checked when nothing is stored.
        boolean grid = prefs.getBoolean("com.sydavel.android.preferences.grid.view", false);

        acceptBox.setChecked(grid);
        declineBox.setChecked(!grid);

        accept.setBackgroundResource(R.drawable.tv_checked_background_selector);
        decline.setBackgroundResource(R.drawable.tv_checked_background_selector);

        // Gives the accept row initial D-pad focus.
        accept.requestFocus();

        accept.setOnClickListener(clickListener);
        decline.setOnClickListener(clickListener);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();
        // Only acceptBox is stored; declineBox is always its opposite.
        editor.putBoolean("com.sydavel.android.preferences.grid.view", acceptBox.isChecked());
        editor.apply();
    }
}
