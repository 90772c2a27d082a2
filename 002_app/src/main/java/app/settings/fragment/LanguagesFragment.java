/*
 * Lets the user toggle any number of content languages in a list and stores the chosen codes as a
 * string set. Display names come from one resource array and codes from another, paired by
 * position. Both arrays must therefore list the same entries in the same order. The item click
 * listener updates selectedLanguages, the adapter reads the same set to draw each row's check, and
 * onPause writes the set back.
 */
package app.settings.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sydavel.android.R;

import java.util.HashSet;
import java.util.Set;

public class LanguagesFragment extends Fragment
{
    public SharedPreferences preferences;
    public Set<String> selectedLanguages;
    public String[] languageCodes;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, before onCreateView, because both the click listener and the adapter
        // index into it by row position.
        this.languageCodes = getResources().getStringArray(R.array.languages_regex);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tv_settings_languages_layout, container, false);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Copied into a new HashSet so later adds and removes change only this fragment's set, not
        // the instance returned by getStringSet; an absent key gives an empty selection.
        this.selectedLanguages = new HashSet<>(
                this.preferences.getStringSet("com.sydavel.android.preferences.content.languages", new HashSet<String>()));
        ListView listView = view.findViewById(R.id.settings_listview);
        String[] languages = getResources().getStringArray(R.array.languages);
        listView.setAdapter(new LanguageAdapter(getActivity(), languages));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The row's own CheckedTextView is toggled directly; a row without R.id.title is
                // ignored and the set stays unchanged.
                CheckedTextView task = view.findViewById(R.id.title);
                if (task != null)
                {
                    boolean checked = task.isChecked();
                    task.setChecked(!checked);
                    if (!checked)
                    {
                        // Position i selects the code at the same index, e.g. clicking the third
                        // name adds languageCodes[2]; because this is a Set, adding a code already
                        // present changes nothing.
                        selectedLanguages.add(languageCodes[i]);
                    }
                    else
                    {
                        selectedLanguages.remove(languageCodes[i]);
                    }
                }
            }
        });
        listView.setSelector(R.drawable.tv_checked_background_selector);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences.Editor editor = this.preferences.edit();
        // Changes made since the view was built reach preferences only here.
        editor.putStringSet("com.sydavel.android.preferences.content.languages", this.selectedLanguages);
        editor.apply();
    }

    /**
     * Being an inner class, it reads the fragment's selectedLanguages and languageCodes directly.
     */
    public class LanguageAdapter extends ArrayAdapter<String>
    {

        public LanguageAdapter(Context context, String[] items)
        {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the base class's.
            super(context, 0, items);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            String text = getItem(position);
            // Rows are recycled, so on every call the check is reset from selectedLanguages
            // instead of keeping the state of the row's previous item.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.tv_languages_list_row, parent, false);
            }
            CheckedTextView checkedView = convertView.findViewById(R.id.title);
            checkedView.setChecked(selectedLanguages.contains(languageCodes[position]));
            checkedView.setText(text);
            return convertView;
        }
    }
}
