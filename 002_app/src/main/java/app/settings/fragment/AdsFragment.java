/*
 * Shows a two-option ad setting: it reads a boolean preference that defaults to true and checks
 * one of two boxes, then writes the choice back as soon as an option is clicked. onAttach caches
 * the host activity. onCreateView uses it for the preferences lookup and for an AdConsentHelper
 * built with each view, and onDetach clears it. Clicks on a box or on its wrapper all go through
 * one shared listener, which calls the consent helper before storing the choice.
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
import androidx.fragment.app.FragmentActivity;

import app.ads.AdConsentHelper;

import com.sydavel.android.R;

public class AdsFragment extends Fragment
{
    public SharedPreferences preferences;
    public AdConsentHelper consentManager;
    public CheckedTextView acceptBox;
    public CheckedTextView declineBox;
    /**
     * Set only when the host context is a FragmentActivity; it is null before onAttach and after
     * onDetach.
     */
    public FragmentActivity activity;

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // A host that isn't a FragmentActivity leaves activity null for everything that follows.
        if(context instanceof FragmentActivity)
        {
            this.activity = (FragmentActivity) context;
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tv_settings_peer_layout, container, false);
        this.acceptBox = view.findViewById(R.id.settings_accept);
        this.declineBox = view.findViewById(R.id.settings_decline);
        View acceptBoxWrapper = view.findViewById(R.id.settings_accept_wrapper);
        View declineBoxWrapper = view.findViewById(R.id.settings_decline_wrapper);
        // Relies on the activity cached in onAttach, which the Fragment lifecycle runs before
        // onCreateView.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
        boolean accept = this.preferences.getBoolean("com.sydavel.android.preferences.ads", true);
        this.acceptBox.setChecked(accept);
        this.declineBox.setChecked(!accept);
        acceptBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        declineBoxWrapper.setBackgroundResource(R.drawable.tv_checked_background_selector);
        acceptBoxWrapper.requestFocus();
        // Both the wrapper and the box itself get the listener, so a click on either reaches the
        // same pair of cases in the switch.
        acceptBoxWrapper.setOnClickListener(this.clickListener);
        this.acceptBox.setOnClickListener(this.clickListener);
        declineBoxWrapper.setOnClickListener(this.clickListener);
        this.declineBox.setOnClickListener(this.clickListener);
        // A new helper is built each time the view is created, replacing any earlier one.
        this.consentManager = new AdConsentHelper(this.activity, false);
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.activity = null;
    }

    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The editor is opened before the switch, but an unknown id returns in the default
            // branch without putting or applying anything.
            SharedPreferences.Editor editor = preferences.edit();
            boolean accept;
            switch (view.getId())
            {
                case R.id.settings_accept_wrapper:
                case R.id.settings_accept:
                    acceptBox.setChecked(true);
                    declineBox.setChecked(false);
                    consentManager.optOut(activity);
                    accept = true;
                    break;
                case R.id.settings_decline_wrapper:
                case R.id.settings_decline:
                    declineBox.setChecked(true);
                    acceptBox.setChecked(false);
                    consentManager.show(activity);
                    accept = false;
                    break;
                default:
                    return;
            }
            // The stored value follows the option clicked, as the boxes now do.
            editor.putBoolean("com.sydavel.android.preferences.ads", accept);
            // apply writes in the background, so the choice is saved at click time without
            // blocking the UI thread; no later lifecycle step saves it again.
            editor.apply();
        }
    };
}
