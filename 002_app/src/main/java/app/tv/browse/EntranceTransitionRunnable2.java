package app.tv.browse;

/**
 * Posted with a delay from VodBrowseFragment.onCreate to start the grid's entrance transition.
 */
public class EntranceTransitionRunnable2 implements Runnable {

    public final VodBrowseFragment fragment;

    public EntranceTransitionRunnable2(VodBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.startEntranceTransition();
    }
}
