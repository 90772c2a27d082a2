/*
 * Offers three display options that exclude each other and stores the choice as a string
 * preference: "0" for the automatic box, "1" for accept and "2" for decline. onCreateView reads
 * the string and checks one box. The wrapper click listener moves the single check among the three
 * boxes, and onPause turns whichever box is checked back into its string. Nothing is saved on
 * click, so a change persists only once the fragment pauses.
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

public class DisplayFragment extends Fragment
{
    public static final String TAG = DisplayFragment.class.getName();
    public SharedPreferences preferences;
    public CheckedTextView automaticBox;
    public CheckedTextView acceptBox;
    public CheckedTextView declineBox;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tv_settings_ui, container, false);
        this.automaticBox = view.findViewById(R.id.settings_automatic);
        this.acceptBox = view.findViewById(R.id.settings_accept);
        this.declineBox = view.findViewById(R.id.settings_decline);
        View automaticBoxWrapper = view.findViewById(R.id.settings_automatic_wrapper);
        View acceptBoxWrapper = view.findViewById(R.id.settings_accept_wrapper);
        View declineBoxWrapper = view.findViewById(R.id.settings_decline_wrapper);
        // getActivity supplies the context here; the view is built while the fragment is attached.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing key gives "0". Any other unknown value, such as "5", also lands in the default
        // branch and shows automatic, and if nothing is clicked onPause then writes "0" over it.
        String pref = this.preferences.getString("com.sydavel.android.preferences.display", "0");
        switch (pref)
        {
            case "1":
                this.automaticBox.setChecked(false);
                this.acceptBox.setChecked(true);
                this.declineBox.setChecked(false);
                break;
            case "2":
                this.automaticBox.setChecked(false);
                this.acceptBox.setChecked(false);
                this.declineBox.setChecked(true);
                break;
            default:
                this.automaticBox.setChecked(true);
                this.acceptBox.setChecked(false);
                this.declineBox.setChecked(false);
                break;
        }
        automaticBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        acceptBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        declineBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        // Initial focus goes to the accept wrapper, option "1", even when another option is the
        // checked one.
        acceptBoxWrapper.requestFocus();
        // Only the wrappers are registered, which is why the listener's cases name wrapper ids
        // only.
        automaticBoxWrapper.setOnClickListener(this.clickListener);
        acceptBoxWrapper.setOnClickListener(this.clickListener);
        declineBoxWrapper.setOnClickListener(this.clickListener);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences.Editor editor = this.preferences.edit();
        // Checked in the order accept, decline, automatic. Load and clicks always leave exactly
        // one box checked, so exactly one branch writes. If none were checked, apply would commit
        // an empty edit and keep the stored value.
        if (this.acceptBox.isChecked())
        {
            editor.putString("com.sydavel.android.preferences.display", "1");
        }
        else if (this.declineBox.isChecked())
        {
            editor.putString("com.sydavel.android.preferences.display", "2");
        }
        else if (this.automaticBox.isChecked())
        {
            editor.putString("com.sydavel.android.preferences.display", "0");
        }
        editor.apply();
    }

    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                // Clicking an option checks it and unchecks the other two.
                case R.id.settings_automatic_wrapper:
                    automaticBox.setChecked(true);
                    acceptBox.setChecked(false);
                    declineBox.setChecked(false);
                    break;
                case R.id.settings_accept_wrapper:
                    acceptBox.setChecked(true);
                    automaticBox.setChecked(false);
                    declineBox.setChecked(false);
                    break;
                case R.id.settings_decline_wrapper:
                    declineBox.setChecked(true);
                    acceptBox.setChecked(false);
                    automaticBox.setChecked(false);
                    break;
                default:
                    // A click from any other view changes no box.
                    break;
            }
        }
    };
}
