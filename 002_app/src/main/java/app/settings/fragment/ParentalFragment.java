/*
 * Shows a yes/no choice for the parental content preference, a boolean that defaults to false, so
 * decline starts checked when nothing is stored. onCreateView sets the two boxes opposite each
 * other and the wrapper click listener swaps them. onPause stores the accept box's state, so a
 * change persists only once the fragment pauses.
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

public class ParentalFragment extends Fragment
{
    public static final String TAG = ParentalFragment.class.getName();
    public SharedPreferences preferences;
    public CheckedTextView acceptBox;
    public CheckedTextView declineBox;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tv_settings_parental_layout, container, false);
        this.acceptBox = view.findViewById(R.id.settings_accept);
        this.declineBox = view.findViewById(R.id.settings_decline);
        View acceptBoxWrapper = view.findViewById(R.id.settings_accept_wrapper);
        View declineBoxWrapper = view.findViewById(R.id.settings_decline_wrapper);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean select = this.preferences.getBoolean("com.sydavel.android.preferences.content.parental", false);
        this.acceptBox.setChecked(select);
        this.declineBox.setChecked(!select);
        acceptBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        declineBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        // Focus starts on the accept wrapper whichever box is checked.
        acceptBoxWrapper.requestFocus();
        // Listeners go on the wrappers only, which matches the wrapper ids in the listener's
        // switch.
        acceptBoxWrapper.setOnClickListener(this.clickListener);
        declineBoxWrapper.setOnClickListener(this.clickListener);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences.Editor editor = this.preferences.edit();
        // Only accept is read; the listener keeps decline as its opposite.
        editor.putBoolean("com.sydavel.android.preferences.content.parental", this.acceptBox.isChecked());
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
                // Either wrapper swaps both boxes: with accept checked, clicking accept turns
                // accept/decline from true/false into false/true.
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
