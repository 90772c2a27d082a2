package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.sydavel.android.R;

import java.util.HashSet;
import java.util.Set;

/**
 * A AlertDialog that lets the user choose the content languages and the parental and
 * alphabetical options.
 */
public class LanguagesDialog extends DialogFragment {

    /**
     * Fully qualified class name, usable as the fragment tag when showing this dialog.
     */
    public final static String TAG = LanguagesDialog.class.getName();

    /**
     * The host activity
     */
    public Activity activity;

    /**
     * The listener
     */
    public LanguageSelectionListener listener;

    /**
     * The default preferences
     */
    public SharedPreferences preferences;

    /**
     * The selected language patterns
     */
    public Set<String> selectedLanguages;

    /**
     * The save button
     */
    public AppCompatButton okButton;

    /**
     * The cancel button
     */
    public AppCompatButton cancelButton;

    /**
     * Saved as the parental preference when OK is pressed. It starts from the saved preference
     * in onCreate and follows the parental switch's checked-change callback.
     */
    public boolean parentalEnabled;

    public boolean alphabeticalEnabled;

    /**
     * Standard click listener.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the OK button writes preferences. Every other clicked view, cancel included,
            // falls through to dismiss() and leaves them untouched.
            switch (view.getId()) {
                case R.id.languages_ok:
                    SharedPreferences.Editor editor = preferences.edit();
                    // This saves the dialog's own copy made in onCreate, so checkbox edits reach
                    // preferences only at this point.
                    editor.putStringSet("com.sydavel.android.preferences.content.languages", selectedLanguages);
                    editor.putBoolean("com.sydavel.android.preferences.content.parental", parentalEnabled);
                    editor.putBoolean("com.sydavel.android.preferences.content.alphabet", alphabeticalEnabled);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the listener below already reads the new values.
                    editor.apply();
                    if (listener != null) { listener.onLanguagesSelected(); }
                    break;
            }
            dismiss();
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // A host that is not an Activity leaves activity, listener and preferences null.
            if (context instanceof Activity) {
                activity = (Activity) context;
                // This cast throws when the host does not implement LanguageSelectionListener. The
                // catch rethrows it with a message naming the host.
                listener = (LanguageSelectionListener) activity;
                preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            }
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnLanguageSelectedListener");
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the previous selections
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Works on a copy because the set returned by getStringSet must not be modified. With
        // nothing saved, the selection starts empty.
        this.selectedLanguages = new HashSet<>(preferences.getStringSet("com.sydavel.android.preferences.content.languages", new HashSet<String>()));
        this.parentalEnabled = preferences.getBoolean("com.sydavel.android.preferences.content.parental", false);
        this.alphabeticalEnabled = preferences.getBoolean("com.sydavel.android.preferences.content.alphabet", false);
    }

    /*
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Sydavel_AlertDialogCompat);

        // Get the layout inflater and apply to the builder
        final View dialogLayout = View.inflate(getActivity(), R.layout.fragment_dialog_languages, null);

        final ListView listView = dialogLayout.findViewById(R.id.listView);
        final String[] languageNames = getResources().getStringArray(R.array.languages);
        // The adapter puts two switch rows before the language rows and sizes itself from the
        // regex array, not from these names.
        final LanguageAdapter adapter = new LanguageAdapter(getActivity(), languageNames);
        listView.setAdapter(adapter);
        // Checkbox state is tracked in selectedLanguages through the checkbox click handler, not
        // through the ListView's checked positions.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setDivider(null);

        okButton = dialogLayout.findViewById(R.id.languages_ok);
        cancelButton = dialogLayout.findViewById(R.id.languages_cancel);

        // Set the button listeners
        okButton.setOnClickListener(clickListener);
        // Cancel shares the listener only to reach dismiss().
        cancelButton.setOnClickListener(clickListener);

        // Tint the ok button background with white
        okButton.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.white),
                PorterDuff.Mode.MULTIPLY);

        builder.setView(dialogLayout);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Drops host references so the destroyed fragment no longer holds the activity.
        preferences = null;
        listener = null;
        activity = null;
        super.onDestroy();
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // View-scoped state is cleared with the view. selectedLanguages is rebuilt only in
        // onCreate.
        selectedLanguages = null;
        okButton = null;
        cancelButton = null;
        super.onDestroyView();
    }

    /**
     * Container Interface to pass data back to the hosting activity.
     */
    public interface LanguageSelectionListener {
        void onLanguagesSelected();
    }

    /**
     * The adapter for the alphabetical switch, the parental switch and the language rows
     */
    public class LanguageAdapter extends ArrayAdapter<String>
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * The language patterns, one per language row
         */
        public final String[] languageRegexes;

        /**
         * Names and regexes are parallel arrays and must be the same length. Row p shows
         * languageNames[p - 2] and stores languageRegexes[p - 2].
         */
        public LanguageAdapter(Context context, String[] languageNames) {
            super(context, 0, languageNames);
            this.languageRegexes = getResources().getStringArray(R.array.languages_regex);
        }

        /*
         * {@inheritDoc}
         */
        @Override
        public int getViewTypeCount() {
            // One type each for the alphabetical switch, the parental switch and the language
            // rows, so a recycled view is reused only for its own type.
            return 3;
        }

        /*
         * {@inheritDoc}
         */
        @Override
        public int getItemViewType(int position) {
            // Positions 0 and 1 are the two switches. Every position from 2 up is a language row.
            switch (position) {
                case 0: return 0;
                case 1: return 1;
                default: return 2;
            }
        }

        /*
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // Two switch rows plus one row per regex, e.g. 10 regexes give 12 rows.
            return languageRegexes.length + 2;
        }

        /*
         * {@inheritDoc}
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Get the current view type
            int viewType = this.getItemViewType(position);
            // Check if a recycled view can be used
            if (viewType == 0) {
                if (convertView == null) {
                    // No view was supplied, inflate the resource
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.fragment_dialog_alphabetical_list_row, parent, false);
                }
                final SwitchCompat switchCompat = convertView.findViewById(R.id.switch_alphabetical);
                // The switch state is read from the alphabeticalEnabled field on every bind.
                switchCompat.setOnCheckedChangeListener(null);
                switchCompat.setChecked(alphabeticalEnabled);
                // On a freshly inflated row the listener is attached after setChecked, so
                // restoring the saved state does not reach onCheckedChanged.
                switchCompat.setOnCheckedChangeListener(this);
            } else if (viewType == 1) {
                if (convertView == null) {
                    // No view was supplied, inflate the resource
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.fragment_dialog_parental_list_row, parent, false);
                }
                final SwitchCompat switchCompat = convertView.findViewById(R.id.switch_parental);
                switchCompat.setOnCheckedChangeListener(null);
                switchCompat.setChecked(parentalEnabled);
                switchCompat.setOnCheckedChangeListener(this);
            } else {
                if (convertView == null) {
                    // No view was supplied, inflate the resource
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.fragment_dialog_languages_list_row, parent, false);
                }
                // Retrieve the languageName
                final String languageName = getItem(position - 2);
                // Retrieve the text view
                final TextView textView = convertView.findViewById(R.id.title);
                // Retrieve the checkbox
                final CheckBox checkBox = convertView.findViewById(R.id.check);
                // Offset past the two switch rows: position 2 maps to index 0.
                String languageRegex = languageRegexes[position - 2];
                // Configure its state
                checkBox.setChecked(selectedLanguages.contains(languageRegex));
                // A click listener rather than a checked-change listener, so setChecked during
                // rebinding never alters the selection.
                checkBox.setOnClickListener(this);
                // The language index is read back in onClick.
                checkBox.setTag(position - 2);
                textView.setText(languageName);
            }
            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // Both switches share this callback and are told apart by view id.
            if (checkBox.getId() == R.id.switch_parental) {
                parentalEnabled = isChecked;
            } else if (checkBox.getId() == R.id.switch_alphabetical) {
                alphabeticalEnabled = isChecked;
            }
        }

        /*
         * {@inheritDoc}
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.check:
                    CheckBox checkBox = (CheckBox) view;
                    int position = (Integer) checkBox.getTag();
                    // The CheckBox has already toggled when onClick runs, so isChecked is the new
                    // state. Adding an existing pattern or removing an absent one leaves the set
                    // unchanged.
                    if (checkBox.isChecked()) {
                        selectedLanguages.add(languageRegexes[position]);
                    } else {
                        selectedLanguages.remove(languageRegexes[position]);
                    }
                    break;
            }
        }
    }
}
