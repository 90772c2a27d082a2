/*
 * Shows the app's preference screen and reacts to four of its entries: a multi-select language
 * dialog, a confirm dialog for clearing search history, and two switches. The language dialog
 * edits an in-memory copy of the stored language set through checkbox clicks, and its OK and
 * cancel buttons hand off to listeners built with this fragment. The ads switch goes through the
 * preference-change listener to the ad consent helper. The alphabet switch is watched through the
 * shared-preferences listener and forwarded to the favorites repository. The shared-preferences
 * listener is registered in onResume and removed in onPause, and the ads listener is also removed
 * in onPause and set again on resume.
 */
package app.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.ads.AdConsentHelper;
import app.library.FavoriteRepository;

import com.sydavel.android.App;
import com.sydavel.android.R;

import java.util.HashSet;
import java.util.Set;

public class SettingsFragment extends BaseSettingsFragment implements
	SharedPreferences.OnSharedPreferenceChangeListener,
	Preference.OnPreferenceChangeListener
{
	/**
	 * Set in onAttach and cleared in onDetach, so it is null outside that window; onCreate and
	 * both dialogs rely on it being set.
	 */
	public FragmentActivity       activity;
	/**
	 * Working set of entries from R.array.languages_regex that the language dialog's checkboxes
	 * add to and remove from; each time the dialog opens it is replaced with a fresh copy of the
	 * stored set.
	 */
	public Set<String> languages;
	public FavoriteRepository alphabetManager;
	public AdConsentHelper    adManager;
	public SwitchPreferenceCompat adsPreference;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// onAttach runs before onCreate, so this.activity is already set here when the host is a
		// FragmentActivity.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);

		this.languages = prefs.getStringSet("com.sydavel.android.preferences.content.languages", new HashSet<String>());
		final Context appContext = App.appContext;
		this.alphabetManager = FavoriteRepository.getInstance();
		this.adManager = new AdConsentHelper(this.activity, false);
	}

	@Override
	public boolean onPreferenceTreeClick(final Preference preference)
	{
		final String key = preference.getKey();
		final AlertDialog.Builder alertDialog;
		switch (key)
		{
			// Keys not handled here return false so the base class handles the click; the two
			// handled keys break out to return true.
			default:
				return false;
			case "com.sydavel.android.preferences.content.languages":
				// The copy matters because the set returned by getStringSet must not be modified
				// and the adapter edits this one directly; re-reading also drops any in-memory
				// edits left from an earlier opening.
				this.languages = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(this.activity)
					.getStringSet("com.sydavel.android.preferences.content.languages", new HashSet<String>()));
				alertDialog = new AlertDialog.Builder(this.activity, R.style.Theme_Sydavel_AlertDialogPreference);
				View linearLayout = this.activity.getLayoutInflater().inflate(R.layout.preferences_multiselect_listview, null);
				ListView listView = (ListView) linearLayout.findViewById(R.id.listView);
				String[] listViewArray = this.getResources().getStringArray(R.array.languages);
				ListAdapter listAdapter = new LanguageAdapter(this.getActivity(), listViewArray);
				listView.setAdapter(listAdapter);
				listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				alertDialog.setView(linearLayout);
				alertDialog.setTitle(this.getString(R.string.settings_content_languages_title));
				// With cancel disabled, back or an outside tap does not close the dialog, so it
				// ends only through one of the two buttons.
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(android.R.string.ok, new LanguagesSaveListener(this));
				alertDialog.setNegativeButton(android.R.string.cancel, new NoopDialogListener(this));
				alertDialog.create();
				alertDialog.show();
				break;
			case "com.sydavel.android.preferences.search.clear":
				alertDialog = new AlertDialog.Builder(this.activity, R.style.Theme_Sydavel_AlertDialogPreference);
				alertDialog.setMessage(R.string.clear_search_history);
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(android.R.string.ok, new ClearHistoryListener(this));
				alertDialog.setNegativeButton(android.R.string.cancel, new CancelDialogListener(this));
				alertDialog.create();
				alertDialog.show();
				break;
		}

		return true;
	}

	/**
	 * Binds each language name to a row with a checkbox; one position indexes both the names
	 * passed in and regexes, so the two string arrays must list languages in the same order and
	 * have the same length.
	 */
	public class LanguageAdapter extends ArrayAdapter<String> implements View.OnClickListener
	{
		public final String[] regexes;

		public LanguageAdapter(final Context context, final String[] resource) {
			// Resource id 0 is never used for inflation because getView inflates its own row
			// layout.
			super(context, 0, resource);

			this.regexes = SettingsFragment.this.getResources().getStringArray(R.array.languages_regex);
		}

		@NonNull
		@Override
		public View getView(
			final int position,
			final View view,
			@NonNull final ViewGroup parent)
		{
			final String key = getItem(position);
			View result = view;

			if (result == null) {
				final LayoutInflater inflater = LayoutInflater.from(getContext());
				result = inflater.inflate(R.layout.preferences_dialog_languages_list_row, parent, false);
			}

			final TextView language = result.findViewById(R.id.title);
			final CheckBox checkBox = result.findViewById(R.id.check);

			// Set on every bind because a recycled row keeps the previous row's checkbox state;
			// for example row 3 is checked only when regexes[3] is in the set.
			checkBox.setChecked(SettingsFragment.this.languages.contains(this.regexes[position]));
			checkBox.setOnClickListener(this);
			// The adapter itself is the click listener for every checkbox, so the tag carries the
			// row position that onClick reads back.
			checkBox.setTag(position);

			language.setText(key);

			return result;
		}

		@Override
		public void onClick(final View view)
		{
			final int id = view.getId();

			if (id != R.id.check) { return; }

			final CheckBox checkbox = (CheckBox) view;
			final int position = (int) checkbox.getTag();

			// The click has already toggled the box, so isChecked gives the new state: checking
			// row 2 adds regexes[2] and unchecking removes it, and a repeated add leaves the set
			// unchanged.
			if (checkbox.isChecked()) {
				SettingsFragment.this.languages.add(this.regexes[position]);
			} else {
				SettingsFragment.this.languages.remove(this.regexes[position]);
			}
		}
	}

	@Override
	public void onAttach(@NonNull final Context context)
	{
		super.onAttach(context);

		// With any other kind of context this.activity stays null.
		if (context instanceof FragmentActivity)
			this.activity = (FragmentActivity) context;
	}

	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
	{
		addPreferencesFromResource(R.xml.preference_menu);

		// The cast is unchecked, so the XML entry with this key must be a SwitchPreferenceCompat.
		this.adsPreference = (SwitchPreferenceCompat) this.findPreference("com.sydavel.android.preferences.ads");
		this.adsPreference.setOnPreferenceChangeListener(this);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		this.activity = null;
	}

	/**
	 * Unregister the listeners while this fragment is paused.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Both listeners are detached while paused and attached again in onResume, so changes made
		// while the screen is in the background are not handled here.
		this.adsPreference.setOnPreferenceChangeListener(null);
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue)
	{
		final boolean value = (boolean) newValue;
		final String key = preference.getKey();

		// Only switches are handled; a change on any other preference is accepted as is.
		if (!(preference instanceof SwitchPreferenceCompat)) {
			return true;
		}

		switch (key) {
			case "com.sydavel.android.preferences.ads":
				final SwitchPreferenceCompat adsSwitch = (SwitchPreferenceCompat) preference;
				// The switch's state at this point selects between the two helper calls, both of
				// which take this.activity and so need the fragment attached.
				if (!adsSwitch.isChecked()) {
					this.adManager.optOut(this.activity);
				} else {
					this.adManager.show(this.activity);
				}
				// Returning true afterwards also lets the preference store newValue.
				adsSwitch.setChecked(value);
		}

		return true;
	}

	/**
	 * Register the listeners again when this fragment is resumed.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		this.adsPreference.setOnPreferenceChangeListener(this);
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Passes a change of the alphabet switch on to the repository.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{
		// findPreference returns null for a key not on this screen, and the instanceof test then
		// fails, so such keys are ignored.
		final Preference preference = this.findPreference(key);

		if (!(preference instanceof SwitchPreferenceCompat)) {
			return;
		}

		switch (key) {
			case "com.sydavel.android.preferences.content.alphabet":
				final SwitchPreferenceCompat alphabetSwitch = (SwitchPreferenceCompat) preference;
				// Only the alphabet key is acted on; its checked state is passed to the repository
				// as the source choice.
				this.alphabetManager.switchSource(alphabetSwitch.isChecked());
				break;
		}
	}
}
