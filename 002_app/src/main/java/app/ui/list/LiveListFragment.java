package app.ui.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.AppBarLayout;
import com.sydavel.android.R;

/**
 * A toolbar list whose toolbar sits in an app bar that can collapse over the list.
 */
public class LiveListFragment extends ToolbarListFragment {
    public AppBarLayout appBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_live_fragment, container, false);
        appBar = view.findViewById(R.id.list_appbar);
        return view;
    }

    @Override
    public void onDestroyView() {
        appBar = null;
        super.onDestroyView();
    }
}
