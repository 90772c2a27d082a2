/*
 * Dialog button handler that erases the stored recent search suggestions. On click it builds a
 * SearchRecentSuggestions for the provider authority, with the held settings fragment's host
 * activity as context, and clears its history.
 */
package app.dashboard;

import android.content.DialogInterface;
import android.provider.SearchRecentSuggestions;

import com.sydavel.providers.MobRecentSuggestionsProvider;

public class ClearHistoryListener implements DialogInterface.OnClickListener {
    public final SettingsFragment searchFragment;

    public ClearHistoryListener(SettingsFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new SearchRecentSuggestions(
                searchFragment.getActivity(),
                MobRecentSuggestionsProvider.AUTHORITY,
                1
        ).clearHistory();
    }
}
