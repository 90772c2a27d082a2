/*
 * Edit screen for downloads: a header-less browse list whose cards are drawn by
 * DownloadEditPresenter. A click either removes one download or opens the delete-all confirmation.
 * The clicked Download's status field selects the operation, so here status acts as an edit
 * command: 0 deletes that item, 2 asks to delete everything, and other values do nothing.
 * HistoryViewModel's items are observed with a BackOnEmptyObserver that receives this fragment.
 */
package app.tv.browse;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.lifecycle.ViewModelProvider;

import com.sydavel.android.R;

import app.tv.model.Download;
import app.tv.model.DownloadEditPresenter;
import app.viewmodel.HistoryViewModel;

public class DownloadsEditFragment extends BrowseSupportFragment {

    public static final String TAG = DownloadsEditFragment.class.getName();

    public ArrayObjectAdapter rowsAdapter;
    public ArrayObjectAdapter secondaryAdapter;
    public HistoryViewModel viewModel;
    public ItemDiffCallback editHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.edit_list));
        setHeadersState(BrowseSupportFragment.HEADERS_DISABLED);

        editHelper = new ItemDiffCallback();

        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        DownloadEditPresenter cardPresenter = new DownloadEditPresenter();
        secondaryAdapter = new ArrayObjectAdapter(cardPresenter);

        setOnItemViewClickedListener(new MainItemClickListener());
        setAdapter(rowsAdapter);

        // init view model
        viewModel = new ViewModelProvider(this).get(HistoryViewModel.class);
        // The observer is tied to this fragment's lifecycle, so it stops receiving updates once
        // the fragment is destroyed.
        viewModel.items.observe(this, new BackOnEmptyObserver(this));
    }

    public final class MainItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {

            Row listRow = (Row) row;
            Download download = (Download) item;

            // Status doubles as the edit command carried by each card. Only 0 and 2 are handled,
            // and other values fall through the switch with no effect.
            int operation = download.status;
            FragmentActivity activity = getActivity();

            switch (operation) {

                case 0: // delete

                    // The repository receives the item's id together with its imageUrl. The
                    // observed items then update the list through the observer.
                    viewModel.repository.removeFile(download.id, download.imageUrl);
                    break;
                case 2: // delete all

                    // If the fragment is detached when the click arrives, the confirmation is not
                    // shown.
                    if (activity != null) {
                        DeleteConfirmFragment fragment = new DeleteConfirmFragment();
                        // This must be set before the add, so the confirmation shows the downloads
                        // text and clears FileRepository when confirmed, which also finishes this
                        // activity.
                        fragment.mode = 2;
                        GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), fragment);
                    }

                    break;
            }
        }
    }
}
