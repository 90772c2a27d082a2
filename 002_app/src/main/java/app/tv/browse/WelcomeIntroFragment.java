/*
 * Inflates the welcome intro layout using the framework android.app fragment API and wires its
 * EULA button to show EulaFragment in R.id.fragment_container. The add is skipped when a fragment
 * tagged with EulaFragment's class name already exists, so repeated clicks do not stack copies. No
 * back stack entry is added.
 */
package app.tv.browse;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import com.sydavel.android.R;

public class WelcomeIntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View content = inflater.inflate(R.layout.tv_welcome_intro_layout, container, false);
        AppCompatButton eula = content.findViewById(R.id.welcome_eula);

        eula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment eula = new EulaFragment();
                FragmentManager fm = getFragmentManager();
                // The tag used in this lookup is the same one passed to add below. If the two
                // differ, every click would add another EulaFragment.
                if (fm.findFragmentByTag(EulaFragment.class.getName()) == null) {
                    fm.beginTransaction().add(R.id.fragment_container, eula, EulaFragment.class.getName()).commit();
                }
            }
        });

        return content;
    }
}
