/*
 * Leanback screen without headers that shows the recent items of ScheduleViewModel as one editable
 * row and reacts to clicks on it. EditListObserver turns each items update into Stream cards in
 * sideAdapter, which sits as the single row of rowsAdapter. The click listener either deletes one
 * recent item or opens a delete confirmation.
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

import app.library.LibraryRepository;
import app.library.RecentDeleteTask;
import app.tv.model.Stream;
import app.tv.model.StreamEditPresenter;
import app.viewmodel.ScheduleViewModel;

public class EditListFragment extends BrowseSupportFragment {
  public static final String TAG = EditListFragment.class.getName();
  /**
   * Diff callback handed to sideAdapter.setItems, so updates change the row through a diff instead
   * of a full rebuild.
   */
  public ItemDiffCallback listHelper;
  public ArrayObjectAdapter rowsAdapter;
  public ArrayObjectAdapter sideAdapter;
  public ScheduleViewModel viewModel;

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setTitle(getString(R.string.edit_list));
    setHeadersState(HEADERS_DISABLED);
    listHelper = new ItemDiffCallback();
    rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
    StreamEditPresenter streamEditPresenter = new StreamEditPresenter();
    // Holds the Stream cards drawn by StreamEditPresenter; EditListObserver wraps it in a ListRow
    // inside rowsAdapter.
    sideAdapter = new ArrayObjectAdapter(streamEditPresenter);
    setOnItemViewClickedListener(new EditItemClickListener());
    setAdapter(rowsAdapter);
    viewModel = new ViewModelProvider(this).get(ScheduleViewModel.class);
    // Observing only after both adapters exist matters, because the observer writes into
    // sideAdapter and rowsAdapter.
    viewModel.items.observe(this, new EditListObserver(this));
  }

  public final class EditItemClickListener implements OnItemViewClickedListener {
    public EditItemClickListener() {
    }

    public void onItemClicked(Presenter.ViewHolder viewHolder,
        Object item,
        RowPresenter.ViewHolder rowViewHolder,
        Row row) {
      Row li = (Row) row;
      Stream stream = (Stream) item;
      // Status 0 marks a recent item and deletes it at once. Status 1 marks the leading action
      // item and opens DeleteConfirmFragment in mode 1. Any other status does nothing.
      int type = stream.status;
      if (type != 0) {
        if (type == 1) {
          FragmentActivity fragmentActivity = getActivity();
          if (fragmentActivity != null) {
            DeleteConfirmFragment fragment = new DeleteConfirmFragment();
            fragment.mode = 1;
            GuidedStepSupportFragment.add(fragmentActivity.getSupportFragmentManager(), fragment);
          }
        }
      } else {
        LibraryRepository repository = viewModel.repository;
        // The delete is submitted to the repository's diskIo executor with the card's id, rather
        // than run inside the click handler.
        repository.executors.diskIo.execute(new RecentDeleteTask(repository, stream.id));
      }
    }
  }
}
