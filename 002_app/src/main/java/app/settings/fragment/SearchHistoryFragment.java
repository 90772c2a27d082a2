/*
 * Controls whether search history is remembered, stored as a boolean that defaults to false, so
 * decline is checked on first use. onCreateView checks one of two opposite boxes from the stored
 * value and the wrapper click listener swaps them. onPause saves the accept box's state, which is
 * the only point where the preference changes.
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

public class SearchHistoryFragment extends Fragment
{
    public static final String TAG = SearchHistoryFragment.class.getName();
    public SharedPreferences preferences;
    public CheckedTextView acceptBox;
    public CheckedTextView declineBox;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tv_settings_history_remember_layout, container, false);
        this.acceptBox = view.findViewById(R.id.settings_accept);
        this.declineBox = view.findViewById(R.id.settings_decline);
        View acceptBoxWrapper = view.findViewById(R.id.settings_accept_wrapper);
        View declineBoxWrapper = view.findViewById(R.id.settings_decline_wrapper);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean select = this.preferences.getBoolean("com.sydavel.android.preferences.search.history", false);
        this.acceptBox.setChecked(select);
        this.declineBox.setChecked(!select);
        acceptBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        declineBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        // Focus goes to the accept wrapper regardless of which box is checked.
        acceptBoxWrapper.requestFocus();
        // The listener is registered only on the wrappers, matching the wrapper ids it switches
        // on.
        acceptBoxWrapper.setOnClickListener(this.clickListener);
        declineBoxWrapper.setOnClickListener(this.clickListener);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences.Editor editor = this.preferences.edit();
        // Decline is never read; the swap in the listener keeps it as accept's opposite.
        editor.putBoolean("com.sydavel.android.preferences.search.history", this.acceptBox.isChecked());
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
                // A click swaps the pair, so clicking an already checked accept unchecks it and
                // checks decline, the same as clicking decline.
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
