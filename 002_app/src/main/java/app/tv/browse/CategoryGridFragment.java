/*
 * Shows one category's streams as a four-column Leanback grid and plays the stream the user
 * clicks. onCreate takes the category index from the arguments and titles the grid from the
 * categories string array. It then wires an adapter of stream cards, subscribes a results observer
 * to the CategoryViewModel and asks that view model to load the index. A progress overlay goes
 * into the parent's fragment container at the end of creation and can be taken down with
 * removeOverlayFragment. Clicks go through the inner listener, which passes the stream and the
 * category index to the player launcher.
 */
package app.tv.browse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.sydavel.android.R;
import com.sydavel.tv.StreamsActivity;
import com.sydavel.tv.playback.PlayerOverlayActivity;

import java.util.List;

import app.tv.model.Stream;
import app.tv.model.StreamPresenter;
import app.viewmodel.CategoryViewModel;
import app.util.ActivityLauncher;

public class CategoryGridFragment extends VerticalGridSupportFragment {

    public ArrayObjectAdapter adapter;
    public static final String TAG = CategoryGridFragment.class.getName();
    private static final String ARG_CATEGORY_INDEX = "categoryIndex";
    public int categoryIndex;
    public CategoryViewModel viewModel;
    public ItemDiffCallback diffCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The field value is the fallback, so an instance created without arguments keeps whatever
        // categoryIndex already holds, which is 0 by default.
        if (args != null) categoryIndex = args.getInt(ARG_CATEGORY_INDEX, categoryIndex);

        // The index must be inside the categories array or this lookup throws
        // ArrayIndexOutOfBoundsException; with five categories, index 5 fails here.
        String title = getResources().getStringArray(R.array.categories)[categoryIndex];
        setTitle(title);
        VerticalGridPresenter presenter = new VerticalGridPresenter();
        presenter.setNumberOfColumns(4);
        setGridPresenter(presenter);
        diffCallback = new ItemDiffCallback();
        adapter = new ArrayObjectAdapter(new StreamPresenter());
        setAdapter(adapter);
        viewModel = new ViewModelProvider(this).get(CategoryViewModel.class);
        final Observer liveDataObserver = new CategoryResultsObserver(this);
        // The observer is bound to the fragment itself rather than to its view lifecycle, so it
        // stays subscribed until the fragment is destroyed.
        viewModel.liveData.observe(this, liveDataObserver);
        viewModel.loadCategory(categoryIndex);
        // Runs CategoryEntranceRunnable once, about 500 ms later, on a Handler bound to the
        // current thread's looper.
        new Handler().postDelayed(new CategoryEntranceRunnable(this), 500);
        View view = getView();
        // getView() returns null until the view has been created, and then nothing is focused
        // here; onViewCreated requests focus once the view exists.
        if(view != null) view.requestFocus();
        setOnItemViewClickedListener(new ItemClickListener());
        showOverlayFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.requestFocus();
    }

    /**
     * The index is stored in the field and in the fragment arguments.
     */
    public static CategoryGridFragment newInstance(int _categoryIndex) {
        CategoryGridFragment fragment = new CategoryGridFragment();
        fragment.categoryIndex = _categoryIndex;
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_INDEX, _categoryIndex);
        fragment.setArguments(args);
        return fragment;
    }
    
    public final void removeOverlayFragment() {
        FragmentManager fragmentManager = getParentFragmentManager();
        ProgressFragment overlay = (ProgressFragment) fragmentManager.findFragmentByTag(ProgressFragment.class.getName());
        // When no overlay with this tag is found, nothing is committed.
        if(overlay != null) fragmentManager.beginTransaction().remove(overlay).commit();
    }
    
    public final void showOverlayFragment() {
        FragmentManager fragmentManager = getParentFragmentManager();
        ProgressFragment overlay = (ProgressFragment) fragmentManager.findFragmentByTag(ProgressFragment.class.getName());
        // Any existing tagged overlay is removed first, so repeated calls end with a single fresh
        // ProgressFragment under that tag.
        if(overlay != null) fragmentManager.beginTransaction().remove(overlay).commit();
        overlay = new ProgressFragment();
        fragmentManager.beginTransaction().add(R.id.fragment_container, overlay, ProgressFragment.class.getName()).commit();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a StreamsActivity host is told to leave grid mode; any other host is left alone.
        if (context instanceof StreamsActivity) ((StreamsActivity) context).setGridMode(false);
    }

    /* On item click listener */

    public final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            Row _row = (Row) row;
            // The grid adapter uses a StreamPresenter, and this cast assumes that every clicked
            // item is a Stream.
            Stream stream = (Stream) item;
            ActivityLauncher.launch(getActivity(), PlayerOverlayActivity.class, stream.toMap(), categoryIndex, true);
        }
    }
}
