/*
 * Shows the bundled EULA HTML page from the app assets in a framework WebViewFragment. The page is
 * scaled to 140 percent on the app's fragment background colour, and the view takes focus so key
 * presses reach it.
 */
package app.tv.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewFragment;

import androidx.core.content.ContextCompat;

import com.sydavel.android.R;

public class EulaFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The WebView is created by super.onCreateView, so getWebView is called only after this
        // line.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        getWebView().setInitialScale(140);
        getWebView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.window_fragment_background));
        getWebView().loadUrl("file:///android_asset/html/eula.html");
        getWebView().requestFocus();

        return content;
    }
}
