package app.tv.browse;

import android.view.View;

/**
 * Removes the given ErrorFragment through its parent manager without a back stack entry, so Back
 * does not bring it back.
 */
public class CloseFragmentListener implements View.OnClickListener {
    public final ErrorFragment fragment;

    public CloseFragmentListener(ErrorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.getParentFragmentManager().beginTransaction()
                .remove(fragment).commit();
    }
}
