/*
 * Asks the user to confirm clearing all favorites, all history or all downloads, and picks both
 * the prompt text and the clear task from the mode field. Whoever creates the fragment sets mode
 * before adding it, and mode is saved with the instance state so it survives recreation.
 * Confirming clears the chosen store on the repository's disk I/O executor and then finishes the
 * hosting activity. Any other action only pops the back stack. The activity field is filled in
 * onAttach, used as the builder context for the actions, and cleared in onDetach.
 */
package app.tv.browse;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.sydavel.android.R;

import java.util.List;

import app.library.FavoriteClearer;
import app.library.FavoriteRepository;
import app.library.FileCleaner;
import app.library.FileRepository;
import app.library.LibraryRepository;
import app.library.RecentClearTask;

public class DeleteConfirmFragment extends GuidedStepSupportFragment {
    public Activity activity;

    // 0:favorites, 1 -> history, 2-> downloads
    public int mode = 1;

    private static final String STATE_MODE = "delete_confirm_mode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This restores mode before super.onCreate, so the base class builds the screen with the
        // restored value and not the default 1.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(STATE_MODE, mode);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MODE, mode);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Id 1 is the "yes" action added in onCreateActions. Id 2 (cancel) falls through to the
        // else branch.
        if (1L == action.getId()) {

            int selected = mode;

            switch (selected) {
                case 0:
                    FavoriteRepository favorites = FavoriteRepository.getInstance();
                    // The in-memory favorite ids are cleared at once on the calling thread, and
                    // the stored favorites are cleared later by FavoriteClearer on diskIo.
                    favorites.favoriteIds.clear();
                    favorites.executors.diskIo.execute(new FavoriteClearer(favorites));
                    break;
                case 1:
                    LibraryRepository library = LibraryRepository.getInstance();
                    // History has no in-memory id set to reset here, so only the background
                    // RecentClearTask runs.
                    library.executors.diskIo.execute(new RecentClearTask(library));
                    break;
                case 2:
                    FileRepository files = FileRepository.getInstance();
                    // Downloads follow the same pattern as favorites: the in-memory file ids are
                    // cleared first, then FileCleaner runs on the background executor.
                    files.fileIds.clear();
                    files.executors.diskIo.execute(new FileCleaner(files));
                    break;
            }

            // Confirming ends the whole hosting activity rather than popping this step, so the
            // user leaves the screen that offered the clear.
            activity.finish();
        } else {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This field is set only when the context is an Activity, and onCreateActions relies on it
        // as the GuidedAction builder context.
        if (context instanceof Activity) activity = (Activity) context;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(activity)
                .id(1L)
                .title(getString(R.string.delete_all_yes))
                .build());
        actions.add(new GuidedAction.Builder(activity)
                .id(2L)
                .title(getString(R.string.delete_cancel))
                .build());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        int selected = mode;
        switch (selected) {
            case 0:
                return new GuidanceStylist.Guidance(getString(R.string.delete_all), getString(R.string.delete_favorite_confirmation), null, null);
            case 1:
                return new GuidanceStylist.Guidance(getString(R.string.delete_all), getString(R.string.delete_recent_confirmation), null, null);
            case 2:
                return new GuidanceStylist.Guidance(getString(R.string.delete_all), getString(R.string.delete_downloads_confirmation), null, null);
            default:
                return new GuidanceStylist.Guidance(getString(R.string.delete_all), getString(R.string.delete_recent_confirmation), null, null);
        }
    }
}
