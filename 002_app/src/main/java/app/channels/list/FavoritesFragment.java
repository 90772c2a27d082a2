/*
 * Shows the favorite channels as a list or grid, with search filtering, multi-selection deletion
 * and a per-row overflow menu. onCreate reads the dark-mode preference. onActivityCreated builds a
 * ChannelAdapter and observes FavoritesViewModel.items through FavoritesListObserver, which feeds
 * each list to setItems and to filteredItems. Search text goes from onQueryTextChange to a new
 * ChannelFilter built over filteredItems, whose matches replace the adapter's rows. A long click
 * starts an ActionMode that sets multiSelect; while it is set, clicks toggle selection instead of
 * playing, and the trash action removes the selected favorites through the view model.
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
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageCacheManager;
import app.library.FavoriteItem;
import app.library.FavoriteRepository;
import app.text.StringUtils;
import app.ui.list.RecyclerListFragment;
import app.eldabex.AppUtils;
import app.viewmodel.FavoritesViewModel;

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

public class FavoritesFragment
    extends RecyclerListFragment
    implements SearchView.OnQueryTextListener,
    SearchView.OnCloseListener,
    EmptyRecyclerView.ItemLongClickListener,
    EmptyRecyclerView.ItemClickListener {

    /**
     * Assigned in onCreateOptionsMenu and cleared in onDestroyView.
     */
    public SearchView searchView;
    /**
     * Last applied search text, null when no filter is active; onQueryTextChange compares new text
     * against it to skip repeat filtering.
     */
    public String query;
    /**
     * Read in onCreate, before the view exists, and used to pick colors and the row layout.
     */
    public boolean darkTheme;
    /**
     * True from onCreateActionMode until onDestroyActionMode; it switches onItemClick from playing
     * an item to toggling its selection.
     */
    public boolean multiSelect = false;
    /**
     * Non-null only while an action mode is open, which stops onItemLongClick from starting a
     * second one.
     */
    public ActionMode actionMode;
    /**
     * Set in onAttach only when the host is a DashBoardActivity, and cleared in onDetach.
     */
    public DashBoardActivity activity;
    public ChannelAdapter favoritesAdapter;
    public FavoritesViewModel viewModel;
    /**
     * Created in onViewCreated and removed from the list in onDestroyView.
     */
    public KeyboardHidingScrollListener scrollListener;

    /**
     * Runs the multi-selection mode. Creation turns selection on and recolors the bars,
     * destruction restores the colors and resets all selection state, and the menu items select
     * all, clear, or delete.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            switch (id) {
                case R.id.select_all: {
                    // With 3 rows, positions 0, 1 and 2 are marked, and each row is refreshed so
                    // its overlay is rebound.
                    int count = favoritesAdapter.getItemCount();
                    for (int i = 0; i < count; i++) {
                        favoritesAdapter.selectedPositions.put(i, true);
                        favoritesAdapter.notifyItemChanged(i);
                    }
                    updateSubtitle(actionMode);
                    return true;
                }
                case R.id.select_none: {
                    favoritesAdapter.clearSelection();
                    updateSubtitle(actionMode);
                    return true;
                }
                case R.id.trash: {
                    // Each selected position is mapped to its item first; getItem returns null for
                    // a position outside the current rows, and that position is skipped.
                    ArrayList<Integer> selectedItems = (ArrayList<Integer>) favoritesAdapter.getSelectedPositions();
                    for (int pos : selectedItems) {
                        FavoriteItem favoriteItem = favoritesAdapter.getItem(pos);
                        if (favoriteItem != null) {
                            // Removal goes through the view model, and the updated list returns
                            // through FavoritesListObserver.
                            viewModel.removeFavorite(favoriteItem.getId());
                        }
                    }
                    // Finishing runs onDestroyActionMode, which clears the selection and resets
                    // multiSelect and actionMode.
                    mode.finish();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.actionbar_listactivity_context_menu, menu);
            multiSelect = true;
            // A new mode always starts with no selected rows.
            favoritesAdapter.clearSelection();
            if (activity != null) {
                activity.setStatusBarColor(R.color.status_bar_multiselection);
                activity.setActionModeColor(mode, R.color.actionbar_multiselection);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (activity != null) {
                // Closing the mode puts back the recent-screen colors, not the favorite colors set
                // in onActivityCreated.
                activity.setStatusBarColor(R.color.status_bar_recent);
                activity.setActionBarColor(R.color.actionbar_recent);
            }
            favoritesAdapter.clearSelection();
            multiSelect = false;
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateSubtitle(mode);
            // Returns false because the menu is left unchanged; only the subtitle is refreshed.
            return false;
        }
    };

    @Override
    public boolean onItemLongClick(RecyclerView parent, int position, View view) {
        // Nothing happens while a mode is already open, the fragment is paused, or no
        // DashBoardActivity is attached.
        if (actionMode != null || paused || activity == null) {
            return false;
        }
        // startSupportActionMode runs onCreateActionMode, which clears the selection, so the
        // toggle must come after it to stick.
        actionMode = activity.startSupportActionMode(actionModeCallback);
        favoritesAdapter.toggleSelection(position);
        View imageOverlay = view.findViewById(R.id.image_overlay);
        // The pressed row's overlay is flipped directly, so it changes without waiting for a
        // rebind.
        imageOverlay.setVisibility(imageOverlay.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        updateSubtitle(actionMode);
        return true;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // Negative positions, such as a row no longer bound, are ignored in both modes.
        if (paused || position < 0) {
            return;
        }

        if (!multiSelect) {
            // Positions past the adapter's end are dropped before the lookup.
            if (position >= favoritesAdapter.getItemCount()) {
                return;
            }
            HashMap<String, String> item = favoritesAdapter.getItemData(position);
            ActivityLauncher.play(getActivity(), DashBoardActivity.class, item);
            // Any leftover selection is cleared after the player is launched.
            favoritesAdapter.clearSelection();
        } else {
            favoritesAdapter.toggleSelection(position);
            View imageOverlay = view.findViewById(R.id.image_overlay);
            // The overlay here follows isSelected instead of flipping, so it matches the selection
            // state.
            imageOverlay.setVisibility(favoritesAdapter.isSelected(position) ? View.VISIBLE : View.GONE);
            updateSubtitle(actionMode);
        }
    }

    /**
     * Sets the subtitle from the selection count. No subtitle is shown for 0 and the single-item
     * string for 1; otherwise the count is followed by the plural string, so 4 selected gives 4
     * and then that string. A null mode does nothing.
     */
    public final void updateSubtitle(ActionMode actionMode) {
        if (actionMode == null) {
            return;
        }
        String subtitle = null;
        int count = favoritesAdapter.selectedPositions.size();
        if (count != 0) {
            if (count == 1) {
                subtitle = getString(R.string.items_one);
            } else {
                subtitle = count + getString(R.string.items_multiple);
            }
        }
        actionMode.setSubtitle(subtitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enables the options menu so onCreateOptionsMenu wires up the search view.
        setHasOptionsMenu(true);
        final DashBoardActivity act = (DashBoardActivity) getActivity();
        if (act != null) {
            act.setToolbarTitle(R.string.favorites);
            act.setActionBarColor(R.color.actionbar_favorite);
            act.setStatusBarColor(R.color.status_bar_favorite);
            act.setDrawerEnabled(true);
            // Marks navigation entry 1 as checked in the host's drawer.
            act.setCheckedNavItem(1);
            act.setWindowBackground(darkTheme ? R.color.window_fragment_background : R.color.window_list_fragment_background);
        }

        Context context = getContext();
        if (context != null) {
            // The adapter has to exist before observing starts, because FavoritesListObserver
            // writes into favoritesAdapter.
            favoritesAdapter = new ChannelAdapter(context, darkTheme);
            super.setListAdapter(favoritesAdapter);
            viewModel = new ViewModelProvider(this).get(FavoritesViewModel.class);
            // Bound to the view lifecycle, so delivery stops when the view is destroyed and
            // restarts with the next view.
            viewModel.items.observe(getViewLifecycleOwner(), new FavoritesListObserver(this));
        }
    }

    @Override
    public void onDestroyView() {
        searchView = null;
        // Undoes the listener wiring done in onViewCreated before the superclass tears down the
        // view.
        if (list != null) {
            list.removeOnScrollListener(scrollListener);

            list.setOnItemClickListener(null);
            list.removeOnChildAttachStateChangeListener(list.childAttachStateListener);
        }

        scrollListener = null;

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Progress and empty-text colors follow the theme read in onCreate.
        if (darkTheme) {
            setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color_dark));
            setLoadingTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color_dark));
        } else {
            setProgressColor(ContextCompat.getColor(App.getAppContext(), R.color.progress_bar_indeterminate_color));
            setLoadingTextColor(ContextCompat.getColor(App.getAppContext(), R.color.grey_empty_text_color));
        }
        setEmptyIcon(R.drawable.ic_other_favorite);
        setEmptyText(R.string.empty_favorites);

        // Gets the activity set in onAttach, which is null if the host is not a DashBoardActivity.
        scrollListener = new KeyboardHidingScrollListener(activity);

        // ensureList must run before list is used below.
        ensureList();
        // Loading stays on until the first emission reaches FavoritesListObserver.
        list.setIsLoading(true);

        list.addOnChildAttachStateChangeListener(list.childAttachStateListener);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.addOnScrollListener(scrollListener);

        LinearLayoutManager layout = null;
        // Phones get a single-column linear layout and other devices a grid with a column count
        // from resources; GridLayoutManager extends LinearLayoutManager, so both fit one variable.
        if (getResources().getBoolean(R.bool.is_phone)) {
            layout = new LinearLayoutManager(getContext());
        } else {
            layout = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.gridview_streams_items));
        }
        layout.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(layout);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Any other host leaves activity null, and every use of it is guarded or tolerant of that.
        if (context instanceof DashBoardActivity) {
            this.activity = (DashBoardActivity) context;
        }
    }

    @Override
    public boolean onClose() {
        // Clearing the text with submit set to true, then filtering on null, brings back the full
        // filteredItems list; returning true overrides the SearchView's default close handling.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, true);
        }
        favoritesAdapter.getFilter().filter(null);
        query = null;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference falls back to the light theme.
            darkTheme = prefs.getBoolean("com.sydavel.android.preferences.display.darkmode", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Connects the search action's view to this fragment for text and close events, with no
        // suggestions and no searchable configuration.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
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

        activity = null;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text is treated as null, and filtering runs only when the text differs from query.
        // For example, null to "ab" filters on "ab", and "ab" again returns early; clearing to ""
        // sets query to null and filters on null, which restores the full list.
        if (TextUtils.isEmpty(newText)) {
            newText = null;
        }

        if (query == null && newText == null) {
            // Both queries are null, no filtering needed
            return true;
        }

        if (query != null && query.equals(newText)) {
            return true;
        }

        query = newText;
        // Each call builds a new filter, so it works from the lists as they are at this moment.
        favoritesAdapter.getFilter().filter(query);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on each change, so submit only marks the event handled.
        return true;
    }

    /**
     * Matches favorites by case-insensitive name substring on the Filter's worker thread, then
     * publishes the matches to the adapter. Both lists are copied at construction, so later
     * changes to the source or the adapter do not affect a running filter.
     */
    public static class ChannelFilter extends Filter {
        public List<? extends FavoriteItem> items;
        public ChannelAdapter adapter;

        public ChannelFilter(List<? extends FavoriteItem> items, ChannelAdapter adapter) {
            this.items = new ArrayList<FavoriteItem>(items);
            this.adapter = adapter;
            // Snapshot of the visible rows; an adapter with no items yet gives an empty snapshot.
            this.shown = (adapter.items == null) ? new ArrayList<FavoriteItem>() : new ArrayList<FavoriteItem>(adapter.items);
        }

        // Copy of the adapter's rows, taken when the filter is created.
        public final List<FavoriteItem> shown;

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // A null or empty constraint returns the whole source list.
            FilterResults results = new FilterResults();

            List<FavoriteItem> filteredData = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                results.count = items.size();
                results.values = items;
            } else {
                // Fewer shown rows than source items means the search runs over the full source;
                // otherwise it runs over the shown rows. For example, 5 source items with 2 shown
                // and constraint "Ne" tests all 5 names for "ne". Items with a null name never
                // match.
                if (shown.size() < items.size()) {
                    constraint = constraint.toString().toLowerCase(Locale.getDefault());
                    for (FavoriteItem item : items) {
                        String name = item.getName();
                        if (name != null) {
                            name = name.toLowerCase(Locale.getDefault());
                            if (name.contains(constraint)) {
                                //add if the mitem is matching the filter
                                filteredData.add(item);
                            }
                        }
                    }
                } else {
                    constraint = constraint.toString().toLowerCase(Locale.getDefault());
                    int count = shown.size();
                    for (int i = 0; i < count; i++) {
                        FavoriteItem item = shown.get(i);
                        if (item != null) {
                            String name = item.getName();
                            if (name != null) {
                                name = name.toLowerCase(Locale.getDefault());
                                if (name.contains(constraint)) {
                                    //add if the mitem is matching the filter
                                    filteredData.add(item);
                                }
                            }
                        }
                    }
                }
                // The count and values come from the matches, which may be an empty list.
                results.count = filteredData.size();
                results.values = filteredData;
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                // setItems already dispatches diff updates, and a full data-change notice follows.
                adapter.setItems((List<FavoriteItem>) results.values);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up the row's views by id once per inflated row, so binding does not repeat the
     * lookups.
     */
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {

        public View moreButton;
        public View moreDelegate;
        public View imageOverlay;
        public NetworkImageView image;
        public TextView language;
        public TextView name;
        public TextView category;

        public ChannelViewHolder(View row) {
            super(row);
            moreButton = row.findViewById(R.id.more);
            moreDelegate = row.findViewById(R.id.more_delegate);
            imageOverlay = row.findViewById(R.id.image_overlay);
            image = (NetworkImageView) row.findViewById(R.id.image);
            language = (TextView) row.findViewById(R.id.language);
            name = (TextView) row.findViewById(R.id.name);
            category = (TextView) row.findViewById(R.id.category);
        }
    }

    /**
     * Adapter over FavoriteItem rows that keeps selection state from SelectableAdapter and adds an
     * overflow popup and name filtering. items is what the list displays and is null before the
     * first setItems. filteredItems is the full list that FavoritesListObserver keeps current, and
     * getFilter uses it as the source.
     */
    public static class ChannelAdapter extends SelectableAdapter
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, Filterable {

        public static final String TAG = ChannelAdapter.class.getName();
        public final Context context;
        public final Typeface regularTypeface;
        public final Typeface boldTypeface;
        public List<? extends FavoriteItem> items;
        public List<FavoriteItem> filteredItems = new ArrayList<FavoriteItem>();
        public FavoriteRepository favorites;
        public boolean darkTheme;

        /**
         * Adapter position of the row whose overflow was last tapped; onMenuItemClick reads it to
         * find the item.
         */
        public int selectedPosition;

        public ChannelAdapter(Context context, boolean darkTheme) {
            this.darkTheme = darkTheme;
            this.context = context;
            // Both typefaces are loaded once here and reused on every bind.
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
            final Context appContext = App.getAppContext();
            favorites = FavoriteRepository.getInstance();

        }

        /**
         * Rows are recycled, so overlay visibility is reset from the selection on every bind. Both
         * overflow views carry the view holder as their tag for onClick.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {
            final ChannelViewHolder vh = (ChannelViewHolder) holder;
            // Unlike getItem, there is no bounds check here; index must be inside items.
            final FavoriteItem item = items.get(index);

            vh.name.setTypeface(boldTypeface);
            vh.category.setTypeface(regularTypeface);
            vh.language.setTypeface(regularTypeface);
            // Every row shares this adapter as its click handler and tells rows apart by tag.
            vh.moreButton.setOnClickListener(ChannelAdapter.this);
            vh.moreDelegate.setOnClickListener(this);
            vh.moreButton.setEnabled(true);
            vh.moreButton.setVisibility(View.VISIBLE);
            vh.moreButton.setTag(vh);
            vh.moreDelegate.setTag(vh);

            vh.image.setErrorImageResId(R.drawable.bg_error);

            String description = item.getDescription();
            String name = item.getName();
            String category = item.getLanguage();
            String imgPath = item.getImg();
            String language = item.getCategory();

            if (!TextUtils.isEmpty(name)) {
                // A name whose id is in the favorite repository gets the favorite-star string in
                // front.
                if (favorites.containsId(item.getId())) {
                    String favorite = context.getString(R.string.favorite_star) + name;
                    vh.name.setText(favorite);
                } else {
                    vh.name.setText(name);
                }
            } else {
                // Empty values set "" so a recycled row does not keep the previous row's text.
                vh.name.setText("");
            }

            if (!TextUtils.isEmpty(language)) {
                language = StringUtils.capitalizeWords(language);
                vh.language.setText(language);
            } else {
                vh.language.setText("");
            }
            vh.imageOverlay.setVisibility(isSelected(index) ? View.VISIBLE : View.GONE);
            // The description takes priority for this line; only when it is empty is the
            // capitalized fallback shown.
            if (!TextUtils.isEmpty(description)) {
                vh.category.setText(description);
            } else if (!TextUtils.isEmpty(category)) {
                category = StringUtils.capitalizeWords(category);
                vh.category.setText(category);
            } else {
                vh.category.setText("");
            }
            // Loads through the shared image loader; the error drawable set above appears if
            // loading fails.
            vh.image.setImageUrl(imgPath, ImageCacheManager.getInstance().imageLoader);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The theme flag picks the dark or light row; both rows use the same holder, so they
            // need the same view ids.
            LayoutInflater inflater;
            if (darkTheme) {
                inflater = LayoutInflater.from(parent.getContext());
                View row = inflater.inflate(R.layout.channels_list_row_multiselector_dark, parent, false);
                return new FavoritesFragment.ChannelViewHolder(row);
            } else {
                inflater = LayoutInflater.from(parent.getContext());
                View row = inflater.inflate(R.layout.channels_list_row_multiselector, parent, false);
                return new FavoritesFragment.ChannelViewHolder(row);
            }
        }

        public FavoriteItem getItem(int i) {
            // Returns null for a negative or out-of-range index, and for any index while items is
            // null, since the count is then 0.
            if (i < 0 || i >= getItemCount()) {
                return null;
            }
            return items.get(i);
        }

        public HashMap<String, String> getItemData(int index) {
            // Builds the string map passed to ActivityLauncher, with keys _id (the hash),
            // category, name, description, language and img. Returns null whenever getItem does.
            if (index <= getItemCount()) {
                final FavoriteItem item = getItem(index);
                if (item == null) {
                    return null;
                }
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("_id", item.getHash());
                data.put("category", item.getLanguage());
                data.put("name", item.getName());
                data.put("description", item.getDescription());
                data.put("language", item.getCategory());

                data.put("img", item.getImg());

                return data;
            }
            return null;
        }

        public void setItems(final List<? extends FavoriteItem> items) {
            // The first call stores the list and reports every row inserted. Later calls diff old
            // rows against new by id, then by id, hash and name, and dispatch only the changes.
            if (this.items == null) {
                this.items = items;
                notifyItemRangeInserted(0, items.size());
            } else {
                DiffUtil.Callback callback = new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return ChannelAdapter.this.items.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return items.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        return ChannelAdapter.this.items.get(oldItemPosition).getId() == items.get(newItemPosition).getId();
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        FavoriteItem newItem = items.get(newItemPosition);
                        FavoriteItem oldItem = ChannelAdapter.this.items.get(oldItemPosition);
                        return (newItem.getId() == oldItem.getId()) &&
                            AppUtils.objectsEqual(newItem.getHash(), oldItem.getHash()) &&
                            AppUtils.objectsEqual(newItem.getName(), oldItem.getName());
                    }
                };

                DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);

                // items is swapped after calculateDiff, which reads the old list through
                // this.items, and before dispatch, so observers see the new list when notified.
                this.items = items;
                result.dispatchUpdatesTo(this);
            }
        }

        @Override
        public void unregisterAdapterDataObserver(@NonNull RecyclerView.AdapterDataObserver observer) {
            // Null observers are ignored, and the IllegalStateException the superclass throws for
            // an observer that is not registered is swallowed.
            if (observer != null) {
                try {
                    super.unregisterAdapterDataObserver(observer);
                } catch (IllegalStateException ignored) {
                }
            }
        }

        @Override
        public Filter getFilter() {
            // Each call makes a new filter over filteredItems and a snapshot of the shown rows.
            return new FavoritesFragment.ChannelFilter(filteredItems, this);
        }

        @Override
        public int getItemCount() {
            // 0 before the first setItems.
            return (items == null) ? 0 : items.size();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.more:
                case R.id.more_delegate:
                    // The row is found from the holder stored in the tag. A row already removed
                    // gives position -1, for which getItemData returns null and no popup is shown.
                    selectedPosition = ((ChannelViewHolder) view.getTag()).getAdapterPosition();
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    popupMenu.setOnMenuItemClickListener(this);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    final HashMap<String, String> item = getItemData(selectedPosition);
                    if (item == null) {
                        return;
                    }
                    // The menu offers removal when the item's hash is already a favorite, and the
                    // plain stream menu otherwise.
                    inflater.inflate((favorites.containsHash(item.get("_id"))) ? R.menu.streams_remove_context_menu : R.menu.streams_context_menu, popupMenu.getMenu());
                    popupMenu.show();
                    break;
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Uses the map for selectedPosition, which may be null if that row is gone; unknown
            // ids return false so other handlers can take them.
            HashMap<String, String> itemData = getItemData(selectedPosition);
            switch (item.getItemId()) {
                case R.id.share:
                    ActivityLauncher.share(context, itemData);
                    return true;
                case R.id.play:
                    ActivityLauncher.play(context, DashBoardActivity.class, itemData);
                    return true;
                case R.id.download:
                    ActivityLauncher.download(context, DashBoardActivity.class, itemData);
                    return true;
                case R.id.favorite:
                    ActivityLauncher.toggleFavorite(context, itemData);
                    return true;
                default:
                    return false;
            }
        }
    }
}
