/*
 * Offers a single button that deletes all saved recent-search suggestions stored under the
 * suggestions provider's authority.
 */
package app.settings.fragment;

import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.sydavel.android.R;
import com.sydavel.providers.MobRecentSuggestionsProvider;

public class HistoryClearFragment extends Fragment {

    public View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the accept button clears; any other view id does nothing.
            if (v.getId() == R.id.settings_accept) {
                // SearchRecentSuggestions is given the provider's authority and a mode value, and
                // clearHistory deletes every saved query for that authority.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                        MobRecentSuggestionsProvider.AUTHORITY,
                        1);
                suggestions.clearHistory();
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tv_settings_history_clear_layout, container, false);
        AppCompatButton accept = root.findViewById(R.id.settings_accept);
        accept.setOnClickListener(clearClickListener);
        return root;
    }
}
