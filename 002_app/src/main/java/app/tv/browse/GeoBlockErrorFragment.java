/*
 * Error screen for a stream that cannot be played in the user's region. Its message comes from
 * geoblock_stream_mediaplayer formatted with "US", and its button opens help through
 * HelpClickListener.
 */
package app.tv.browse;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.ErrorSupportFragment;

import com.sydavel.android.App;
import com.sydavel.android.R;

public class GeoBlockErrorFragment extends ErrorSupportFragment {
    public static final String TAG = GeoBlockErrorFragment.class.getName();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(getResources().getString(R.string.app_name));
        // The format string's first placeholder receives "US".
        String format = String.format(getString(R.string.geoblock_stream_mediaplayer), "US");
        setImageDrawable(ContextCompat.getDrawable(App.getAppContext(), R.drawable.ic_fallback_live_error));
        setMessage(format);
        setDefaultBackground(true);
        setButtonText(getResources().getString(R.string.learn_more));
        setButtonClickListener(new HelpClickListener(this));
    }
}
