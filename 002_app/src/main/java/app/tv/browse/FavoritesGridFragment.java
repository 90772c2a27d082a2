/*
 * Shows favorite streams in a five-column leanback grid. FavoritesViewModel.items is observed
 * through ChannelListObserver, which is given this fragment. Clicking a grid item launches
 * PlayerOverlayActivity with the stream's map. The entrance transition starts 500 ms after
 * onCreate through EntranceTransitionRunner.
 */
package app.tv.browse;

import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.lifecycle.ViewModelProvider;

import app.tv.model.Stream;
import app.tv.model.StreamPresenter;
import app.util.ActivityLauncher;
import app.viewmodel.FavoritesViewModel;

import com.sydavel.android.R;
import com.sydavel.tv.playback.PlayerOverlayActivity;

public class FavoritesGridFragment extends VerticalGridSupportFragment {
    public static final String TAG = FavoritesGridFragment.class.getName();
    public ArrayObjectAdapter gridAdapter = null;

    public final class GridItemClickListener implements OnItemViewClickedListener {
        private GridItemClickListener() {
        }

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object obj, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // The cast means every item shown in this grid must be a Stream.
            Stream stream = (Stream) obj;
            ActivityLauncher.launch(FavoritesGridFragment.this.getActivity(), PlayerOverlayActivity.class, stream.toMap(), 14, true);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(getString(R.string.favorites));
        VerticalGridPresenter verticalGridPresenter = new VerticalGridPresenter();
        verticalGridPresenter.setNumberOfColumns(5);
        setGridPresenter(verticalGridPresenter);
        this.gridAdapter = new ArrayObjectAdapter(new StreamPresenter());
        setOnItemViewClickedListener(new GridItemClickListener());
        // ViewModelProvider(this) scopes the model to this fragment. Observing with the fragment
        // as lifecycle owner stops delivery once it is destroyed.
        new ViewModelProvider(this).get(FavoritesViewModel.class).items.observe(this, new ChannelListObserver(this));
        // The no-argument Handler uses the looper of the current thread, which is the main thread
        // in onCreate, so the transition starts on the UI thread 500 ms later.
        new Handler().postDelayed(new EntranceTransitionRunner(this), 500);
    }
}
