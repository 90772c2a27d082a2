package app.dashboard;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A base class for the settings fragments providing common logic to be reused.
 */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Removes the start padding of the given view group, if it has children, and of its nested view groups.
     * @param view The view to clear the start padding on
     */
    public final void applyCategoryPadding(View view) {
        // Views that are not groups keep their padding.
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        // Children are handled before their parent. The reset sits inside the loop, so a group
        // with no children keeps its start padding, and with several it is just repeated. Start is
        // left in LTR layouts and right in RTL.
        for (int index = 0; index < childCount; index++) {
            // Apply the padding to each child view recursively
            applyCategoryPadding(viewGroup.getChildAt(index));
            // Set the start padding to 0, keeping the other paddings.
            viewGroup.setPaddingRelative(
                0,
                viewGroup.getPaddingTop(),
                viewGroup.getPaddingEnd(),
                viewGroup.getPaddingBottom());
        }
    }

    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            @SuppressLint("RestrictedApi")
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                // Default binding runs first so the changes below apply on top of it.
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);

                if (preference instanceof PreferenceCategory) {
                    // Category rows lose their start padding, nested groups included.
                    applyCategoryPadding(holder.itemView);
                } else {
                    // Holders are recycled, so visibility is set both ways on every bind;
                    // otherwise a row could keep another preference's hidden or shown icon frame.
                    View iconView = holder.itemView.findViewById(android.R.id.icon_frame);
                    if (iconView != null) {
                        boolean isIconSet = preference.getIcon() != null;
                        iconView.setVisibility(isIconSet ? View.VISIBLE : View.GONE);
                    }
                }
            }
        };
    }
}
