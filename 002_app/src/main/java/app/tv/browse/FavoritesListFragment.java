/*
 * Editable leanback list of favorites with no header column, since state 3 is
 * BrowseSupportFragment.HEADERS_DISABLED. A click on a stream with status 0 removes that favorite
 * by id. A click with status 1 opens DeleteConfirmFragment in mode 0 as a guided step, and any
 * other status is ignored. rowsAdapter, sideAdapter and listHelper are public and are created
 * before FavoritesObserver, which is given this fragment, is registered.
 */
package app.tv.browse;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.lifecycle.ViewModelProvider;

import app.tv.model.Stream;
import app.tv.model.StreamEditPresenter;
import app.viewmodel.FavoritesViewModel;

import com.sydavel.android.R;

public class FavoritesListFragment extends BrowseSupportFragment {
    public static final String TAG = FavoritesListFragment.class.getName();
    public FavoritesViewModel viewModel;
    public ArrayObjectAdapter rowsAdapter = null;
    public ArrayObjectAdapter sideAdapter = null;
    public ItemDiffCallback listHelper = null;

    public final class ItemClickListener implements OnItemViewClickedListener {
        private ItemClickListener() {
        }

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object obj, RowPresenter.ViewHolder rowViewHolder, Row row) {
            Stream stream = (Stream) obj;
            int status = stream.status;
            // Status decides the action, so ordinary entries must carry status 0 and the control
            // entry status 1.
            if (status == 0) {
                FavoritesListFragment.this.viewModel.removeFavorite(stream.id);
            } else if (status == 1) {
                FragmentManager parentFragmentManager = FavoritesListFragment.this.getParentFragmentManager();
                DeleteConfirmFragment deleteConfirmFragment = new DeleteConfirmFragment();
                deleteConfirmFragment.mode = 0;
                // The guided step is added to the parent fragment manager, so it sits on top of
                // this fragment's container.
                GuidedStepSupportFragment.add(parentFragmentManager, deleteConfirmFragment);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(getString(R.string.edit_list));
        setHeadersState(3);
        this.listHelper = new ItemDiffCallback();
        this.rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        this.sideAdapter = new ArrayObjectAdapter(new StreamEditPresenter());
        setOnItemViewClickedListener(new ItemClickListener());
        setAdapter(this.rowsAdapter);
        // The model is scoped to this fragment, so it is recreated along with the fragment and
        // does not share state with FavoritesGridFragment's copy.
        this.viewModel = new ViewModelProvider(this).get(FavoritesViewModel.class);
        this.viewModel.items.observe(this, new FavoritesObserver(this));
    }
}
