/*
 * Turns the string-valued hardware decoding preference into an on/off pair of boxes and writes it
 * back as "1" or "0" when the fragment pauses. onCreateView parses the stored mode and checks
 * accept when it counts as enabled. The wrapper click listener swaps the two boxes, and onPause
 * saves from the accept box alone.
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sydavel.android.R;

public class HardwareDecodingFragment extends Fragment
{
    public static final String TAG = HardwareDecodingFragment.class.getName();
    public SharedPreferences preferences;
    public CheckedTextView acceptBox;
    public CheckedTextView declineBox;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tv_settings_hw_layout, container, false);
        this.acceptBox = view.findViewById(R.id.settings_accept);
        this.declineBox = view.findViewById(R.id.settings_decline);
        View acceptBoxWrapper = view.findViewById(R.id.settings_accept_wrapper);
        View declineBoxWrapper = view.findViewById(R.id.settings_decline_wrapper);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // hardware decoding counts as enabled for any stored mode above 0
        int hardwareAccelerationMode =
                Integer.parseInt(this.preferences.getString("com.sydavel.android.preferences.player.hardware.decoding", "1"));
        // Example: a stored "2" parses to 2, accept is checked, and onPause then saves "1", so any
        // mode above 1 becomes "1" after the first pause.
        boolean hardwareAccelerationEnabled = (hardwareAccelerationMode > 0);
        this.acceptBox.setChecked(hardwareAccelerationEnabled);
        this.declineBox.setChecked(!hardwareAccelerationEnabled);
        acceptBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        declineBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        acceptBoxWrapper.requestFocus();
        acceptBoxWrapper.setOnClickListener(this.clickListener);
        declineBoxWrapper.setOnClickListener(this.clickListener);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences.Editor editor = this.preferences.edit();
        // Only accept is read; the listener keeps decline as its opposite, so an unchecked accept
        // saves "0".
        editor.putString("com.sydavel.android.preferences.player.hardware.decoding", this.acceptBox.isChecked() ? "1" : "0");
        editor.apply();
    }

    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            boolean checked;
            switch (view.getId())
            {
                // Each wrapper click swaps both boxes. Clicking accept while it is already checked
                // unchecks it and checks decline, so either wrapper flips the setting.
                case R.id.settings_accept_wrapper:
                    checked = acceptBox.isChecked();
                    acceptBox.setChecked(!checked);
                    declineBox.setChecked(checked);
                    break;
                case R.id.settings_decline_wrapper:
                    checked = declineBox.isChecked();
                    declineBox.setChecked(!checked);
                    acceptBox.setChecked(checked);
                    break;
                default:
                    break;
            }
        }
    };
}
