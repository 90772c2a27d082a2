package app.ui.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.sydavel.android.R;

/**
 * A list screen with its own toolbar above the list (title, colour and menu set by the screen).
 */
public class ToolbarListFragment extends RecyclerListFragment {
    public Toolbar toolbar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_toolbar_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        toolbar = view.findViewById(R.id.list_toolbar);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        toolbar = null;
        super.onDestroyView();
    }
}
