/*
 * Edits content filters: two on/off pairs, parental control and alphabet, and a multi-select list
 * of languages. onCreate loads the language regex array. onCreateView copies saved preferences
 * into the boxes and into selectedLanguages, and row clicks add or remove the regex at the clicked
 * row's index. LanguageAdapter redraws each row's check from that set, and onPause writes the set
 * and both booleans back. The display array R.array.languages and R.array.languages_regex must
 * stay aligned by index.
 */
package app.settings.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.sydavel.android.R;

import java.util.HashSet;
import java.util.Set;

public class FilterSettingsFragment extends Fragment {

    public SharedPreferences prefs;
    public CheckedTextView parentalBox, parentalOffBox, alphabetBox, alphabetOffBox;
    /**
     * A working copy of the stored regex strings, not display names; it is edited by row clicks
     * and saved in onPause.
     */
    public Set<String> selectedLanguages;
    /**
     * Parallel to R.array.languages: list row i is stored as languageRegexes[i].
     */
    public String[] languageRegexes;
    /**
     * Uses the same flip-and-mirror toggle for both pairs; the _wrapper_wrapper ids belong to the
     * alphabet pair, the plain wrapper ids to parental control.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean value;
            switch (v.getId()) {
                case R.id.settings_accept_wrapper:
                    value = parentalBox.isChecked();
                    parentalBox.setChecked(!value);
                    parentalOffBox.setChecked(value);
                    break;
                case R.id.settings_decline_wrapper:
                    value = parentalOffBox.isChecked();
                    parentalOffBox.setChecked(!value);
                    parentalBox.setChecked(value);
                    break;
                case R.id.settings_accept_wrapper_wrapper:
                    value = alphabetBox.isChecked();
                    alphabetBox.setChecked(!value);
                    alphabetOffBox.setChecked(value);
                    break;
                case R.id.settings_decline_wrapper_wrapper:
                    value = alphabetOffBox.isChecked();
                    alphabetOffBox.setChecked(!value);
                    alphabetBox.setChecked(value);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate so it is ready before the adapter binds any row.
        languageRegexes = getResources().getStringArray(R.array.languages_regex);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tv_settings_filter_layout, container, false);
        final ListView listView;
        View alphabetOn, alphabetOff;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Copied into a new HashSet because SharedPreferences forbids modifying the set returned
        // by getStringSet.
        selectedLanguages = new HashSet<>(prefs
                .getStringSet("com.sydavel.android.preferences.content.languages", new HashSet<String>()));

        listView = root.findViewById(R.id.settings_listview);
        alphabetBox = root.findViewById(R.id.settings_accept_accept);
        alphabetOffBox = root.findViewById(R.id.settings_decline_decline);
        parentalBox = root.findViewById(R.id.settings_accept);
        parentalOffBox = root.findViewById(R.id.settings_decline);
        alphabetOn = root.findViewById(R.id.settings_accept_wrapper_wrapper);
        alphabetOff = root.findViewById(R.id.settings_decline_wrapper_wrapper);
        View parentalOn = root.findViewById(R.id.settings_accept_wrapper);
        View parentalOff = root.findViewById(R.id.settings_decline_wrapper);
        parentalOff.setOnClickListener(clickListener);
        parentalOn.setOnClickListener(clickListener);
        alphabetOff.setOnClickListener(clickListener);
        alphabetOn.setOnClickListener(clickListener);

        final boolean parentalControl = prefs.getBoolean("com.sydavel.android.preferences.content.parental", false);
        final boolean alphabet = prefs.getBoolean("com.sydavel.android.preferences.content.alphabet", false);
        parentalBox.setChecked(parentalControl);
        parentalOffBox.setChecked(!parentalControl);
        alphabetBox.setChecked(alphabet);
        alphabetOffBox.setChecked(!alphabet);

        final String[] languages = getResources().getStringArray(R.array.languages);
        listView.setAdapter(new LanguageAdapter(getActivity(), languages));
        // Several languages can be selected at once.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the row's own check and updates the set; tapping unchecked row 2 checks
                // it and adds languageRegexes[2].
                final CheckedTextView checkedTextView =
                        view.findViewById(R.id.title);
                // Rows without a title view are ignored.
                if (checkedTextView != null) {
                    final boolean isChecked = checkedTextView.isChecked();
                    checkedTextView.setChecked(!isChecked);
                    if (!isChecked)
                        selectedLanguages.add(languageRegexes[position]);
                    else
                        selectedLanguages.remove(languageRegexes[position]);
                }
            }
        });

        parentalOn.setBackgroundResource(R.drawable.tv_checked_background_selector);
        parentalOff.setBackgroundResource(R.drawable.tv_checked_background_selector);
        alphabetOff.setBackgroundResource(R.drawable.tv_checked_background_selector);
        alphabetOn.setBackgroundResource(R.drawable.tv_checked_background_selector);
        listView.setSelector(R.drawable.tv_checked_background_selector);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the working copy, so all row clicks since onCreateView are persisted here.
        editor.putStringSet("com.sydavel.android.preferences.content.languages", selectedLanguages);
        editor.putBoolean("com.sydavel.android.preferences.content.parental", parentalBox.isChecked());
        editor.putBoolean("com.sydavel.android.preferences.content.alphabet", alphabetBox.isChecked());
        editor.apply();
    }

    /**
     * Renders language names as checkable rows whose state comes from selectedLanguages.
     */
    public class LanguageAdapter extends ArrayAdapter<String> {

        public LanguageAdapter(Context context, String[] languageCodes) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, languageCodes);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final String language = getItem(position);

            // Recycled rows are reused, and only new rows are inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.tv_languages_list_row, parent, false);
            }
            CheckedTextView title = convertView.findViewById(R.id.title);
            // The checked state is reset on every bind, so a recycled row never shows another
            // language's check.
            title.setChecked(selectedLanguages.contains(languageRegexes[position]));
            title.setText(language);
            return convertView;
        }
    }
}
