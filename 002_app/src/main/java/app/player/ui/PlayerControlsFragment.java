/*
 * Builds the Leanback controls overlay for a player screen and routes its clicks. onCreate reads
 * the "item" argument (a query string) into itemData and shows it in a top controls row. It adds a
 * play/stop button, plus favorite, crop, download and track buttons for live items, then uses the
 * "_id" argument to pick which ViewModel feeds the lists below. Clicks either call back into the
 * host activity, open guided-step dialogs, or swap the top row for the clicked Stream or Download.
 * itemData is shared state: the favorite icon, both dialogs and onItemUpdated all read it, and
 * each item click replaces it.
 */
package app.player.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.app.ProgressBarManager;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.lifecycle.ViewModelProvider;

import app.eldabex.AppUtils;
import app.library.FavoriteRepository;
import app.text.StringUtils;
import app.tv.browse.DownloadDurationFragment;
import app.tv.browse.StreamOptionsFragment;
import app.tv.model.Download;
import app.tv.model.Stream;
import app.viewmodel.CategoryViewModel;
import app.viewmodel.FavoritesViewModel;
import app.viewmodel.HistoryViewModel;
import app.viewmodel.LiveViewModel;
import app.viewmodel.ScheduleViewModel;

import app.util.ActivityLauncher;

import com.sydavel.android.App;
import com.sydavel.android.R;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import java.util.HashMap;

/**
 * The host activity must implement PlayerCallback, because both onAttach overloads cast it to that
 * type, and a host that doesn't would fail with ClassCastException.
 */
public class PlayerControlsFragment extends PlaybackSupportFragment {

    public static final String TAG = PlayerControlsFragment.class.getName();

    /**
     * Index 0 always holds the PlaybackControlsRow; item clicks replace that slot in place rather
     * than adding a new one.
     */
    public ArrayObjectAdapter rowAdapter;
    /**
     * Both action adapters are created once and handed to every controls row built later, so
     * buttons and their icon state survive a row swap.
     */
    public ArrayObjectAdapter primaryActionsAdapter;
    public ArrayObjectAdapter secondaryActionsAdapter;
    public PlayerCallback callback;
    public PlayStopAction playPauseAction;
    public StarAction favoriteAction;
    /**
     * Integer.MAX_VALUE when no "_id" argument is given, which matches none of the list branches
     * in onCreate.
     */
    public int itemId;

    /**
     * Fields of the current item, keyed "_id", "name", "language", "description", "category" and
     * others; null before an item is set and after onDestroy.
     */
    public HashMap<String, String> itemData;
    /**
     * Set in onAttach and read by onCreate for colors and actions, so it must be assigned before
     * onCreate runs.
     */
    public Context context;
    public Handler handler;
    public boolean isLive;
    public View controlsView;

    /**
     * Implemented by the host activity; onItemUpdated gets the clicked item's fields encoded with
     * AppUtils.buildQuery.
     */
    public interface PlayerCallback {
        void onNextRequested();

        void onItemUpdated(String query);

        void onRefreshRequested();
    }

    /**
     * Picks the filled star only when itemData exists and the repository holds its "_id", then
     * notifies the adapters so the button redraws.
     */
    public final void updateFavoriteIcon() {
        FavoriteRepository repository = FavoriteRepository.getInstance();
        favoriteAction.setIcon((itemData != null && repository.containsHash(itemData.get("_id"))) ? favoriteAction.starFilledIcon : favoriteAction.starOutlineIcon);
        notifyActionChanged(favoriteAction);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Below API 23 this overload assigns context and callback; the Context overload further
        // down assigns them as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            context = activity;
            if (activity instanceof Activity) {
                callback = (PlayerCallback) activity;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();

        // With no arguments the item counts as not live; with arguments but no "islive" key it
        // counts as live. Example: an empty Bundle gives true, a null Bundle gives false.
        isLive = arguments != null && arguments.getBoolean("islive", true);

        handler = new Handler();
        setBackgroundType(PlaybackSupportFragment.BG_LIGHT);

        setControlsOverlayAutoHideEnabled(true);

	    ClassPresenterSelector itemPresenterSelector = new ClassPresenterSelector();

        if (getArguments() != null) itemId = getArguments().getInt("_id", Integer.MAX_VALUE);
        else itemId = Integer.MAX_VALUE;

        PlaybackControlsRowPresenter controlsPresenter = new PlaybackControlsRowPresenter(new DetailsDescriptionPresenter());
        // Colors resolve through context, which onAttach has already set by this point in the
        // lifecycle.
        controlsPresenter.setBackgroundColor(ContextCompat.getColor(context, R.color.tv_playbackcontrols_row));
        controlsPresenter.setProgressColor(ContextCompat.getColor(context, R.color.tv_playbackcontrols_progressbar));

        itemPresenterSelector.addClassPresenter(PlaybackControlsRow.class, controlsPresenter);
	    itemPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

        rowAdapter = new ArrayObjectAdapter(itemPresenterSelector);

        PlaybackControlsRow playbackControlsRow;

	    Stream playbackControlsRowStream = new Stream();

        // Without an "item" argument the row is built from an empty Stream and itemData stays
        // null, so the star starts unfilled.
        if (arguments != null && arguments.containsKey("item")) {

	        itemData = AppUtils.parseQuery(arguments.getString("item"));

            final String name = itemData.get("name");
            final String language = itemData.get("language");
            final String description = itemData.get("description");
            final String category = itemData.get("category");

            playbackControlsRowStream.title = StringUtils.capitalizeFirst(name);
            playbackControlsRowStream.category = StringUtils.capitalizeFirst(language);

            // Description falls back to category; if both are empty the row's description is left
            // unset. Example: description "" and category "news" puts the capitalizeFirst result
            // for "news" there.
            if (!TextUtils.isEmpty(description)) {
                playbackControlsRowStream.description = StringUtils.capitalizeFirst(description);
            } else if (!TextUtils.isEmpty(category)) {
                playbackControlsRowStream.description = StringUtils.capitalizeFirst(category);
            }
        }

        playbackControlsRow = new PlaybackControlsRow(playbackControlsRowStream);

        rowAdapter.add(0, playbackControlsRow);

        ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();
        primaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        secondaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        // Attaching both adapters before actions are added lets the presenter see later additions
        // through the same adapter objects.
        playbackControlsRow.setPrimaryActionsAdapter(primaryActionsAdapter);
        playbackControlsRow.setSecondaryActionsAdapter(secondaryActionsAdapter);

        final CropAction cropAction = new CropAction(context);
        final DownloadAction downloadAction = new DownloadAction(context);
        final AudioTrackAction tracksAction = new AudioTrackAction(context);
        favoriteAction = new StarAction(context);
        playPauseAction = new PlayStopAction(context);

        primaryActionsAdapter.add(playPauseAction);

        // Non-live items get only the play/stop button.
        if (isLive) {
            secondaryActionsAdapter.add(favoriteAction);
            secondaryActionsAdapter.add(cropAction);
            secondaryActionsAdapter.add(downloadAction);
            secondaryActionsAdapter.add(tracksAction);
        }

        setOnItemViewClickedListener(itemClickedListener);

        // Ids 0-11 are categories, 12-15 are the special lists
        if (itemId >= 0 && itemId <= 11) {

            // Only the category and live models get an explicit load call here; the schedule,
            // favorites and history models are only observed. Each observer receives this
            // fragment.
            CategoryViewModel model = new ViewModelProvider(this).get(CategoryViewModel.class);
            model.liveData.observe(this, new ResultRowsObserver(this));
            model.loadCategory(itemId);

        } else if (itemId == 12) {

            LiveViewModel model = new ViewModelProvider(this).get(LiveViewModel.class);
            model.liveData.observe(this, new AltResultRowsObserver(this));
            model.loadLive();

        } else if (itemId == 13) {

            ScheduleViewModel model = new ViewModelProvider(this).get(ScheduleViewModel.class);
	        model.items.observe(this, new MoreRowsObserver(this));

        } else if (itemId == 14) {

            FavoritesViewModel model = new ViewModelProvider(this).get(FavoritesViewModel.class);
	        model.items.observe(this, new ItemRowsObserver(this));

        } else if (itemId == 15) {

            HistoryViewModel model = new ViewModelProvider(this).get(HistoryViewModel.class);
	        model.items.observe(this, new VideoRowsObserver(this));
        }

	    // Runs after itemData is parsed so the star reflects the initial item.
	    updateFavoriteIcon();

        setAdapter(rowAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast to ViewGroup below assumes the view returned by super is a container.
        controlsView = super.onCreateView(inflater, container, savedInstanceState);

        ProgressBarManager progressBarManager = getProgressBarManager();

        if (progressBarManager != null) {
	        ProgressBar progressBar = new ProgressBar(controlsView.getContext(), null, android.R.attr.progressBarStyleLarge);
	        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			        FrameLayout.LayoutParams.WRAP_CONTENT,
			        FrameLayout.LayoutParams.WRAP_CONTENT);
	        layoutParams.gravity = Gravity.CENTER;
	        ((ViewGroup) controlsView).addView(progressBar, layoutParams);

	        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();

	        if (indeterminateDrawable != null) {
		        indeterminateDrawable.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.tv_progressbar), PorterDuff.Mode.SRC_IN);
	        }

            progressBarManager.setRootView((ViewGroup) controlsView);
            progressBarManager.setProgressBarView(progressBar);
        }

        return controlsView;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;

        // Runs on every API level that calls this overload and overwrites what the Activity
        // overload set.
        if (context instanceof Activity) {
            callback = (PlayerCallback) context;
        }
    }

    /**
     * Searches both adapters, so an action present in either gets a one-item change notice and its
     * button is rebound with the new icon; an action found in neither triggers nothing.
     */
    public final void notifyActionChanged(Action action) {
        if (primaryActionsAdapter != null) {
            int index = primaryActionsAdapter.indexOf(action);
            if (index >= 0) {
                primaryActionsAdapter.notifyArrayItemRangeChanged(primaryActionsAdapter.indexOf(action), 1);
            }
        }
        if (secondaryActionsAdapter != null) {
            int index = secondaryActionsAdapter.indexOf(action);
            if (index >= 0) {
                secondaryActionsAdapter.notifyArrayItemRangeChanged(secondaryActionsAdapter.indexOf(action), 1);
            }
        }
    }

    /**
     * Does nothing if the fragment has no ProgressBarManager.
     */
    public void setProgressVisible(boolean value) {

        ProgressBarManager progressBarManager = getProgressBarManager();

        if (progressBarManager != null) {
            if (value) {
                progressBarManager.show();
            } else {
                progressBarManager.hide();
            }
        }
    }

    /**
     * The stop icon shows while playing and the play icon otherwise.
     */
    public void updatePlayPauseIcon(boolean isPlaying) {
        playPauseAction.setIcon(isPlaying ? playPauseAction.stopIcon : playPauseAction.playIcon);
        notifyActionChanged(playPauseAction);
    }

    @Override
    public void onDestroy() {
	    itemData = null;
	    context = null;
        callback = null;
        setOnItemViewClickedListener(null);
        // Clears every pending message and callback on the handler, so a posted task such as
        // hideControlsTask can't fire after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Hides the overlay with animation when run, for example when posted on handler.
     */
    public final Runnable hideControlsTask = new Runnable() {
        public void run() {
            hideControlsOverlay(true);
        }
    };

    public final BaseOnItemViewClickedListener itemClickedListener = new BaseOnItemViewClickedListener() {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Object row) {

            // Dispatch goes by the clicked object's class, so action buttons and list items share
            // this one listener.
            if (item instanceof StarAction) {

                if (context != null) {
                    // toggleFavorite works on the current itemData, and the icon is re-read from
                    // the repository right after.
                    ActivityLauncher.toggleFavorite(context, itemData);
                    updateFavoriteIcon();
                }

            } else if (item instanceof DownloadAction) {

                final DownloadDurationFragment fragment = new DownloadDurationFragment();

                final Bundle arguments = new Bundle();
                // The dialog gets the current item as a query string; itemData may still be null
                // here if no item was ever set.
                arguments.putString("item", AppUtils.buildQuery(itemData));

                fragment.setArguments(arguments);

                GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);

            } else if (item instanceof AudioTrackAction) {

                // Assumes the host is a PlayerOverlayActivity, whose stream list and selected
                // subtitle and audio indexes are passed to the options dialog.
                final PlayerOverlayActivity activity = (PlayerOverlayActivity) getActivity();

                if (activity != null) {
                    final StreamOptionsFragment fragment = new StreamOptionsFragment();

                    final Bundle arguments = new Bundle();
                    arguments.putString("item", AppUtils.buildQuery(itemData));
                    arguments.putString("streams", AppUtils.buildQuery(activity.streamInfos));
                    arguments.putInt("video_selected", activity.subtitleStreamIndex);
                    arguments.putInt("audio_selected", activity.audioStreamIndex);

                    fragment.setArguments(arguments);

                    GuidedStepSupportFragment.add(getParentFragmentManager(), fragment);
                }

            } else if (item instanceof CropAction) {

                // The crop button asks the host for the next item, and the play/stop button below
                // asks it to refresh.
                if (callback != null) {
                    callback.onNextRequested();
                }

            } else if (item instanceof PlayStopAction) {

                if (callback != null) {
                    callback.onRefreshRequested();
                }

            } else if (item instanceof Stream){

	            // Without a callback the click is ignored and the current row and itemData stay as
	            // they are.
	            if (callback == null) return;

		        final Stream dataObject = new Stream();
                // The row gets its own Stream, so the clicked item keeps its values. The callback
                // receives the values as the item holds them on click.
                final HashMap<String, String> hashMap = ((Stream) item).toMap();

                // itemData now points at the clicked stream, so later favorite, download and track
                // clicks act on it.
                itemData = ((Stream) item).toMap();

                final String name = itemData.get("name");
                final String language = itemData.get("language");
                final String description = itemData.get("description");
                final String category = itemData.get("category");

                dataObject.title = StringUtils.capitalizeFirst(name);
                dataObject.category = StringUtils.capitalizeFirst(language);

                if (!TextUtils.isEmpty(description)) {
                    dataObject.description = StringUtils.capitalizeFirst(description);
                } else if (!TextUtils.isEmpty(category)) {
                    dataObject.description = StringUtils.capitalizeFirst(category);
                }

	            final PlaybackControlsRow controlsRow = new PlaybackControlsRow(dataObject);
                controlsRow.setPrimaryActionsAdapter(primaryActionsAdapter);
                controlsRow.setSecondaryActionsAdapter(secondaryActionsAdapter);

                // Replacing index 0 keeps the row count unchanged and reuses the existing action
                // adapters, so the buttons stay as they were.
                rowAdapter.replace(0, controlsRow);
                updateFavoriteIcon();

                // The host gets the raw field values from the clicked item, not the capitalised
                // copies placed in the row.
                callback.onItemUpdated(AppUtils.buildQuery(hashMap));

            } else if (item instanceof Download){

	            if (callback == null) return;

		        final Download dataObject = (Download) item;

		        // The row gets its own Download below, so the clicked item keeps its values and
		        // this map its author under "category".
		        final HashMap<String, String> hashMap = new HashMap<>();
		        // "_id" is null for downloads, so the favorite lookup in updateFavoriteIcon uses a
		        // null key. Fields map as title to name, author to category, subtitle to img and
		        // imageUrl to path.
		        hashMap.put("_id", null);
		        hashMap.put("name", dataObject.title);
		        hashMap.put("category", dataObject.author);
		        hashMap.put("language", dataObject.language);
		        hashMap.put("description", dataObject.description);
		        hashMap.put("img", dataObject.subtitle);
		        hashMap.put("path", dataObject.imageUrl);

                // itemData is filled with the same field mapping as hashMap but as a separate map,
                // so the display steps below don't touch the map sent to the host.
                itemData = new HashMap<>();
                itemData.put("_id", null);
                itemData.put("name", dataObject.title);
                itemData.put("category", dataObject.author);
                itemData.put("language", dataObject.language);
                itemData.put("description", dataObject.description);
                itemData.put("img", dataObject.subtitle);
                itemData.put("path", dataObject.imageUrl);

                final String name = itemData.get("name");
                final String language = itemData.get("language");
                final String description = itemData.get("description");
                final String category = itemData.get("category");

                final Download rowDownload = new Download();
                rowDownload.title = StringUtils.capitalizeFirst(name);
                // The author field now holds the capitalised genre, shown in the position the
                // Stream row uses for language.
                rowDownload.author = StringUtils.capitalizeFirst(language);

                if (!TextUtils.isEmpty(description)) {
                    rowDownload.description = StringUtils.capitalizeFirst(description);
                } else if (!TextUtils.isEmpty(category)) {
                    // Same fallback as the Stream branch: description first, then the author value
                    // stored under "category".
                    rowDownload.description = StringUtils.capitalizeFirst(category);
                }

                final PlaybackControlsRow controlsRow = new PlaybackControlsRow(rowDownload);
                controlsRow.setPrimaryActionsAdapter(primaryActionsAdapter);
                controlsRow.setSecondaryActionsAdapter(secondaryActionsAdapter);

                // As in the Stream branch, the favorite icon is refreshed here.
                rowAdapter.replace(0, controlsRow);
                updateFavoriteIcon();

                // The host receives the uncapitalised fields from hashMap.
                callback.onItemUpdated(AppUtils.buildQuery(hashMap));
            }
        }
    };
}
