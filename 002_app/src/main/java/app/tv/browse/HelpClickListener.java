/*
 * Button listener for the geo-block screen. It opens HelpActivity with an action string set on the
 * intent, using the fragment's activity as the context.
 */
package app.tv.browse;

import android.content.Intent;
import android.view.View;

import com.sydavel.android.HelpActivity;

public class HelpClickListener implements View.OnClickListener {
    public final GeoBlockErrorFragment fragment;

    public HelpClickListener(GeoBlockErrorFragment geoBlockErrorFragment) {
        this.fragment = geoBlockErrorFragment;
    }

    @Override
    public void onClick(View view) {
        // The fragment's activity is the intent's context, so the fragment must still be attached
        // when the button is clicked.
        Intent intent = new Intent(this.fragment.getActivity(), HelpActivity.class);
        intent.setAction("com.sydavel.help.SCROLL_TO_ONLY_AVAILABLE");
        this.fragment.startActivity(intent);
    }
}
