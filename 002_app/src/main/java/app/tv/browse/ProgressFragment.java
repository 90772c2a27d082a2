/*
 * Supplies a spinner view built in code with no layout file: an indeterminate ProgressBar tinted
 * with the tv_progressbar color. Inside a FrameLayout container it is centered at 150 by 150
 * pixels. BrowseFragment and SearchFragment add and remove it by its class-name tag.
 */
package app.tv.browse;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.sydavel.android.R;

/**
 * Construct a progress bar dynamically.
 */
public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The context comes from container, so this fragment must be added into a view container
        // such as fragment_container; a null container throws NullPointerException.
        final ProgressBar progressBar = new ProgressBar(container.getContext());
        final Drawable drawable = progressBar.getIndeterminateDrawable();
        if (drawable != null && getActivity() != null) {
            // SRC_IN keeps the drawable's shape and replaces its color with the tint. The tint is
            // skipped when there is no drawable or the fragment has no activity.
            drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.tv_progressbar),
                    PorterDuff.Mode.SRC_IN);
        }
        if (container instanceof FrameLayout) {
            // The size is in raw pixels, not dp, so the spinner's apparent size changes with
            // screen density. It is applied only to FrameLayout parents; other parents use the
            // default layout params.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(150, 150, Gravity.CENTER);
            progressBar.setLayoutParams(layoutParams);
        }
        return progressBar;
    }
}
