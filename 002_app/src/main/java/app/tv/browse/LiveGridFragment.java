/*
 * Grid version of the live channel screen. onCreate configures a four-column grid, shows a
 * progress overlay, observes LiveViewModel through GridStateObserver and starts the load. A
 * clicked card opens PlayerOverlayActivity. GridStateObserver fills gridAdapter and calls the two
 * overlay methods, which add or remove the ProgressFragment in the parent's fragment container.
 */
package app.tv.browse;

import app.util.ActivityLauncher;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.lifecycle.ViewModelProvider;

import com.sydavel.android.R;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import app.tv.model.Stream;
import app.tv.model.StreamPresenter;
import app.viewmodel.LiveViewModel;

public class LiveGridFragment extends VerticalGridSupportFragment {
  public static final String TAG = LiveGridFragment.class.getName();
  private static final int NUM_COLUMNS = 4;
  /**
   * Filled by GridStateObserver, and set on the grid only once it holds at least one card.
   */
  public ArrayObjectAdapter gridAdapter;

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setTitle(getString(R.string.live));
    VerticalGridPresenter presenter = new VerticalGridPresenter();
    presenter.setNumberOfColumns(NUM_COLUMNS);
    setGridPresenter(presenter);
    gridAdapter = new ArrayObjectAdapter(new StreamPresenter());

    setOnItemViewClickedListener(new GridItemClickListener());
    // The overlay is shown before observing, so it covers the screen until the first non-null
    // update arrives.
    showOverlayFragment();

    LiveViewModel liveViewModel = new ViewModelProvider(this).get(LiveViewModel.class);
    liveViewModel.liveData.observe(this, new GridStateObserver(this));
    liveViewModel.loadLive();
  }

  public final void removeOverlayFragment() {
    FragmentManager fragmentManager = getParentFragmentManager();
    ProgressFragment progressFragment = (ProgressFragment) fragmentManager.findFragmentByTag(ProgressFragment.class.getName());
    if (progressFragment != null) {
      fragmentManager.beginTransaction().remove(progressFragment).commit();
    }
  }

  /**
   * Any overlay under the ProgressFragment tag is removed before a fresh one is added, so the tag
   * lookup in removeOverlayFragment finds the latest one.
   */
  public final void showOverlayFragment() {
    FragmentManager fragmentManager = getParentFragmentManager();
    ProgressFragment progressFragment = (ProgressFragment) fragmentManager.findFragmentByTag(ProgressFragment.class.getName());
    if (progressFragment != null) {
      fragmentManager.beginTransaction().remove(progressFragment).commit();
    }
    progressFragment = new ProgressFragment();
    fragmentManager.beginTransaction().add(R.id.fragment_container, progressFragment, ProgressFragment.class.getName()).commit();
  }

  public final class GridItemClickListener implements OnItemViewClickedListener {
    public GridItemClickListener() {
    }

    public void onItemClicked(Presenter.ViewHolder viewHolder,
        Object item,
        RowPresenter.ViewHolder rowViewHolder,
        Row row) {
      Row li = (Row) row;
      Stream stream = (Stream) item;
      // Clicked items are cast to Stream, so gridAdapter must hold only Stream objects.
      ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, stream.toMap(), 12, true);
    }
  }
}
