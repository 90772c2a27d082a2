/*
 * Asks the user to confirm quitting with two buttons, both handled by one listener that finishes
 * the host activity. Accept sets result code 100 before finishing, and decline finishes without
 * setting a result.
 */
package app.settings.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.sydavel.android.R;

public class QuitFragment extends Fragment
{
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tv_settings_quit_layout, container, false);
        AppCompatButton accept = view.findViewById(R.id.settings_accept);
        AppCompatButton decline = view.findViewById(R.id.settings_decline);
        accept.setOnClickListener(this.clickListener);
        decline.setOnClickListener(this.clickListener);
        return view;
    }

    public View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // getActivity returns null once the fragment is detached, and both branches then do
            // nothing.
            Activity activity = QuitFragment.this.getActivity();
            switch (view.getId())
            {
                case R.id.settings_accept:
                    if (activity != null)
                    {
                        // result code 100 tells the caller that quitting was confirmed
                        activity.setResult(100);
                        // The result is set before finish so that the code is delivered with it.
                        activity.finish();
                    }
                    break;
                case R.id.settings_decline:
                    if (activity != null)
                    {
                        // No setResult call here, so the caller gets whatever result the activity
                        // already holds.
                        activity.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
