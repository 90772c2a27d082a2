/*
 * Leanback error screen whose image, message and button text come from the "drawable", "message"
 * and "button" int arguments. Each falls back to the connection-error defaults when the bundle or
 * its key is absent. The button click is handled by CloseFragmentListener.
 */
package app.tv.browse;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.ErrorSupportFragment;

import com.sydavel.android.App;
import com.sydavel.android.R;

public class ErrorFragment extends ErrorSupportFragment {
    public static final String TAG = ErrorFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(getResources().getString(R.string.app_name));
        Bundle arguments = getArguments();
        int drawableRes = R.drawable.ic_fallback_live_error;
        int messageRes = R.string.error_connection;
        int buttonRes = R.string.accept;
        if (arguments != null) {
            // Defaults apply per key. A bundle holding only "message" keeps the default image and
            // button. Each value must be a resource id of the matching type.
            drawableRes = arguments.getInt("drawable", R.drawable.ic_fallback_live_error);
            messageRes = arguments.getInt("message", R.string.error_connection);
            buttonRes = arguments.getInt("button", R.string.accept);
        }
        setImageDrawable(ContextCompat.getDrawable(App.getAppContext(), drawableRes));
        setMessage(getResources().getString(messageRes));
        setDefaultBackground(true);
        setButtonText(getResources().getString(buttonRes));
        setButtonClickListener(new CloseFragmentListener(this));
    }
}
