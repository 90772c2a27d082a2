/*
 * Live channel screen built on BrowseSupportFragment. onCreate sets up an empty rowsAdapter and
 * shows a progress overlay. It then observes LiveViewModel through BrowseStateObserver and starts
 * the load. Clicking a card opens PlayerOverlayActivity for that stream. BrowseStateObserver calls
 * the two overlay methods to hide or show the ProgressFragment.
 */
package app.tv.browse;

import app.util.ActivityLauncher;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.lifecycle.ViewModelProvider;

import com.sydavel.android.R;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import app.tv.model.Stream;
import app.tv.model.StreamPresenter;
import app.viewmodel.LiveViewModel;

public class LiveBrowseFragment extends BrowseSupportFragment {
  public static final String TAG = LiveBrowseFragment.class.getName();
  /**
   * Static presenter shared by the stream row and the recently-watched row that the observers
   * build.
   */
  public static final StreamPresenter cardPresenter = new StreamPresenter();
  /**
   * Row 0 holds the live streams, and row 1 holds the recently-watched live channels once the
   * observers fill them.
   */
  public ArrayObjectAdapter rowsAdapter;

  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setTitle(getString(R.string.live));
    ListRowPresenter listRowPresenter = new ListRowPresenter();
    rowsAdapter = new ArrayObjectAdapter(listRowPresenter);
    setOnItemViewClickedListener(new BrowseItemClickListener());
    // The overlay is shown before observing, so it stays up until the first non-null update
    // removes it.
    showOverlayFragment();

    LiveViewModel liveViewModel = new ViewModelProvider(this).get(LiveViewModel.class);
    liveViewModel.liveData.observe(this, new BrowseStateObserver(this));
    liveViewModel.loadLive();
    // The entrance transition starts 500 ms later, on the handler of the calling thread.
    new Handler().postDelayed(new BrowseStartTransitionTask(this), 500);

    setHeadersState(HEADERS_DISABLED);
    setAdapter(rowsAdapter);
  }

  public final void removeOverlayFragment() {
    FragmentManager fragmentManager = getParentFragmentManager();
    ProgressFragment progressFragment = (ProgressFragment) fragmentManager.findFragmentByTag(ProgressFragment.class.getName());
    if (progressFragment != null) {
      fragmentManager.beginTransaction().remove(progressFragment).commit();
    }
  }

  /**
   * Any overlay already under the tag is removed before a fresh one is added, so
   * removeOverlayFragment finds it by tag.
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


  public final class BrowseItemClickListener implements OnItemViewClickedListener {
    public BrowseItemClickListener() {
    }

    public void onItemClicked(Presenter.ViewHolder viewHolder,
        Object item,
        RowPresenter.ViewHolder rowViewHolder,
        Row row) {
      Row li = (Row) row;
      Stream stream = (Stream) item;
      // Every item in the rows must be a Stream, since the clicked item is cast to it before its
      // map is passed to the player activity.
      ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, stream.toMap(), 12, true);
    }
  }
}
