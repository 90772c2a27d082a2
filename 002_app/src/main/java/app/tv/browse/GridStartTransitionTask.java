/*
 * Runnable that starts the entrance transition of the RecentsFragment it was built with.
 */
package app.tv.browse;

public class GridStartTransitionTask implements Runnable {
    public final RecentsFragment recentsFragment;

    public GridStartTransitionTask(RecentsFragment recentsFragment) {
        this.recentsFragment = recentsFragment;
    }

    public void run() {
        this.recentsFragment.startEntranceTransition();
    }
}
