/*
 * Lets the user pick between two content sorting choices, stored as the alphabet boolean
 * preference; it defaults to false, so decline starts checked. Clicking a wrapper always selects
 * that wrapper's option and calls switchSource on the FavoriteRepository singleton at once. The
 * preference itself is written only in onPause, from the accept box. Between a click and the next
 * pause, the repository and the stored preference can therefore differ.
 */
package app.settings.fragment;

import android.content.Context;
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

import app.library.FavoriteRepository;

import com.sydavel.android.App;
import com.sydavel.android.R;

public class SortingFragment extends Fragment
{
    public static final String TAG = SortingFragment.class.getName();
    public FavoriteRepository sorter;
    public SharedPreferences preferences;
    public CheckedTextView acceptBox;
    public CheckedTextView declineBox;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        Context context = App.appContext;
        // The shared singleton is fetched each time the view is built, and clicks act on it
        // immediately.
        this.sorter = FavoriteRepository.getInstance();
        View view = inflater.inflate(R.layout.tv_settings_sorting_layout, container, false);
        this.acceptBox = view.findViewById(R.id.settings_accept);
        this.declineBox = view.findViewById(R.id.settings_decline);
        View acceptBoxWrapper = view.findViewById(R.id.settings_accept_wrapper);
        View declineBoxWrapper = view.findViewById(R.id.settings_decline_wrapper);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean abc = this.preferences.getBoolean("com.sydavel.android.preferences.content.alphabet", false);
        this.acceptBox.setChecked(abc);
        this.declineBox.setChecked(!abc);
        acceptBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        declineBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        // Initial focus is on the accept wrapper even when decline is the checked option.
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
        // After any click, accept is checked exactly when the last switchSource call got true, so
        // this saves the matching value.
        editor.putBoolean("com.sydavel.android.preferences.content.alphabet", this.acceptBox.isChecked());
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
                case R.id.settings_accept_wrapper:
                    // The argument follows which wrapper was clicked, before the boxes are
                    // set to match it.
                    sorter.switchSource(true);
                    checked = acceptBox.isChecked();
                    // Unlike a swap, clicking the option that is already selected keeps it
                    // selected, yet switchSource still runs again.
                    acceptBox.setChecked(true);
                    declineBox.setChecked(false);
                    break;
                case R.id.settings_decline_wrapper:
                    sorter.switchSource(false);
                    checked = declineBox.isChecked();
                    declineBox.setChecked(true);
                    acceptBox.setChecked(false);
                    break;
                default:
                    // Clicks from other views leave the boxes and the repository unchanged.
                    break;
            }
        }
    };
}
