/*
 * Starts the entrance transition of the FavoritesGridFragment it holds. That fragment posts it
 * with a delay from onCreate.
 */
package app.tv.browse;

public class EntranceTransitionRunner implements Runnable {
    public final FavoritesGridFragment fragment;

    public EntranceTransitionRunner(FavoritesGridFragment favoritesGridFragment) {
        this.fragment = favoritesGridFragment;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.fragment.startEntranceTransition();
    }
}
