/*
 * Shows the recently played channels in a list, with a search box that narrows the list by name
 * and a multi-select action mode that deletes the chosen entries. ChannelAdapter holds the rows
 * shown and the selection state, and ChannelFilter computes a name-filtered list and hands it back
 * through setItems, which diffs it against the current rows. The fragment creates the adapter in
 * onActivityCreated, after onViewCreated has set up the list, and then observes the view model's
 * items with the view's lifecycle. Clicks either play a channel or toggle selection, depending on
 * multiSelectMode, which the action mode callbacks turn on and off.
 */
package app.channels.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.db.RecentEntity;
import app.eldabex.AppUtils;
import app.image.ImageCacheManager;
import app.library.FavoriteRepository;
import app.library.LibraryRepository;
import app.library.RecentDeleteTask;
import app.library.RecentItem;
import app.text.StringUtils;
import app.ui.list.RecyclerListFragment;
import app.viewmodel.ScheduleViewModel;

import app.util.ActivityLauncher;

import com.android.volley.toolbox.NetworkImageView;
import com.sydavel.android.App;
import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.views.EmptyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragment listing the recent channels.
 * Supports filtering the list through a {@link SearchView} and selecting several
 * items in an action mode to delete them.
 */
public class RecentsFragment extends RecyclerListFragment implements EmptyRecyclerView.ItemLongClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, EmptyRecyclerView.ItemClickListener {


    /**
     * Non-null only while the multi-select action mode is on screen; set by onItemLongClick and
     * cleared in onDestroyActionMode, so a second long press cannot start another mode.
     */
    public ActionMode actionMode;
    /**
     * Created in onActivityCreated; it stays null if no context was available there, and most
     * handlers below use it without a check.
     */
    public ChannelAdapter recentsAdapter;
    public SearchView searchView;
    /**
     * Read from the default shared preferences in onCreate, before any view exists, so the row
     * layout, window background and loading colours all agree.
     */
    public boolean darkMode;
    /**
     * Last non-empty query sent to the filter; null means the list is unfiltered, and
     * onQueryTextChange compares against it to skip repeat filtering.
     */
    public String query;
    public DashBoardActivity dashBoardActivity;
    /**
     * Tells onItemClick whether a tap toggles selection or plays the channel; it is true between
     * onCreateActionMode and onDestroyActionMode.
     */
    public boolean multiSelectMode = false;
    /**
     * Built in onViewCreated and removed again in onDestroyView, so it lives only as long as the
     * list view.
     */
    public KeyboardHidingScrollListener scrollListener;
    public ScheduleViewModel viewModel;

    /**
     * Drives the contextual bar for multi-select: it inflates the select and trash actions,
     * recolours the bars while the mode is active and restores the recent-list colours when it
     * ends.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each handled action returns true so the mode treats the click as consumed; any other
            // id falls through to false.
            switch (item.getItemId()) {
                case R.id.select_all:
                    // Select all items in the fragment
                    for (int pos = 0; pos < recentsAdapter.getItemCount(); pos++) {
                        recentsAdapter.selectedPositions.put(pos, true);
                        recentsAdapter.notifyItemChanged(pos);
                    }
                    // The actionMode field is used rather than mode; both refer to the same mode
                    // once startSupportActionMode has returned.
                    updateSubtitle(actionMode);
                    return true;
                case R.id.select_none:
                    // Deselect all items in the fragment
                    recentsAdapter.clearSelection();
                    updateSubtitle(actionMode);
                    return true;
                case R.id.trash:
                    // Delete all selected items in the background
                    List<Integer> selectedPositions = recentsAdapter.getSelectedPositions();
                    for (int pos : selectedPositions) {
                        RecentEntity recent = recentsAdapter.getItemAt(pos);
                        if (recent != null) {
                            LibraryRepository repository = viewModel.repository;
                            repository.executors.diskIo.execute(new RecentDeleteTask(repository, recent.id));
                        }
                    }

                    // Finishing the mode runs onDestroyActionMode, which clears the selection and
                    // leaves multi-select, so the list goes back to normal tapping behaviour.
                    mode.finish();
                    return true;


            }
            return false;
        }


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.actionbar_listactivity_context_menu, menu);
            // Set before the selection is cleared so that any click arriving after the mode starts
            // is routed to selection toggling.
            multiSelectMode = true;
            // Starts each action mode with an empty selection; onItemLongClick toggles its row
            // only after this has run, so the pressed row stays selected.
            recentsAdapter.clearSelection();
            DashBoardActivity dashBoardActivity1 = dashBoardActivity;
            if (dashBoardActivity1 != null) {
                dashBoardActivity1.setStatusBarColor(R.color.status_bar_multiselection);
                dashBoardActivity.setActionModeColor(mode, R.color.actionbar_multiselection);
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            DashBoardActivity dashBoardActivity1 = dashBoardActivity;
            if (dashBoardActivity1 != null) {
                // Puts back the status bar and action bar colours that onActivityCreated set for
                // this screen.
                dashBoardActivity1.setStatusBarColor(R.color.status_bar_recent);
                dashBoardActivity.setActionBarColor(R.color.actionbar_recent);
            }

            // Clears the selection and resets both flags so the next long press can start a fresh
            // mode.
            recentsAdapter.clearSelection();
            multiSelectMode = false;
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {


            // Refreshes the selected-count subtitle; returning false tells the mode the menu
            // itself was not changed.
            updateSubtitle(mode);
            return false;
        }
    };


    /**
     * Adapter for the recent channels. It binds RecentItem rows, owns the per-position selection
     * inherited from SelectableAdapter, shows a popup menu for each row's overflow button and
     * supplies a name filter.
     */
    public static class ChannelAdapter extends SelectableAdapter implements
            View.OnClickListener, PopupMenu.OnMenuItemClickListener, Filterable {

        public boolean darkMode;
        /**
         * Null until the first setItems call; getItemCount reports 0 until then, and getItemAt
         * reads from this list.
         */
        public List<? extends RecentItem> displayedItems;
        public final String logTag = ChannelAdapter.class.getName();
        public final Context context;
        public final Typeface boldTypeface;
        public final Typeface regularTypeface;
        public final RecyclerView recyclerView;
        /**
         * Position of the row whose overflow menu was opened last; onClick writes it and
         * onMenuItemClick reads it to know which channel the chosen action applies to.
         */
        public int clickedPosition;
        /**
         * Source list that getFilter hands to each new ChannelFilter; the filter keeps this same
         * list object.
         */
        public List<RecentItem> allItems = new ArrayList<>();
        public FavoriteRepository favoritesManager;


        public ChannelAdapter(Context context, RecyclerView recyclerView, boolean darkMode) {
            this.darkMode = darkMode;
            this.context = context;
            this.recyclerView = recyclerView;

            // Both typefaces are loaded once per adapter and reused for every bound row.
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
            this.favoritesManager  =FavoriteRepository.getInstance();

        }

        /**
         * Builds the string map that the play, download, share and favourite actions receive. The
         * "_id" key holds the item's hash, which is what the favourite checks look up. A position
         * past the end still reaches getItemAt, which bounds-checks it and returns null, so the
         * method returns null for any position without a row, including a negative one.
         */
        public HashMap<String, String> getItemDetails(int clickedPosition) {
            if (clickedPosition <= getItemCount()) {
                RecentEntity item = getItemAt(clickedPosition);

                if (item != null) {
                    HashMap<String, String> selectedChannel = new HashMap<>();
                    selectedChannel.put("_id", item.hash);
                    selectedChannel.put("category", item.getCategory());
                    selectedChannel.put("name", item.name);
                    selectedChannel.put("description", item.description);
                    selectedChannel.put("language", item.getLanguage());
                    selectedChannel.put("img", item.img);
                    return selectedChannel;
                }
            }
            return null;
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // The layout is chosen once per view holder from the darkMode flag passed to the
            // constructor.
            if (darkMode) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_list_row_multiselector_dark, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_list_row_multiselector, parent, false);
            }
            return new ChannelViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every field of the recycled holder is reset here, the overlay included, so a reused
            // row never keeps the text or selection of an earlier row.
            final ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
            RecentItem item = displayedItems.get(position);

            channelHolder.nameView.setTypeface(boldTypeface);
            channelHolder.categoryView.setTypeface(regularTypeface);
            channelHolder.languageView.setTypeface(regularTypeface);
            channelHolder.moreButton.setOnClickListener(this);
            channelHolder.moreDelegateView.setOnClickListener(this);
            channelHolder.moreButton.setEnabled(true);
            channelHolder.moreButton.setVisibility(View.VISIBLE);
            // The position is stored as a tag on both overflow views, and onClick falls back to it
            // when the row's view holder cannot be found.
            channelHolder.moreButton.setTag(position);
            channelHolder.moreDelegateView.setTag(position);
            channelHolder.image.setErrorImageResId(R.drawable.bg_error);

            String description = item.getDescription();
            String name = item.getName();
            String category = item.getCategory();
            String img = item.getImg();
            String language = item.getLanguage();

            // A favourite is shown by putting the favorite_star string in front of the name; an
            // empty name clears the text instead, so a recycled row does not keep a stale label.
            if (!TextUtils.isEmpty(name)) {
                if (favoritesManager.containsId(item.getId())) {
                    String nameStar = App.getAppContext().getString(R.string.favorite_star) + name;
                    channelHolder.nameView.setText(nameStar);
                } else {
                    channelHolder.nameView.setText(name);
                }
            } else {
                channelHolder.nameView.setText("");
            }

            if (!TextUtils.isEmpty(language)) {
                channelHolder.languageView.setText(StringUtils.capitalizeWords(language));
            } else {
                channelHolder.languageView.setText("");
            }

            // Selection lives in the adapter by position, so rebinding after a scroll shows the
            // right overlay state for that row.
            channelHolder.imageOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.GONE);

            // The subtitle line shows the description when there is one; otherwise it shows the
            // category with capitalised words, and otherwise nothing.
            if (!TextUtils.isEmpty(description)) {
                channelHolder.categoryView.setText(description);
            } else if (!TextUtils.isEmpty(category)) {
                channelHolder.categoryView.setText(StringUtils.capitalizeWords(category));
            } else {
                channelHolder.categoryView.setText("");
            }

            channelHolder.image.setImageUrl(img, ImageCacheManager.getInstance().imageLoader);
        }


        @Nullable
        public RecentEntity getItemAt(int position) {
            // Positions outside 0 to getItemCount()-1 give null instead of throwing, and callers
            // such as the trash action and the filter skip null results.
            if (position >= 0 && position < getItemCount()) {
                // Wrap the displayed item in a new entity
                return new RecentEntity(displayedItems.get(position));
            } else {
                return null;
            }
        }


        @Override
        public int getItemCount() {
            return displayedItems == null ? 0 : displayedItems.size();
        }

        /**
         * The first call only announces an insert of the whole list. Later calls let DiffUtil
         * compare the old and new lists and send precise move, insert and remove events. For
         * example, going from ids [1,2] to [2,3] produces a removal for id 1 and an insertion for
         * id 3. The new list must not be null, since its size is read at once.
         */
        public void setItems(List<? extends RecentItem> items) {
            if (displayedItems == null) {
                displayedItems = items;
                notifyItemRangeInserted(0, items.size());
            } else {
                DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return displayedItems.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return items.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        // Rows are taken as the same entry when their ids match; they count as
                        // unchanged only when the id, hash and name all match too, so a rename
                        // triggers a rebind.
                        return displayedItems.get(oldItemPosition).getId() == items.get(newItemPosition).getId();
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        RecentItem newItem = items.get(newItemPosition);
                        RecentItem oldItem = displayedItems.get(oldItemPosition);
                        return newItem.getId() == oldItem.getId()
                                && AppUtils.objectsEqual(newItem.getHash(), oldItem.getHash())
                                && AppUtils.objectsEqual(newItem.getName(), oldItem.getName());
                    }
                });
                // The field is swapped only after the diff is computed, because the callback above
                // reads the old list through displayedItems.
                displayedItems = items;
                result.dispatchUpdatesTo(ChannelAdapter.this);
            }
        }

        @Override
        public Filter getFilter() {
            // A new filter is created on each call and reads allItems as it stands at that moment.
            return new ChannelFilter(allItems, this);
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.more:
                case R.id.more_delegate:
                    // The holder's live adapter position is preferred over the tag, which may be
                    // out of date after items move. If no holder contains the view, the tag from
                    // onBindViewHolder is used instead.
                    RecyclerView.ViewHolder clickedHolder = recyclerView.findContainingViewHolder(v);
                    clickedPosition = clickedHolder != null ? clickedHolder.getAdapterPosition() : (Integer) v.getTag();
                    final PopupMenu menu = new PopupMenu(context, v);
                    menu.setOnMenuItemClickListener(this);
                    MenuInflater menuInflater = menu.getMenuInflater();
                    HashMap<String, String> selectedChannel = getItemDetails(clickedPosition);
                    // The menu is shown only when the position still maps to an item. Favourite
                    // rows get the menu with the remove action, and all others get the plain one.
                    if (selectedChannel != null) {
                        if (favoritesManager.containsHash(selectedChannel.get("_id"))) {
                            menuInflater.inflate(R.menu.streams_remove_context_menu, menu.getMenu());
                        } else {
                            menuInflater.inflate(R.menu.streams_context_menu, menu.getMenu());
                        }
                        menu.show();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            HashMap<String, String> selectedChannel = getItemDetails(clickedPosition);

            switch (item.getItemId()) {
                case R.id.play:
                    ActivityLauncher.play(context, DashBoardActivity.class, selectedChannel);
                    break;
                case R.id.favorite:
                    // Refresh the favorite star in the name of the visible row
                    ActivityLauncher.toggleFavorite(context, selectedChannel);
                    // After the favourite is toggled, the row on screen is patched directly
                    // instead of being rebound; the star is added or removed by checking the
                    // favourite state again. Rows that are off screen have no holder and pick up
                    // the change the next time they are bound.
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(clickedPosition);
                    if (viewHolder != null) {
                        TextView nameTextView = viewHolder.itemView.findViewById(R.id.name);
                        if (nameTextView != null) {
                            String name = selectedChannel.get("name");

                            if (!TextUtils.isEmpty(name)) {
                                if (favoritesManager.containsHash(selectedChannel.get("_id"))) {
                                    String nameStar = context.getString(R.string.favorite_star) + name;
                                    nameTextView.setText(nameStar);
                                } else {
                                    nameTextView.setText(name);
                                }
                            }
                        }
                    }
                    break;
                case R.id.download:
                    ActivityLauncher.download(context, DashBoardActivity.class, selectedChannel);
                    break;
                case R.id.share:
                    ActivityLauncher.share(context, selectedChannel);
                    break;
                default:
                    // Unknown menu items return false so the popup does not count them as handled.
                    return false;
            }
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {

            // Removing an observer that is not registered throws IllegalStateException from the
            // observable backing the adapter; it is swallowed here so a repeated detach does not
            // crash.
            if (observer != null) {
                try {
                    super.unregisterAdapterDataObserver(observer);
                } catch (IllegalStateException e) {
                    //ignore
                }
            }
        }


    }

    /**
     * Caches the row's child views by id. onBindViewHolder uses each one without a null check, so
     * both row layouts must contain all these ids.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public NetworkImageView image;
        public TextView nameView;
        public TextView languageView;
        public TextView categoryView;
        public View moreButton;
        public View moreDelegateView;
        public View imageOverlay;

        public ChannelViewHolder(View view) {
            super(view);

            moreButton = view.findViewById(R.id.more);
            moreDelegateView = view.findViewById(R.id.more_delegate);
            imageOverlay = view.findViewById(R.id.image_overlay);
            image = view.findViewById(R.id.image);
            languageView = view.findViewById(R.id.language);
            nameView = view.findViewById(R.id.name);
            categoryView = view.findViewById(R.id.category);
        }
    }

    /**
     * Matches items by a case-insensitive substring of their name, using the default locale; for
     * example, the query "ne" keeps "News 24" and drops "Sports".
     */
    public static class ChannelFilter extends Filter {
        public final List<? extends RecentItem> items;
        public final ChannelAdapter adapter;

        public ChannelFilter(List<? extends RecentItem> items, ChannelAdapter adapter) {
            super();
            this.items = items;
            this.adapter = adapter;
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            final List<RecentItem> filteredItems = new ArrayList<>();

            // An empty or null query returns the full source list itself, which restores every
            // row.
            if (constraint == null || constraint.length() == 0) {
                results.count = items.size();
                results.values = items;
            } else {
                String searchQuery = constraint.toString();

                // Decides which list to search. If fewer rows are shown than the source holds, as
                // after an earlier search, the full source list is searched, so making a query
                // shorter can bring back rows. With 10 source items and 4 shown, all 10 are
                // scanned; with all 10 shown, the adapter's own rows are scanned.
                if (adapter.getItemCount() < items.size()) {
                    String filterPattern = searchQuery.toLowerCase(Locale.getDefault());
                    for (final RecentItem item : items) {
                        String name = item.getName();
                        if (name != null && name.toLowerCase(Locale.getDefault()).contains(filterPattern)) {
                            filteredItems.add(item);
                        }
                    }

                } else {
                    String filterPattern = searchQuery.toLowerCase(Locale.getDefault());

                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        // getItemAt wraps each displayed row in a new RecentEntity, so this branch
                        // adds new entity objects to the result, not the originals.
                        RecentEntity item = adapter.getItemAt(i);

                        if (item != null) {
                            String name = item.name;

                            if (name != null && name.toLowerCase(Locale.getDefault()).contains(filterPattern)) {
                                filteredItems.add(item);
                            }
                        }
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Results go through setItems, so the adapter's diff logic runs before the full
            // refresh.
            if (results != null) {
                adapter.setItems((List<RecentEntity>) results.values);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Update the subtitle of the given ActionMode based on the number of selected items.
     *
     * @param actionMode The ActionMode to update the subtitle for.
     */
    public final void updateSubtitle(ActionMode actionMode) {
        // A null mode is ignored, which covers calls made before any action mode has started.
        if (actionMode == null) {
            return;
        }

        int selectedCount = recentsAdapter.selectedPositions.size();
        String subtitle = null;

        if (selectedCount != 0) {
            // One selected item uses the items_one string; for more, the count goes in front of
            // items_multiple, so 3 becomes "3" followed by that text. A count of zero sets the
            // subtitle to null, which clears it.
            subtitle = selectedCount == 1 ? getString(R.string.items_one) : selectedCount + getString(R.string.items_multiple);
        }

        actionMode.setSubtitle(subtitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // The activity is known only if onAttach found a DashBoardActivity; without one, the
        // toolbar and colour setup is skipped.
        if (dashBoardActivity != null) {
            // Set the title and colors
            dashBoardActivity.setToolbarTitle(R.string.recents);
            dashBoardActivity.setWindowBackground(R.color.window_list_fragment_background);
            dashBoardActivity.setActionBarColor(R.color.actionbar_recent);
            dashBoardActivity.setStatusBarColor(R.color.status_bar_recent);
            dashBoardActivity.setDrawerEnabled(true);
            dashBoardActivity.setCheckedNavItem(2);

            // Set the window background based on the dark mode setting
            if (darkMode) {
                dashBoardActivity.setWindowBackground(R.color.window_fragment_background);
            } else {
                dashBoardActivity.setWindowBackground(R.color.window_list_fragment_background);
            }
        }

        Context context = getContext();
        if (context != null) {
            // Set the adapter for the recycler view and initialize the view model
            recentsAdapter = new ChannelAdapter(context, list, darkMode);
            setListAdapter(recentsAdapter);

            viewModel = new ViewModelProvider(this).get(ScheduleViewModel.class);

            // Observing with the view's lifecycle owner stops updates when the view is destroyed,
            // so a recreated view does not get a second observer.
            viewModel.items.observe(getViewLifecycleOwner(), new FavoritesDataObserver(this));
        }
    }



    @Override
    public void onDestroyView() {
        // Drops the references tied to the view and removes every listener added in onViewCreated,
        // so the destroyed list keeps no callbacks into this fragment.
        searchView = null;

        if (list != null) {
            list.removeOnScrollListener(scrollListener);
            list.setOnItemClickListener(null);
            list.setOnItemLongClickListener(null);
            list.removeOnChildAttachStateChangeListener(list.childAttachStateListener);
        }

        scrollListener = null;

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading and empty-state colours follow the dark mode preference read in onCreate.
        if (darkMode) {
            setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color_dark));
            setLoadingTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color_dark));
        } else {
            setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color));
            setLoadingTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color));
        }

        setEmptyIcon(R.drawable.ic_other_history);
        setEmptyText(R.string.empty_recent);

        // The keyboard listener gets the attached activity, which may be null; in that case it
        // does nothing.
        scrollListener = new KeyboardHidingScrollListener(dashBoardActivity);

        // Initialize and set up the list view
        ensureList();
        // Starts in the loading state, and the child attach listener is registered here and
        // removed again in onDestroyView.
        list.setIsLoading(true);
        list.addOnChildAttachStateChangeListener(list.childAttachStateListener);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.addOnScrollListener(scrollListener);

        RecyclerView.LayoutManager layoutManager;
        // Phones get a single column; other devices get a grid whose column count comes from a
        // resource. The cast below works for both because GridLayoutManager extends
        // LinearLayoutManager.
        if (getResources().getBoolean(R.bool.is_phone)) {
            layoutManager = new LinearLayoutManager(getContext());
        } else {
            layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.gridview_streams_items));
        }
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(layoutManager);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The activity is kept only if it is a DashBoardActivity; onDetach clears it so the
        // fragment holds no reference after it is detached.
        if (context instanceof DashBoardActivity) {
            this.dashBoardActivity = (DashBoardActivity) context;
        }
    }

    @Override
    public boolean onClose() {
        // Clear the search query if not empty
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            // Clears any text in the box, then always resets the filter with a null query, which
            // restores the full list even when the box was already empty.
            searchView.setQuery(null, true);
        }
        // Reset the filter
        recentsAdapter.getFilter().filter(null);
        // Reset the query variable
        query = null;
        // Indicate that the event has been consumed
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        if (context != null) {
            // The preference is read once per fragment instance, so a change takes effect only
            // when the fragment is created again.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            darkMode = sharedPref.getBoolean("com.sydavel.android.preferences.display.darkmode", false);

        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Expects the menu to already contain the action_search item with a SearchView as its
        // action view. Suggestions and searchable info are cleared, so the box acts only as a
        // local filter.
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setSuggestionsAdapter(null);
        searchView.setSearchableInfo(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        query = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dashBoardActivity = null;
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int pos, View v) {
        // A long press starts multi-select only when no mode is active and the fragment is not
        // paused; otherwise it returns false and is not consumed.
        if (actionMode == null && !paused) {
            // Check if dashBoardActivity is not null and start the action mode
            if (dashBoardActivity != null) {
                // The mode is started before the row is toggled, because onCreateActionMode clears
                // the selection; in the other order the pressed row would be cleared again at
                // once.
                actionMode = dashBoardActivity.startSupportActionMode(actionModeCallback);
                // Toggle the selection of the item at the given position
                recentsAdapter.toggleSelection(pos);
                // Get the view representing the overlay for the item
                View imageOverlay = v.findViewById(R.id.image_overlay);
                // Toggle the visibility of the overlay
                imageOverlay.setVisibility(imageOverlay.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                // Update the subtitle of the action mode
                updateSubtitle(actionMode);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Treat an empty search query as no query
        String newQuery = !TextUtils.isEmpty(query) ? query : null;
        // If the old filter is empty and there is no new query, do nothing
        if (this.query == null && newQuery == null) {
            // Skips filtering when there was no query and there still is none, for example when
            // the box goes from empty to empty.
            return true;
        }
        // If there is an active filter and the new query is the same as the old query, do nothing
        if (this.query != null && this.query.equals(newQuery)) {
            // A repeated identical query is ignored. Clearing the text after "ab" passes the empty
            // string to the filter, which returns the full list, and sets the stored query to
            // null.
            return true;
        }
        // Filter the items based on the new query
        recentsAdapter.getFilter().filter(query);
        // Remember the current query
        this.query = newQuery;
        // Indicate that the event has been consumed
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting is consumed without further action, since filtering already happens as the
        // text changes.
        return true;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        if (paused) {
            return;
        }

        // A negative position, such as a click that no longer maps to a row, is ignored.
        if (position < 0) {
            return;
        }

        // In multi-select a tap changes only the selection and the overlay of the tapped row;
        // outside it, a tap plays the channel.
        if (multiSelectMode) {
            // Toggle the selection of the item at the given position
            recentsAdapter.toggleSelection(position);
            // Set the visibility of the overlay based on the selection state
            boolean selected = recentsAdapter.isSelected(position);
            v.findViewById(R.id.image_overlay).setVisibility(selected ? View.VISIBLE : View.GONE);
            // Update the subtitle of the action mode
            updateSubtitle(actionMode);
        } else {
            // Get the details of the selected item
            if (position < recentsAdapter.getItemCount()) {
                // The map may be null if the row has vanished, and it is passed to the player as
                // it is.
                HashMap<String, String> selectedItem = recentsAdapter.getItemDetails(position);
                ActivityLauncher.play(getActivity(), DashBoardActivity.class, selectedItem);
                // Clear the selection
                recentsAdapter.clearSelection();
            }
        }
    }

}
