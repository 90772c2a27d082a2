package app.ui.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sydavel.android.R;
import com.sydavel.views.EmptyRecyclerView;

/**
 * Base of the list screens: a list with its empty view (icon and text), and a progress view with a
 * loading text. setListShown switches between the progress view and the list.
 */
public class RecyclerListFragment extends Fragment {
    public EmptyRecyclerView list;
    /** True between onPause and onResume; the screens ignore clicks meanwhile. */
    public boolean paused;
    public TextView loadingText;
    public TextView emptyText;
    /** The empty view's text, under the name the live list writes its messages to. */
    public TextView messageView;
    public ImageView emptyIcon;
    public ProgressBar progressBar;
    public View progressContainer;
    public View listContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    /**
     * Finds the list and its companion views in the fragment's view, once per view.
     */
    public void ensureList() {
        View root = getView();
        if (list != null || root == null) {
            return;
        }
        list = root.findViewById(R.id.list);
        listContainer = root.findViewById(R.id.list_container);
        progressContainer = root.findViewById(R.id.progress_container);
        progressBar = root.findViewById(R.id.progress);
        loadingText = root.findViewById(R.id.loading_text);
        emptyText = root.findViewById(R.id.empty_text);
        messageView = emptyText;
        emptyIcon = root.findViewById(R.id.empty_icon);
        list.setEmptyView(root.findViewById(R.id.empty_container));
    }

    /**
     * Shows the list (true) or the progress view (false), fading between them when animate is set.
     */
    public void setListShown(boolean shown, boolean animate) {
        ensureList();
        if (list == null || (listContainer.getVisibility() == View.VISIBLE) == shown) {
            return;
        }
        Context context = getContext();
        if (animate && context != null) {
            progressContainer.startAnimation(AnimationUtils.loadAnimation(context,
                    shown ? android.R.anim.fade_out : android.R.anim.fade_in));
            listContainer.startAnimation(AnimationUtils.loadAnimation(context,
                    shown ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        progressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
        listContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setProgressColor(int color) {
        ensureList();
        if (progressBar != null) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    public void setLoadingTextColor(int color) {
        ensureList();
        if (loadingText != null) {
            loadingText.setTextColor(color);
        }
    }

    /**
     * A 0 id (a result without a message) leaves the text as it is.
     */
    public void setEmptyText(int stringRes) {
        ensureList();
        if (emptyText != null && stringRes != 0) {
            emptyText.setText(stringRes);
        }
    }

    public void setEmptyIcon(int drawableRes) {
        ensureList();
        if (emptyIcon != null) {
            emptyIcon.setImageResource(drawableRes);
        }
    }

    public void setListAdapter(RecyclerView.Adapter adapter) {
        ensureList();
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        list = null;
        listContainer = null;
        progressContainer = null;
        progressBar = null;
        loadingText = null;
        emptyText = null;
        messageView = null;
        emptyIcon = null;
        super.onDestroyView();
    }
}
