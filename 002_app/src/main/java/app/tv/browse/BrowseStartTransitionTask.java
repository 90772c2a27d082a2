/*
 * Runnable that starts the entrance transition of the LiveBrowseFragment it holds; that fragment
 * posts it with a 500 ms delay from onCreate.
 */
package app.tv.browse;

public class BrowseStartTransitionTask implements Runnable {
    public final LiveBrowseFragment browseFragment;

    public BrowseStartTransitionTask(LiveBrowseFragment browseFragment) {
        this.browseFragment = browseFragment;
    }

    public void run() {
        this.browseFragment.startEntranceTransition();
    }
}
