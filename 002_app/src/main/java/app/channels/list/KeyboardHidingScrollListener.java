package app.channels.list;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView OnScrollListener that hides the soft keyboard of the given {@link Activity}
 * once the list starts scrolling. The hide request is posted to the currently focused view.
 */
public class KeyboardHidingScrollListener extends RecyclerView.OnScrollListener {


    /**
     * May be null, in which case scroll events are ignored.
     */
    public Activity activity;



    public KeyboardHidingScrollListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (activity == null) {
            return;
        }

        // Only handle the touch or fling scrolling states
        if (newState == RecyclerView.SCROLL_STATE_SETTLING  || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // Hide the keyboard by sending a request to the InputMethodManager
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            final View view = activity.getCurrentFocus();
            if (view != null) {
                // Run the hide keyboard task on the focused view's thread
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // Do nothing
    }
}
