/*
 * Retained fragment holding a listener for the update task. When a newer version is ready, it
 * opens the TV or phone update screen with the version name and changelog as extras. Retaining the
 * instance keeps the same listener object across configuration changes.
 */
package app.update;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.sydavel.android.App;
import com.sydavel.tv.UpdateActivity;

public class UpdateFragment extends Fragment {
    public static final String TAG = UpdateFragment.class.getName();
    public UpdateDownloader.UpdateListener updateListener = new UpdateDownloader.UpdateListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onUpdateResult(int result, String versionName, String versionChangelog) {
            // Only result 1 triggers anything; a fragment detached from its host has no context,
            // so the result is dropped.
            if (result == 1) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                Intent mainIntent;
                UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
                // Uses the same TV test as the downloader, so the chosen screen matches the
                // notification's target.
                if ((uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) || App.isTv()) {
                    mainIntent = new Intent(context, UpdateActivity.class);
                } else {
                    mainIntent = new Intent(context, com.sydavel.android.UpdateActivity.class);
                }
                mainIntent.putExtra("versionName", versionName);
                mainIntent.putExtra("versionChangelog", versionChangelog);
                UpdateFragment.this.startActivity(mainIntent);
            }
        }

        @Override
        public void onProgress(int progress) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

}
