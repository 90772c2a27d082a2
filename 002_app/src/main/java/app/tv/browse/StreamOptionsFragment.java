/*
 * Lets the user choose one video and one audio stream for the playing item, then reloads the
 * player with that choice. The "streams" argument is a query string keyed by stream index, with
 * descriptions as values. Descriptions containing VIDEO or AUDIO become checkable sub-actions
 * under two parent actions whose ids, 0 and 1, also match their positions in the action list.
 * Clicking a sub-action updates videoSelected or audioSelected. The OK button writes those values
 * as "vst" and "ast" into PlayerOverlayActivity's options and calls setDataSource again, and both
 * buttons pop the back stack.
 */
package app.tv.browse;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.sydavel.android.R;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import app.eldabex.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamOptionsFragment extends GuidedStepSupportFragment {
    public static final String TAG = StreamOptionsFragment.class.getName();

    public Map<String, String> streamMap;
    /**
     * These hold the currently chosen stream indexes. They start from the "video_selected" and
     * "audio_selected" arguments, or 0 when there are no arguments.
     */
    public int videoSelected, audioSelected;

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            streamMap = AppUtils.parseSortedQuery(bundle.getString("streams"));
            audioSelected = bundle.getInt("audio_selected");
            videoSelected = bundle.getInt("video_selected");
        } else {
            streamMap = new HashMap<>();
            audioSelected = 0;
            videoSelected = 0;
        }
        // values() and keySet() of the same unmodified map iterate in matching order, so
        // descriptions.get(i) belongs to indexes.get(i).
        final List<String> descriptions = new ArrayList<>(streamMap.values());
        List<String> indexes = new ArrayList<>(streamMap.keySet());

        // create the sub actions lists
        List<GuidedAction> videoSubActions = new ArrayList<>();
        List<GuidedAction> audioSubActions = new ArrayList<>();

        for (int i = 0; i < descriptions.size(); i++) {
            String description = descriptions.get(i);
            // A description containing both words counts as video only. Descriptions with neither
            // word get no sub-action.
            if (description.contains("VIDEO")) {
                // Sub-action id 0 marks video, which onSubGuidedActionClicked uses to find its
                // parent. The checked state compares the map key, parsed as an int, to
                // videoSelected, so a non-numeric key throws NumberFormatException here.
                videoSubActions.add(new GuidedAction.Builder(getContext())
                        .id(0)
                        .title(description)
                        .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                        .checked((Integer.parseInt(indexes.get(i)) == videoSelected))
                        .build());
            } else if (description.contains("AUDIO")) {
                audioSubActions.add(new GuidedAction.Builder(getContext())
                        .id(1)
                        .title(description)
                        .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                        .checked((Integer.parseInt(indexes.get(i)) == audioSelected))
                        .build());
            }
        }

        String videoDescription = null, audioDescription = null;
        // This second pass picks each parent's initial description. It uses the number parsed from
        // the description text, not the map key, so the two must agree for the description to
        // match the checked sub-action. If several match, the last one wins. If none match, the
        // description stays null.
        for (String description : descriptions) {
            int index = parseIndex(description);
            if (description.contains("VIDEO") && index == videoSelected) videoDescription = description;
            else if (description.contains("AUDIO") && index == audioSelected) audioDescription = description;
        }

        // Video is added first with id 0, and audio second with id 1. onSubGuidedActionClicked
        // depends on this order, because it looks parents up with getActions().get(id).
        GuidedAction video = new GuidedAction.Builder(getActivity())
                .id(0)
                .subActions(videoSubActions)
                .description(videoDescription)
                .title("VIDEO")
                .build();
        actions.add(video);

        GuidedAction audio = new GuidedAction.Builder(getActivity())
                .id(1)
                .description(audioDescription)
                .subActions(audioSubActions)
                .title("AUDIO")
                .build();
        actions.add(audio);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        int id = (int)action.getId();
        FragmentManager fragmentManager = getParentFragmentManager();

        // ACTION_ID_OK and ACTION_ID_CANCEL come from the button actions built in
        // onCreateButtonActions.
        if (action.getId() == GuidedAction.ACTION_ID_OK) {

            // The cast assumes the host is PlayerOverlayActivity. Any other host throws
            // ClassCastException here.
            PlayerOverlayActivity activity = ((PlayerOverlayActivity) getActivity());

            if (activity != null) {
                if (activity.player != null) {
                    // reload the stream with the selected audio and video tracks
                    HashMap<String, String> options = AppUtils.parseQuery(activity.dataSourceOptions);
                    // Only "ast" and "vst" are replaced. Other options parsed from
                    // dataSourceOptions are kept, and the rebuilt string is stored back on the
                    // activity before the reload.
                    options.put("ast", String.valueOf(audioSelected));
                    options.put("vst", String.valueOf(videoSelected));
                    activity.dataSourceOptions = AppUtils.buildQuery(options);
                    activity.player.setDataSource(activity.dataSourcePath, activity.dataSourceHeaders, activity.dataSourceOptions);
                }
            }

            // If there is no player, nothing is applied, but the step still closes.
            fragmentManager.popBackStack();

        } else if (action.getId() == GuidedAction.ACTION_ID_CANCEL) {
            fragmentManager.popBackStack();
        }
    }

    public final int parseIndex(CharSequence title) {

        String text = title.toString();
        // This reads the number between '#' and ':'. In "Stream #1: VIDEO", '#' is at 7 and ':' at
        // 9, so start is 8 and the substring "1" gives 1. With no '#', start becomes 0. With no
        // ':', end is -1 and substring throws StringIndexOutOfBoundsException, which is not
        // caught.
        int start = text.indexOf("#")+1;
        int end = text.indexOf(":");

        try {
            return Integer.parseInt(text.substring(start, end));
        } catch (NumberFormatException e1) {
            // Text that is not a number, such as " 3" with a leading space, parses as stream 0.
            return 0;
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction subAction) {

        int index = parseIndex(subAction.getTitle());
        int parent = -1;

        // Sub-actions built in onCreateActions carry id 0 for video or 1 for audio. That id is
        // also the parent's position in getActions().
        if (subAction.getId() == 1) {
            audioSelected = parseIndex(subAction.getTitle());
            parent = 1;
        } else if (subAction.getId() == 0) {
            videoSelected = parseIndex(subAction.getTitle());
            parent = 0;
        }

        GuidedAction parentAction = getActions().get(parent);
        List<GuidedAction> subs = parentAction.getSubActions();

        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                GuidedAction item = subs.get(i);
                // The sub-actions use the independent CHECKBOX_CHECK_SET_ID, so siblings with a
                // different title are unchecked by hand to keep one choice per list. Siblings with
                // an identical title stay checked.
                if (!item.getTitle().equals(subAction.getTitle())) item.setChecked(false);
            }
        }

        // The chosen title becomes the parent's description. notifyActionChanged redraws that
        // parent row by its position.
        parentAction.setDescription(subAction.getTitle());
        notifyActionChanged(parent);
        return true;
    }

    @Override
    public void onCreateButtonActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        GuidedAction ok = new GuidedAction.Builder(getActivity())
                .title(getString(R.string.stream_options_select))
                .clickAction(GuidedAction.ACTION_ID_OK)
                .build();
        actions.add(ok);

        GuidedAction cancel = new GuidedAction.Builder(getActivity())
                .title(getString(android.R.string.cancel))
                .clickAction(GuidedAction.ACTION_ID_CANCEL)
                .build();
        actions.add(cancel);
    }

    @Override
    @NonNull
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.stream_options_title);
        String breadcrumb = null;
        String description = getString(R.string.stream_options_summary);
        return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
    }
}
