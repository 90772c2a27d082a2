/*
 * Shows a list of durations for a download and starts DownloadService with the chosen value once
 * the user picks one. Titles come from the time_summary array and action ids from time_usecs,
 * paired by index, so time_summary must be at least as long as time_usecs and in the same order.
 * The caller passes the item as a query string under the "item" argument. If there are no
 * arguments, a click does nothing and the step stays open.
 */
package app.tv.browse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.sydavel.android.R;
import com.sydavel.downloader.DownloadService;

import app.eldabex.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DownloadDurationFragment extends GuidedStepSupportFragment {

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        List<String> ds = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.time_summary)));
        // Each value is used directly as an action id, so the click handler can read the chosen
        // duration back from the id without a lookup.
        final int[] ids = getResources().getIntArray(R.array.time_usecs);

        for (int i = 0; i < ids.length; i++) {
            GuidedAction da = new GuidedAction.Builder(getActivity())
                    .id(ids[i])
                    .title(ds.get(i))
                    .build();
            actions.add(da);
        }
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.download_dialog_title_recording);
        String breadcrumb = null;
        String description = getString(R.string.download_dialog_title_summary);
        return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
    }


    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        // The long action id is narrowed back to the int from time_usecs. For example, picking the
        // entry whose array value is 60 yields 60.
        int timePosition = (int)action.getId();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The bundle is holding the query
            HashMap<String, String> data = AppUtils.parseQuery(bundle.getString("item"));
            // The parsed item gets a "duration" entry, which replaces any existing one. It is then
            // rebuilt into the query string sent as the service's "item" extra.
            data.put("duration", String.valueOf(timePosition));

            Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
            downloadIntent.setAction("com.sydavel.download.ACTION_START_DOWNLOAD");
            downloadIntent.putExtra("item", AppUtils.buildQuery(data));

            Activity activity = getActivity();
            // If the fragment is already detached, the service is not started, but the back stack
            // is still popped.
            if (activity != null) activity.startService(downloadIntent);

            getParentFragmentManager().popBackStack();
        }
    }
}
