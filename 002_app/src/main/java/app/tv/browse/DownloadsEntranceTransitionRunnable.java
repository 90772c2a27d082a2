package app.tv.browse;

/**
 * Posted with a delay from DownloadsGridFragment.onCreate to start the grid's entrance transition.
 */
public class DownloadsEntranceTransitionRunnable implements Runnable {

    public final DownloadsGridFragment fragment;

    public DownloadsEntranceTransitionRunnable(DownloadsGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.startEntranceTransition();
    }
}
