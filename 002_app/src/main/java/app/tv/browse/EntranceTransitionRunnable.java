package app.tv.browse;

/**
 * Starts the leanback entrance transition of the browse fragment.
 */
public class EntranceTransitionRunnable implements Runnable {
    /**
     * Posted with a 500 ms delay from BrowseFragment.onCreate, and holds the fragment until it
     * runs.
     */
    public final BrowseFragment fragment;

    public EntranceTransitionRunnable(final BrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.startEntranceTransition();
    }
}
