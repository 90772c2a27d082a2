/*
 * Guided step about storage permissions that offers a retry action (id 1) and an acknowledge
 * action (id 2). Retry re-requests read and write external storage. If the system has no rationale
 * to show for either permission, retry instead opens the app's details settings. Every action
 * click then pops this step off the back stack.
 */
package app.tv.browse;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist.Guidance;
import androidx.leanback.widget.GuidedAction;

import com.sydavel.android.R;
import com.sydavel.tv.TVActivity;

import java.util.List;

public class PermissionGuidedFragment extends GuidedStepSupportFragment {
  public static final String TAG = PermissionGuidedFragment.class.getName();
  /**
   * Set only when attached to a TVActivity and cleared on detach; the action builders and the
   * permission calls use it.
   */
  public TVActivity activity;

  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    if (context instanceof TVActivity) {
      activity = (TVActivity) context;
    }
  }

  public void onCreateActions(@NonNull List<GuidedAction> list, Bundle bundle) {
    GuidedAction retry = new GuidedAction.Builder(activity)
            .id(1)
            .title(getString(R.string.permission_retry))
            .build();
    list.add(retry);
    GuidedAction understood = new GuidedAction.Builder(activity)
            .id(2)
            .title(getString(R.string.permission_im_sure))
            .build();
    list.add(understood);
  }

  @NonNull
  public Guidance onCreateGuidance(Bundle bundle) {
    return new Guidance(getString(R.string.permission_denied), getString(R.string.permission_global), null, null);
  }

  public void onDetach() {
    super.onDetach();
    activity = null;
  }

  public void onGuidedActionClicked(GuidedAction guidedAction) {
    if (1 == guidedAction.getId()) {
      // When neither permission has a rationale to show, the app details screen is opened, since a
      // fresh request may not bring up a dialog.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        Intent changeSettings = new Intent();
        changeSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        changeSettings.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
          // A missing settings activity is ignored and the step still closes.
          startActivity(changeSettings);
        } catch (ActivityNotFoundException ignored) {
        }
      } else {
        // Request code 100 lets the activity's permission result callback match this request.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
      }

    }
    // Runs for both actions, including after settings is opened or permissions are requested.
    getParentFragmentManager().popBackStack();
  }
}
