/*
 * Lists local files in a searchable list and opens a tapped one in the player. onActivityCreated
 * builds DownloadsFilesAdapter, registers click handling and subscribes ItemsObserver to
 * HistoryViewModel.items, which fills the adapter; onDestroyView removes those listeners. A click
 * encodes the item as a query string and sends it to DashBoardActivity with a play action, and the
 * popup delete action removes the file through FileRepository. The external storage state chooses
 * the empty message and whether the list appears empty at once.
 */
package app.downloads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.eldabex.AppUtils;
import app.library.FileItem;
import app.library.FileRepository;
import app.viewmodel.HistoryViewModel;
import app.ui.list.RecyclerListFragment;

import com.sydavel.android.DashBoardActivity;
import com.sydavel.android.R;
import com.sydavel.views.EmptyRecyclerView;

import java.util.HashMap;

public class LocalFilesFragment extends RecyclerListFragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, EmptyRecyclerView.ItemClickListener, DownloadsFilesAdapter.FileActionListener,
        PopupMenu.OnMenuItemClickListener {
    /**
     * Set in onAttach only when the host is a DashBoardActivity and cleared in onDetach; while it
     * is null a click starts nothing.
     */
    public DashBoardActivity dashBoardActivity;

    public DownloadsFilesAdapter filesAdapter;
    public SearchView searchView;

    public String query;
    public boolean darkMode;
    /**
     * Adapter position the delete action in onMenuItemClick acts on.
     */
    public int menuPosition;

    /**
     * Its pending callbacks are removed in onDestroy.
     */
    public final Handler handler = new Handler();

    public LocalFilesFragment() {
        super();
    }

    /**
     * Opens the selected item in the player.
     *
     * @param parent RecyclerView
     * @param position selected position
     * @param view   selected View
     */
    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // Clicks while paused or at a negative position return before the selection is cleared.
        if (paused || position < 0) return;

        final HashMap<String, String> itemData;
        if (filesAdapter.items != null) {
            // The click position is used directly as an index into filesAdapter.items.
            FileItem item = filesAdapter.items.get(position);
            itemData = new HashMap<>();
            itemData.put("_id", item.getHash());
            itemData.put("url", item.getPath());
            itemData.put("img", item.getPath());
            itemData.put("name", item.getName());
            itemData.put("language", item.getCategory());
            itemData.put("category", item.getLanguage());
        } else itemData = null;

        final Context context = dashBoardActivity;
        if (context != null && itemData != null) {
            final Intent intent = new Intent(context, DashBoardActivity.class);

            // The map goes through AppUtils.removeEmptyValues and is then encoded by
            // AppUtils.buildQuery into the single string extra "item".
            AppUtils.removeEmptyValues(itemData);
            intent.putExtra("item", AppUtils.buildQuery(itemData));

            // CLEAR_TOP with SINGLE_TOP reuses an existing DashBoardActivity on the back stack and
            // delivers the intent to it instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("com.sydavel.player.ACTION_PLAY_LOCAL");
            context.startActivity(intent);
        }

        // Runs after every handled click, also when no intent was sent.
        filesAdapter.clearSelection();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ensureList();
        // This listener is removed in onDestroyView, keeping add and remove paired.
        list.addOnChildAttachStateChangeListener(list.childAttachStateListener);
        list.setOnItemClickListener(this);

        filesAdapter = new DownloadsFilesAdapter(dashBoardActivity, this, darkMode);
        list.setAdapter(filesAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(dashBoardActivity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(layoutManager);

        // With unmounted external storage no files can load, so the list is shown empty right away.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
            setListShown(true, true);
            list.setIsLoading(false);
        } else setListShown(false, true);

        // Enables onCreateOptionsMenu, which wires up the search view.
        setHasOptionsMenu(true);

        HistoryViewModel model = new ViewModelProvider(this).get(HistoryViewModel.class);
        model.items.observe(getViewLifecycleOwner(), new ItemsObserver(this));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof DashBoardActivity)
            dashBoardActivity = (DashBoardActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context != null)
            darkMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.sydavel.android.preferences.display.darkmode", false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.action_search);
        searchView = ((SearchView) item.getActionView());

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setSuggestionsAdapter(null);
        searchView.setSearchableInfo(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending callbacks so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The storage state chooses between the unmounted warning and the plain empty message, set
        // before super.onViewCreated runs.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {
            setEmptyIcon(R.drawable.ic_other_warning);
            setEmptyText(R.string.media_unmounted);
        } else {
            setEmptyIcon(R.drawable.ic_other_download);
            setEmptyText(R.string.empty_files);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The search view is released with the view; onCreateOptionsMenu sets it again.
        searchView = null;

        if (list != null) {
            list.setOnItemClickListener(null);
            list.setOnItemLongClickListener(null);
            list.removeOnChildAttachStateChangeListener(list.childAttachStateListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        dashBoardActivity = null;
    }

    @Override
    public boolean onClose() {
        // Clearing the text resets the box, and filter(null) matches what onQueryTextChange sends
        // for an empty query.
        if (!TextUtils.isEmpty(searchView.getQuery()))
            searchView.setQuery(null, true);

        filesAdapter.getFilter().filter(null);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Empty text becomes null so repeated empty changes return early instead of filtering
        // again.
        query = TextUtils.isEmpty(query) ? null : query;
        if (this.query == null && query == null)
            return true;

        if (this.query != null && this.query.equals(query))
            return true;

        this.query = query;
        filesAdapter.getFilter().filter(this.query);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.delete:
                // Nothing happens for a null item; otherwise the file is removed by both id and
                // path.
                FileItem item = filesAdapter.getItem(menuPosition);
                if (item != null)
                    FileRepository.getInstance().removeFile(item.getId(), item.getPath());

                return true;
            default:
                return false;
        }
    }
}
