/*
 * Builds the dashboard screen: a grid of categories, a horizontal row of recent items and a
 * horizontal row of live items, where each row ends in an extra item that opens a fuller list
 * screen. onCreateView sets up the adapters and click listeners, then observes two fragment-scoped
 * view models whose observers receive this fragment. While the fragment is resumed, a handler
 * reruns refreshRunnable to reload the live items, and onPause and onDestroyView cancel it. The
 * click listeners share the paused flag and the attached activity, and the more buttons open a
 * play, download or share popup menu.
 */
package app.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.list.CategoryListFragment;
import app.channels.list.LiveFragment;
import app.channels.list.RecentsFragment;
import app.image.ImageCacheManager;
import app.library.RecentItem;
import app.viewmodel.LiveViewModel;
import app.viewmodel.ScheduleViewModel;

import app.util.ActivityLauncher;

import com.android.volley.toolbox.NetworkImageView;
import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.views.EmptyErrorRecyclerView;
import com.sydavel.views.EmptyRecyclerView;
import com.sydavel.views.ExpandableHeightGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DashboardFragment extends Fragment {
    public static final String TAG = DashboardFragment.class.getName();
    public EmptyRecyclerView recyclerView;
    public EmptyErrorRecyclerView liveRecyclerView;
    public ExpandableHeightGridView gridView;
    public View welcomeView;
    /**
     * Bound to the looper of the thread that constructs the fragment. Every refresh is posted
     * through it, so removeCallbacksAndMessages(null) on it cancels any pending refresh at once.
     */
    public Handler handler = new Handler();
    /**
     * Set first in onPause and cleared last in onResume; every click listener ignores input while
     * it is true.
     */
    public boolean paused;
    /**
     * Set in onAttach only when the host is a FragmentActivity and cleared in onDetach; the
     * listeners use it for fragment transactions and return early while it is null.
     */
    public FragmentActivity activity;
    /**
     * Default shared preferences, read in onCreateView and onResume. onDetach sets it to null,
     * which is why onResume checks it before use.
     */
    public SharedPreferences preferences;
    public RecentAdapter recentAdapter;
    public LiveAdapter liveAdapter;
    public CategoryAdapter categoryAdapter;
    /**
     * Fragment-scoped live view model. refreshRunnable calls loadLive on it and skips that call
     * until onCreateView has assigned it.
     */
    public LiveViewModel viewModel;

    public EmptyErrorRecyclerView.ErrorItemClickListener liveItemClickListener = new EmptyErrorRecyclerView.ErrorItemClickListener() {
        @Override
        public void onItemClick(final RecyclerView parent, final int position, final View itemView) {
            // Clicks while paused, detached or on a position being laid out are ignored.
            if (paused || position < 0 || activity == null) {
                return;
            }
            // Positions past the loaded items replace the screen with LiveFragment
            if (position < liveAdapter.items.size()) {
                // The extra row is last, so every lower position is a loaded map. For example,
                // with 25 items, positions 0 to 24 start playback and position 25 opens the list
                // screen.
                ActivityLauncher.play(getActivity(), DashBoardActivity.class, liveAdapter.items.get(position));
            } else {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Popping every back stack entry puts the new screen directly over the base screen
                // instead of stacking it on earlier ones. The pop is queued before this commit, so
                // it runs first.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Recording the replace lets Back undo it and leave the list screen.
                transaction.addToBackStack(null);
                transaction.replace(R.id.fragment_container, new LiveFragment(), LiveFragment.class.getName()).commit();
            }
        }
    };

    public EmptyRecyclerView.ItemClickListener recentItemClickListener = new EmptyRecyclerView.ItemClickListener() {
        @Override
        public void onItemClick(final RecyclerView parent, final int position, final View itemView) {
            if (paused || position < 0 || activity == null) {
                return;
            }
            // View type 1 is the trailing extra row at position items.size(). Every other position
            // maps to a RecentItem, which plays with the map built by getItemMap.
            if (recentAdapter.getItemViewType(position) != 1) {
                final HashMap<String, String> values = recentAdapter.getItemMap(position);
                ActivityLauncher.play(getActivity(), DashBoardActivity.class, values);
            }
            else {
                // As with the live row, the whole back stack is cleared before the replace, so
                // RecentsFragment sits one step above the base screen.
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Fragment fragment = new RecentsFragment();
                transaction.addToBackStack(null);
                transaction.replace(
                        R.id.fragment_container,
                        fragment,
                        RecentsFragment.class.getName()
                ).commit();
            }
        }
    };

    public EmptyErrorRecyclerView.ErrorButtonClickListener liveButtonClickListener = new EmptyErrorRecyclerView.ErrorButtonClickListener() {
        @Override
        public void onButtonClick() {
            // Posting refreshRunnable with no delay reloads the live list now. The runnable first
            // removes every pending callback, so this also restarts the three-minute timer instead
            // of adding a second one.
            handler.postDelayed(refreshRunnable, 0L);
        }
    };

    public View.OnClickListener welcomeCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The listener is attached only to the close button, and the id check keeps it inert
            // on any other view.
            if (view.getId() != R.id.welcome_button_close) {
                return;
            }
            // Storing false makes onCreateView skip the welcome panel on later visits. apply
            // writes the value in the background.
            PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putBoolean("com.sydavel.android.preferences.system.welcome", false)
                    .apply()
            ;
            if (welcomeView != null) {
                welcomeView.setVisibility(View.GONE);
            }
        }
    };

    public AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (paused || activity == null) {
                return;
            }
            final CategoryListFragment fragment = new CategoryListFragment();
            // The tapped grid position becomes the category index, which follows the order of the
            // categories string array that CategoryAdapter renders.
            fragment.categoryIndex = position;
            // Unlike the recent and live rows, this does not clear the back stack, so Back
            // reverses the replace and returns from the category list to this screen.
            activity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment, CategoryListFragment.class.getName())
                    .addToBackStack(null)
                    .commit()
            ;
        }
    };

    // Reloads the live list every three minutes while the fragment is resumed.
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing all pending callbacks first keeps only one refresh scheduled, even when
            // onResume and the retry button both post this runnable.
            handler.removeCallbacksAndMessages(null);
            // viewModel stays null until onCreateView runs; the timer keeps rescheduling either
            // way.
            if (viewModel != null) {
                viewModel.loadLive();
            }
            // 3 * 60 * 1000 = 180000 ms, so the next reload starts three minutes after this one.
            handler.postDelayed(this, 3 * 60 * 1000);
        }
    };

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        final View rootView = inflater.inflate(R.layout.dashboard_fragment_layout, container, false);
        gridView = rootView.findViewById(R.id.gridview);
        welcomeView = rootView.findViewById(R.id.welcome);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        liveRecyclerView = rootView.findViewById(R.id.recyclerview_live);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The welcome flag defaults to true, so the panel is shown and its close button wired
        // until the close button stores false.
        if (preferences.getBoolean("com.sydavel.android.preferences.system.welcome", true)) {
            welcomeView.setVisibility(View.VISIBLE);
            View closeButton = welcomeView.findViewById(R.id.welcome_button_close);
            closeButton.setOnClickListener(welcomeCloseClickListener);
        }
        // CategoryAdapter reads its titles and icons from resource arrays when it is constructed.
        // onDestroyView recycles its TypedArray, so each new view gets a fresh adapter.
        categoryAdapter = new CategoryAdapter(getContext());
        // An empty StateListDrawable draws nothing, which removes the default grid selection
        // highlight.
        gridView.setSelector(new StateListDrawable());
        gridView.setAdapter(categoryAdapter);
        gridView.setOnItemClickListener(categoryClickListener);
        gridView.setExpanded(true);
        LinearLayoutManager recentLayoutManager = new LinearLayoutManager(getContext());
        recentLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager liveLayoutManager = new LinearLayoutManager(getContext());
        liveLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        View viewRecentEmpty = rootView.findViewById(R.id.recyclerview_empty);
        View viewLiveEmpty = rootView.findViewById(R.id.recyclerview_live_empty);
        View viewLiveErrorEmpty = rootView.findViewById(R.id.recyclerview_live_error_empty);
        // Dark mode is read once here for the adapters' popup menus. onResume reads it again, so a
        // later change reaches the existing adapters.
        boolean dark = preferences.getBoolean("com.sydavel.android.preferences.display.darkmode", false);
        recentAdapter = new RecentAdapter(getActivity(), dark);
        liveAdapter = new LiveAdapter(getContext(), dark);
        // Each recycler view registers its own child attach listener, and onDestroyView removes
        // that same instance.
        recyclerView.addOnChildAttachStateChangeListener(recyclerView.childAttachStateListener);
        recyclerView.setOnItemClickListener(recentItemClickListener);
        recyclerView.setLayoutManager(recentLayoutManager);
        recyclerView.setAdapter(recentAdapter);
        recyclerView.setEmptyView(viewRecentEmpty);
        recyclerView.setHasFixedSize(true);
        liveRecyclerView.addOnChildAttachStateChangeListener(liveRecyclerView.childAttachStateListener);
        liveRecyclerView.setOnItemClickListener(liveItemClickListener);
        liveRecyclerView.setOnButtonClickListener(liveButtonClickListener);
        liveRecyclerView.setAdapter(liveAdapter);
        liveRecyclerView.setLayoutManager(liveLayoutManager);
        liveRecyclerView.setEmptyView(viewLiveEmpty);
        liveRecyclerView.setEmptyErrorView(viewLiveErrorEmpty);
        liveRecyclerView.setHasFixedSize(true);
        // ViewModelProvider(this) scopes both view models to the fragment, so they outlive a
        // recreated view. The observers are bound to the view lifecycle owner and are removed with
        // each view.
        this.viewModel = new ViewModelProvider(this).get(LiveViewModel.class);
        viewModel.liveData.observe(getViewLifecycleOwner(), new StateObserver(this));
        final ScheduleViewModel scheduleViewModel = new ViewModelProvider(this).get(ScheduleViewModel.class);
        scheduleViewModel.items.observe(getViewLifecycleOwner(), new LimitedListObserver(this));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending refresh, so no reload is started on behalf of a view that is being
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        // Recycling returns the TypedArray to the system. The grid must not draw from it
        // afterwards, which is why its adapter is cleared just below.
        if (categoryAdapter.selectors != null) {
            categoryAdapter.selectors.recycle();
        }
        // Passing null clears the live list and notifies the adapter, leaving zero rows.
        liveAdapter.setItems(null);
        if (gridView != null) {
            gridView.setAdapter(null);
            gridView = null;
        }
        // Listeners and adapters are detached from the old views before the references to those
        // views are dropped.
        if (recyclerView != null) {
            recyclerView.setOnItemClickListener(null);
            recyclerView.removeOnChildAttachStateChangeListener(recyclerView.childAttachStateListener);
            recyclerView.setAdapter(null);
        }
        if (liveRecyclerView != null) {
            liveRecyclerView.setOnButtonClickListener(null);
            liveRecyclerView.setOnItemClickListener(null);
            liveRecyclerView.removeOnChildAttachStateChangeListener(liveRecyclerView.childAttachStateListener);
            liveRecyclerView.setAdapter(null);
        }
        recyclerView = null;
        liveRecyclerView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting with no delay starts a refresh as soon as the fragment resumes. The runnable
        // then reschedules itself until onPause removes it.
        handler.postDelayed(refreshRunnable, 0);
        // preferences is null between onDetach and the next onCreateView. Otherwise the current
        // dark mode setting is pushed into both adapters, so new popup menus use the matching
        // theme.
        if (preferences != null) {
            final boolean darkMode = preferences.getBoolean("com.sydavel.android.preferences.display.darkmode", false);
            if (recentAdapter != null) {
                recentAdapter.darkMode = darkMode;
            }
            if (liveAdapter != null) {
                liveAdapter.darkMode = darkMode;
            }
        }
        // Clicks are accepted only after the resume work above has finished.
        paused = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a DashBoardActivity, because the cast throws ClassCastException for any
        // other activity. A null activity skips the toolbar, color and drawer setup.
        final DashBoardActivity activity = (DashBoardActivity) getActivity();
        if (activity != null) {
            activity.setToolbarTitle(R.string.app_name);
            activity.setWindowBackground(R.color.window_fragment_background);
            activity.setActionBarColor(R.color.actionbar_dashboard);
            activity.setStatusBarColor(R.color.status_bar_dashboard);
            activity.setDrawerEnabled(true);
            activity.setCheckedNavItem(0);
        }
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        // The column count comes from an integer resource, so it is read again for the new
        // configuration, for example after a rotation.
        gridView.setNumColumns(getResources().getInteger(R.integer.gridview_category_items));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both references stops the fragment from holding the old activity. The listeners
        // and onResume check for null.
        activity = null;
        preferences = null;
    }

    @Override
    public void onPause() {
        // Setting paused before the handler is cleared blocks clicks at once. Removing all handler
        // messages stops the refresh cycle until onResume posts it again.
        paused = true;
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Grid adapter over two parallel resource arrays: categories supplies the titles, and
     * selectors supplies an image resource at the same index. Item objects and ids are not used,
     * so clicks depend on the position alone.
     */
    public static class CategoryAdapter extends BaseAdapter {
        /**
         * Held weakly so the adapter does not keep the context alive; getView returns null once
         * the context has been collected.
         */
        public WeakReference<Context> contextRef;
        public final String[] categories;
        public final TypedArray selectors;

        public static class CategoryViewHolder {
            public TextView titleView;
            public ImageView imageView;
        }

        public CategoryAdapter(Context context) {
            contextRef = new WeakReference<>(context);
            categories = context.getResources().getStringArray(R.array.categories);
            selectors = context.getResources().obtainTypedArray(R.array.categories_selectors);
        }

        @Override
        public int getCount() {
            // One cell per category title; the selectors array is read with the same positions.
            return categories.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return null;
            }
            CategoryViewHolder holder;
            // A recycled cell carries its holder in the tag, so findViewById runs only when a cell
            // is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dashboard_grid_category, parent, false);
                holder = new CategoryViewHolder();
                holder.titleView = convertView.findViewById(R.id.grid_text);
                holder.imageView = convertView.findViewById(R.id.grid_image);
                convertView.setTag(holder);
            }
            else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            // getResourceId returns the default 0 when the selectors array has no resource at this
            // position.
            holder.imageView.setImageResource(selectors.getResourceId(position, 0));
            // toUpperCase with no arguments uses the default locale.
            holder.titleView.setText(categories[position].toUpperCase());
            return convertView;
        }
    }

    /**
     * Adapter for the recent row. items starts null; the first setItems inserts the list, and
     * later calls apply a DiffUtil diff. A non-empty list is followed by one trailing row of view
     * type 1, which uses its own layout and is not bound. The more button records the tapped
     * position and opens a popup menu whose choices are handled in onMenuItemClick.
     */
    public static class RecentAdapter
            extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
        /**
         * Null until the first setItems call; getItemCount reports zero while it is null.
         */
        public List<? extends RecentItem> items;
        public Context context;
        /**
         * Written by onClick with the tapped row's adapter position and read by onMenuItemClick; a
         * negative value means the row was no longer bound.
         */
        public int selectedPosition;
        /**
         * Picks the dark popup menu theme; the fragment updates this in onResume.
         */
        public boolean darkMode;

        public RecentAdapter(final Context context, final boolean darkMode) {
            this.context = context;
            this.darkMode = darkMode;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 is the trailing row and gets the final layout; every other type gets the
            // regular item layout.
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_recent_item_final, parent, false);
                return new RecentViewHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_recent_item, parent, false);
                return new RecentViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final RecentViewHolder viewHolder = (RecentViewHolder) holder;
            final int type = viewHolder.getItemViewType();
            // The trailing row is not bound, since it has no item to show.
            if (type != 1) {
                final RecentItem item = items.get(position);
                viewHolder.titleView.setText(item.getName());
                viewHolder.imageView.setImageUrl(item.getImg(), ImageCacheManager.getInstance().imageLoader);
                // onClick reacts only to the more and more_delegate ids, so a tap on the item
                // container does nothing in this adapter.
                viewHolder.itemContainer.setOnClickListener(this);
                viewHolder.moreDelegateView.setOnClickListener(this);
                // The tag is the view holder. onClick reads its current adapter position to pick
                // the item the menu acts on.
                viewHolder.moreView.setTag(viewHolder);
                viewHolder.moreDelegateView.setTag(viewHolder);
            }
        }

        public void setItems(final List<? extends RecentItem> items) {
            // The first list is adopted and announced as an insert starting at 0. It must be
            // non-null, because items.size() is called on it.
            if (this.items == null) {
                this.items = items;
                notifyItemRangeInserted(0, items.size());
            }
            else {
                // The diff reads the old list through RecentAdapter.this.items and the new one
                // through the parameter, so the field may be reassigned only after calculateDiff
                // returns.
                DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return RecentAdapter.this.items.size();
                    }

                    @Override
                    public int getNewListSize() {
                        return items.size();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        // Items match when their ids are equal. areContentsTheSame compares the
                        // same ids, so a matched item is reported as unchanged.
                        return RecentAdapter.this.items.get(oldItemPosition).getId() == items.get(newItemPosition).getId();
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        final RecentItem newItem = items.get(newItemPosition);
                        final RecentItem oldItem = RecentAdapter.this.items.get(oldItemPosition);
                        return newItem.getId() == oldItem.getId();
                    }
                });
                // The list is swapped before dispatching, so the notified positions refer to the
                // new list when RecyclerView rebinds.
                this.items = items;
                result.dispatchUpdatesTo(this);
            }
        }

        /**
         * Builds a new map from the item for ActivityLauncher. The item's hash goes under _id, and
         * name, img and description use the same keys that LiveAdapter reads from its maps.
         */
        public HashMap<String, String> getItemMap(int position) {
            final HashMap<String, String> values = new HashMap<>();
            RecentItem item = items.get(position);
            values.put("_id", item.getHash());
            values.put("category", item.getCategory());
            values.put("name", item.getName());
            values.put("description", item.getDescription());
            values.put("language", item.getLanguage());
            values.put("img", item.getImg());
            return values;
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            // Clears any key listener on the recycler view once this adapter is removed from it.
            recyclerView.setOnKeyListener(null);
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            final int size = items.size();
            // A non-empty list gets one extra trailing item.
            if (size > 0) {
                // For example, 4 items give 5 rows, and row 4 is the trailing row.
                return size + 1;
            }
            return size;
        }

        @Override
        public int getItemViewType(final int position) {
            // A position equal to items.size(), such as 4 in a 4-item list, is the trailing row;
            // lower positions are items.
            if (position < items.size()) {
                return 0;
            }
            return 1;
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            // No action runs without a context, or when the tapped row had lost its position,
            // since getAdapterPosition returns -1 for a holder that is not bound.
            if (context == null || selectedPosition < 0) {
                return false;
            }
            else {
                HashMap<String, String> values = getItemMap(selectedPosition);
                // Returning true marks the menu click as handled; any id outside the switch
                // returns false.
                switch(item.getItemId()) {
                    case R.id.play:
                        ActivityLauncher.play(context, DashBoardActivity.class, values);
                        return true;
                    case R.id.download:
                        ActivityLauncher.download(context, DashBoardActivity.class, values);
                        return true;
                    case R.id.share:
                        ActivityLauncher.share(context, values);
                        return true;
                    default:
                        return false;
                }
            }
        }

        @Override
        public void onClick(final View view) {
            if (context == null) {
                return;
            }
            final int id = view.getId();
            if (id == R.id.more || id == R.id.more_delegate) {
                // The tag is the holder set in onBindViewHolder, so the position is read at click
                // time and reflects later inserts and removals.
                selectedPosition = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
                final PopupMenu popupMenu;
                // In dark mode the popup is built on a theme wrapper so it uses the dark popup
                // menu style. Either way it is anchored to the tapped view.
                if (darkMode) {
                    Context wrapper = new ContextThemeWrapper(context, R.style.Sydavel_PopupMenu_Dark);
                    popupMenu = new PopupMenu(wrapper, view);
                }
                else {
                    popupMenu = new PopupMenu(context, view);
                }
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.getMenuInflater().inflate(R.menu.streams_context_no_favorites_menu, popupMenu.getMenu());
                popupMenu.show();
            }

        }

        public static class RecentViewHolder extends RecyclerView.ViewHolder {
            public NetworkImageView imageView;
            public View itemContainer;
            public View moreDelegateView;
            public View moreView;
            public TextView titleView;

            public RecentViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.title);
                imageView = view.findViewById(R.id.image);
                moreDelegateView = view.findViewById(R.id.more_delegate);
                moreView = view.findViewById(R.id.more);
                itemContainer = view.findViewById(R.id.item);
            }
        }
    }

    /**
     * Adapter for the live row, backed by its own list of string maps capped at 25 entries. Like
     * the recent adapter, it adds a trailing row of view type 1 after a non-empty list, and its
     * more button opens the same play, download and share popup menu.
     */
    public static class LiveAdapter
            extends RecyclerView.Adapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        /**
         * Final and never null: setItems refills it in place, and getItemMap returns the stored
         * maps themselves.
         */
        public final ArrayList<HashMap<String, String>> items;
        public Context context;
        public int selectedPosition;
        public boolean darkMode;

        public LiveAdapter(final Context context, final boolean darkMode) {
            this.context = context;
            this.darkMode = darkMode;
            this.items = new ArrayList<>();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_live_item_final, parent, false);
                return new LiveViewHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_live_item, parent, false);
                return new LiveViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final LiveViewHolder viewHolder = (LiveViewHolder) holder;
            final int type = viewHolder.getItemViewType();
            if (type != 1) {
                final HashMap<String, String> values = items.get(position);
                viewHolder.titleView.setText(values.get("name"));
                viewHolder.imageView.setImageUrl(values.get("img"), ImageCacheManager.getInstance().imageLoader);
                // The bound position is stored as an Integer tag, which onClick unboxes to choose
                // the item for the menu.
                viewHolder.moreView.setTag(position);
                viewHolder.moreDelegateView.setTag(position);
                viewHolder.descriptionView.setText(values.get("description"));
                viewHolder.itemContainer.setOnClickListener(this);
                viewHolder.moreDelegateView.setOnClickListener(this);
            }
        }

        public final HashMap<String, String> getItemMap(int position) {
            return items.get(position);
        }

        /**
         * Clearing first means a null argument leaves an empty list. A longer list keeps only its
         * first 25 maps, so 40 maps give 25 items.
         */
        public void setItems(ArrayList<HashMap<String, String>> items) {
            this.items.clear();
            if (items != null) {
                final int max = 25;
                if (items.size() > max) {
                    this.items.addAll(items.subList(0, max));
                }
                else {
                    this.items.addAll(items);
                }
                // trimToSize drops spare capacity left over from earlier, larger lists.
                this.items.trimToSize();
            }
            // A full data set change rebinds every row, including the trailing one.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            final int size = items.size();
            // A non-empty list gets one extra trailing item.
            if (size > 0) {
                // For example, 25 items give 26 rows, and the fragment's live listener opens
                // LiveFragment for row 25.
                return size + 1;
            }
            return size;
        }

        @Override
        public int getItemViewType(final int position) {
            if (position < items.size()) {
                return 0;
            }
            return 1;
        }

        @Override
        public void onClick(final View view) {
            if (context == null) {
                return;
            }
            final int id = view.getId();
            if (id == R.id.more || id == R.id.more_delegate) {
                // The tag holds the Integer position stored in onBindViewHolder.
                selectedPosition = (Integer) view.getTag();
                final PopupMenu popupMenu;
                if (darkMode) {
                    Context wrapper = new ContextThemeWrapper(context, R.style.Sydavel_PopupMenu_Dark);
                    popupMenu = new PopupMenu(wrapper, view);
                }
                else {
                    popupMenu = new PopupMenu(context, view);
                }
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.getMenuInflater().inflate(R.menu.streams_context_no_favorites_menu, popupMenu.getMenu());
                popupMenu.show();
            }

        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            // A negative selectedPosition blocks the menu. Otherwise getItemMap passes the stored
            // map itself to ActivityLauncher.
            if (context == null || selectedPosition < 0) {
                return false;
            }
            else {
                HashMap<String, String> values = getItemMap(selectedPosition);
                switch(item.getItemId()) {
                    case R.id.play:
                        ActivityLauncher.play(context, DashBoardActivity.class, values);
                        return true;
                    case R.id.download:
                        ActivityLauncher.download(context, DashBoardActivity.class, values);
                        return true;
                    case R.id.share:
                        ActivityLauncher.share(context, values);
                        return true;
                    default:
                        return false;
                }
            }
        }

        public static class LiveViewHolder extends RecyclerView.ViewHolder {
            public NetworkImageView imageView;
            public View itemContainer;
            public TextView titleView;
            public TextView descriptionView;
            public View moreDelegateView;
            public View moreView;

            public LiveViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.title);
                imageView = view.findViewById(R.id.image);
                descriptionView = view.findViewById(R.id.description);
                moreDelegateView = view.findViewById(R.id.more_delegate);
                moreView = view.findViewById(R.id.more);
                itemContainer = view.findViewById(R.id.item);
            }
        }
    }
}
