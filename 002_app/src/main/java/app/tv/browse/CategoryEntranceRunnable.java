package app.tv.browse;

/**
 * Starts the leanback entrance transition of the category grid.
 */
public class CategoryEntranceRunnable implements Runnable {
    public final CategoryGridFragment fragment;

    public CategoryEntranceRunnable(final CategoryGridFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Starts the entrance transition of the held CategoryGridFragment.
     */
    @Override
    public void run() {
        fragment.startEntranceTransition();
    }
}
